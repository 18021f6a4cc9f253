<% String viewName = "workflow/ResolveErrorTask"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
