<% String viewName = "pageEdit-start-workflow"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
