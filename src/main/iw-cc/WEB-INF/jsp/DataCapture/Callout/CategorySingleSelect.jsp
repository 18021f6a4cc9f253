<% String viewName = "DataCapture/Callout/CategorySingleSelect"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
