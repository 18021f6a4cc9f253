<% String viewName = "Rules/Actions/ActionsLoader_ccpro"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
