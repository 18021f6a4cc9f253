<% String viewName = "Site/InvalidLinks"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
