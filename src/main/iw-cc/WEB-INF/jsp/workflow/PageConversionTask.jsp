<% String viewName = "workflow/PageConversionTask"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
