<% String viewName = "Site/Page/Edit/NoSite"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
