<% String viewName = "Site/SiteMap/SiteMapEditor"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
