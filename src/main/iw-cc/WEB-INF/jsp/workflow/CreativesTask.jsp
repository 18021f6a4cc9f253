<% String viewName = "workflow/CreativesTask"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
