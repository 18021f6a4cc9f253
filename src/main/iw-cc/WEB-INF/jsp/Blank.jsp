<% String viewName = "Blank"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
