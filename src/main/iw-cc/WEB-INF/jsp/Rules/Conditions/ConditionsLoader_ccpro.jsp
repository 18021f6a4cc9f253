<% String viewName = "Rules/Conditions/ConditionsLoader_ccpro"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
