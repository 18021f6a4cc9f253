<% String viewName = "Taxonomy/TaxonomyEditor"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
