<% String viewName = "Site/Page/Edit/OpenPageEditNoPop"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
