<% String viewName = "ccstd-start-workflow"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
