<% String viewName = "Search/SearchResults"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
