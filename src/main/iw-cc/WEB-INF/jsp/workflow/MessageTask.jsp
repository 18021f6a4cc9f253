<% String viewName = "workflow/MessageTask"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
