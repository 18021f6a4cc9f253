<% String viewName = "Site/IframeDone"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
