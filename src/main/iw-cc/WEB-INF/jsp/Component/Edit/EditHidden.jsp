<% String viewName = "Component/Edit/EditHidden"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
