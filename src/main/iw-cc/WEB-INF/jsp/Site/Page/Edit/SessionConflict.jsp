<% String viewName = "Site/Page/Edit/SessionConflict"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
