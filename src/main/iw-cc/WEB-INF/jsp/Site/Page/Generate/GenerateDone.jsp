<% String viewName = "Site/Page/Generate/GenerateDone"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
