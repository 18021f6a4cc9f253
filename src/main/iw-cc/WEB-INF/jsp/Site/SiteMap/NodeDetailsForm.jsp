<% String viewName = "Site/SiteMap/NodeDetailsForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
