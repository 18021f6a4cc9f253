<% String viewName = "Component/Edit/EditForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
