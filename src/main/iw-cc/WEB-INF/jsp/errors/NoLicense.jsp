<% String viewName = "errors/NoLicense"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
