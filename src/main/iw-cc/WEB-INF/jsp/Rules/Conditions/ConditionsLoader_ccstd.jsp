<% String viewName = "Rules/Conditions/ConditionsLoader_ccstd"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
