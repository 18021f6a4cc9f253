<% String viewName = "error"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
