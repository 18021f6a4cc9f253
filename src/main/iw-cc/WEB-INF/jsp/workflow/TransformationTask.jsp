<% String viewName = "workflow/TransformationTask"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
