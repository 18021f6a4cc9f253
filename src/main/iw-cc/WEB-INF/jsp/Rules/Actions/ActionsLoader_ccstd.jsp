<% String viewName = "Rules/Actions/ActionsLoader_ccstd"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
