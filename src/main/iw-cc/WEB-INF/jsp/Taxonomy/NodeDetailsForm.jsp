<% String viewName = "Taxonomy/NodeDetailsForm"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
