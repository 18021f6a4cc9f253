<% String viewName = "workflow/TaxonomyTransformationTask"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
