<% String viewName = "Component/GetLatest/GetLatestComponentsForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
