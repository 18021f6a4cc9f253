<% String viewName = "Component/Properties/RefreshDependentProperties"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
