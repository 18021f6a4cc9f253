<% String viewName = "Search/SearchUnavailable"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
