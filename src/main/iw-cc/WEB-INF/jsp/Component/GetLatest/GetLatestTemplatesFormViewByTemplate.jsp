<% String viewName = "Component/GetLatest/GetLatestTemplatesFormViewByTemplate"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
