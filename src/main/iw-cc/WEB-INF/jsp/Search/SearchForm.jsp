<% String viewName = "Search/SearchForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
