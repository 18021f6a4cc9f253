<% String viewName = "deletedComponent"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
