<% String viewName = "workflow/ExperimentsTask"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
