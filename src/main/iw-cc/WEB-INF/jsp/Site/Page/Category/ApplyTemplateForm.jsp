<% String viewName = "Site/Page/Category/ApplyTemplateForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
