<% String viewName = "Site/Page/Edit/FixedLayoutPalette"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
