<% String viewName = "Component/Preview/Component"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
