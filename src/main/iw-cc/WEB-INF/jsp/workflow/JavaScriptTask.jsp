<% String viewName = "workflow/JavaScriptTask"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
