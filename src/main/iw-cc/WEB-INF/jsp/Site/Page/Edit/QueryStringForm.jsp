<% String viewName = "Site/Page/Edit/QueryStringForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
