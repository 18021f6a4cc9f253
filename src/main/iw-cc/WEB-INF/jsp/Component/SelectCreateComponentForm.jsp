<% String viewName = "Component/SelectCreateComponentForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
