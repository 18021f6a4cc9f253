<% String viewName = "Site/Analytics/AnalyticsSso"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
