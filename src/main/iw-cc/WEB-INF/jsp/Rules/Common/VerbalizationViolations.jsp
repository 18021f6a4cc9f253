<% String viewName = "Rules/Common/VerbalizationViolations"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
