<% String viewName = "Site/Page/Edit/ManagementConsole"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
