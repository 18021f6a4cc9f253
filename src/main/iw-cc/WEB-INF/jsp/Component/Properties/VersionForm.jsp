<% String viewName = "Component/Properties/VersionForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
