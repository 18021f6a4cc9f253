<% String viewName = "componentCategoryFrame"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
