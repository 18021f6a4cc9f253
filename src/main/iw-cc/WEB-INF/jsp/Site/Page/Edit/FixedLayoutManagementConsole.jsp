<% String viewName = "Site/Page/Edit/FixedLayoutManagementConsole"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
