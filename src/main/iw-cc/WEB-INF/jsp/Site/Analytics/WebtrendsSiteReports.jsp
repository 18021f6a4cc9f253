<% String viewName = "Site/Analytics/WebtrendsSiteReports"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
