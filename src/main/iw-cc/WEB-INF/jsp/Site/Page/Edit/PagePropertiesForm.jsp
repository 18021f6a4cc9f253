<% String viewName = "Site/Page/Edit/PagePropertiesForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
