<% String viewName = "done"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
