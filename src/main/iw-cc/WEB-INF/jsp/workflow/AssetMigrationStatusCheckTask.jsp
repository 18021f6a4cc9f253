<% String viewName = "workflow/AssetMigrationStatusCheckTask"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
