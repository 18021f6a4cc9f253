<% String viewName = "Site/Page/CreatePageForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
