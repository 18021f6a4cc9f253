<% String viewName = "Site/SiteMap/IframeDone"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
