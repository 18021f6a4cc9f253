<% String viewName = "Component/GetLatest/GetLatestComponentsFormViewByComponent"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
