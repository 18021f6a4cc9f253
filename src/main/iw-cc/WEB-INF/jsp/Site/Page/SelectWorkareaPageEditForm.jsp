<% String viewName = "Site/Page/SelectWorkareaPageEditForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
