<% String viewName = "taxonomyexplorer/taxonomyExplorer"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
