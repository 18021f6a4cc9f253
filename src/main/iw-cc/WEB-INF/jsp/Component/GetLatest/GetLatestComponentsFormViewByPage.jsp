<% String viewName = "Component/GetLatest/GetLatestComponentsFormViewByPage"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
