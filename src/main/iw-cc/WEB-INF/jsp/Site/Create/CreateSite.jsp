<% String viewName = "Site/Create/CreateSite"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
