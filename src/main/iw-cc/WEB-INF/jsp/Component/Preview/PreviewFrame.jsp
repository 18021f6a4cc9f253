<% String viewName = "Component/Preview/PreviewFrame"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
