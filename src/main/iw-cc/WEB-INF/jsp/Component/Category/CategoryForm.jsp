<% String viewName = "Component/Category/CategoryForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
