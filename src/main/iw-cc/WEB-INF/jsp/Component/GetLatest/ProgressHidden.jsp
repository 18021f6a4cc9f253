<% String viewName = "Component/GetLatest/ProgressHidden"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
