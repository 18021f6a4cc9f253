<% String viewName = "workflow/SetMetaTagsTask"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
