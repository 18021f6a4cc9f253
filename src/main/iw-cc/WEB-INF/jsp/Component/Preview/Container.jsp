<% String viewName = "Component/Preview/Container"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
