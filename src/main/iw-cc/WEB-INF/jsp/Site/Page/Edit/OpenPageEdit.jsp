<% String viewName = "Site/Page/Edit/OpenPageEdit"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
