<% String viewName = "Profiles/ManageVisitorProfiles"; %><%
    // the visitor-profile store the menu entry manages: development or production
    request.setAttribute("store", request.getParameter("store"));
%><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
