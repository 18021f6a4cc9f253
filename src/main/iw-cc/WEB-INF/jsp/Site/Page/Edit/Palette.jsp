<% String viewName = "Site/Page/Edit/Palette"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
