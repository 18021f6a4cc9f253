<% String viewName = "workflow/ValidationTask"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
