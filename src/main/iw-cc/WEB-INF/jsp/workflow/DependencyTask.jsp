<% String viewName = "workflow/DependencyTask"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
