<% String viewName = "Taxonomy/IframeDone"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
