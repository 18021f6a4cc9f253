<% String viewName = "workflow/CleanupTask"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
