<% String viewName = "Site/Page/ccpro-create-done"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
