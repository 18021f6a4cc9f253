<% String viewName = "Site/Page/Edit/Edit"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
