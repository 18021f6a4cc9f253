<% String viewName = "Component/Category/CategoryHidden"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
