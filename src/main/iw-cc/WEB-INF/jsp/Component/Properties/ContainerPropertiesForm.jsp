<% String viewName = "Component/Properties/ContainerPropertiesForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
