<% String viewName = "Site/SitePropertiesForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
