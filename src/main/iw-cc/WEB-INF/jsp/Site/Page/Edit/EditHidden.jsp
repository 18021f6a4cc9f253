<% String viewName = "Site/Page/Edit/EditHidden"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
