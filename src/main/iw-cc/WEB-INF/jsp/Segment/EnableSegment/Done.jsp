<% String viewName = "Segment/EnableSegment/Done"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
