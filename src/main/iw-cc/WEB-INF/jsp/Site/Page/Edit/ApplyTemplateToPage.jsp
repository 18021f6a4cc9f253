<% String viewName = "Site/Page/Edit/ApplyTemplateToPage"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
