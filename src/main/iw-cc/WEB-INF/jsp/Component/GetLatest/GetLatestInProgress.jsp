<% String viewName = "Component/GetLatest/GetLatestInProgress"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
