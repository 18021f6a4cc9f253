<% String viewName = "workflow/AssetTranslateStatusCheckTask"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
