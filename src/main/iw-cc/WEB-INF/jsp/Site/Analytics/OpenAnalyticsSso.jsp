<% String viewName = "Site/Analytics/OpenAnalyticsSso"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
