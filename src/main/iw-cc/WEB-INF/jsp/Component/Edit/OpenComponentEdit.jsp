<% String viewName = "Component/Edit/OpenComponentEdit"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
