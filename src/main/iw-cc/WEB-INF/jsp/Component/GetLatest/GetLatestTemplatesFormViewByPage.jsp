<% String viewName = "Component/GetLatest/GetLatestTemplatesFormViewByPage"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
