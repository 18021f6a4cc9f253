<% String viewName = "Site/Page/Edit/InContextEditDispatch"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
