<% String viewName = "Component/GetLatest/GetLatestDone"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
