<% String viewName = "Site/Page/OpenPageCreate"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
