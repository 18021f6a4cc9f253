<% String viewName = "enableSegmentForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
