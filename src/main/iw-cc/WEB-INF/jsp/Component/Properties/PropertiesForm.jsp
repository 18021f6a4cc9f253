<% String viewName = "Component/Properties/PropertiesForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
