<% String viewName = "User/EditorPreferencesForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
