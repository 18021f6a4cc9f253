<% String viewName = "livesite/Optimost/OptimostCounters"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
