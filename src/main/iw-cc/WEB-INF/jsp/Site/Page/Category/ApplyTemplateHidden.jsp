<% String viewName = "Site/Page/Category/ApplyTemplateHidden"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
