<% String viewName = "Component/Properties/PropertiesTabs"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
