<% String viewName = "Component/Edit/LoadComponentHidden"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
