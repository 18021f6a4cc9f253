<% String viewName = "Component/GetLatest/GetLatestBlocked"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
