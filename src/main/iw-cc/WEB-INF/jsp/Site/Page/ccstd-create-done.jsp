<% String viewName = "Site/Page/ccstd-create-done"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
