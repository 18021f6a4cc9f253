<% String viewName = "workflow/DeploymentTask"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
