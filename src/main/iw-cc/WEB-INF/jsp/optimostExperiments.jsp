<% String viewName = "optimostExperiments"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
