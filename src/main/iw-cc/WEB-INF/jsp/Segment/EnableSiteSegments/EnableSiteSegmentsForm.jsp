<% String viewName = "Segment/EnableSiteSegments/EnableSiteSegmentsForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
