<% String viewName = "DataCapture/Callout/CategoryMultiSelect"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
