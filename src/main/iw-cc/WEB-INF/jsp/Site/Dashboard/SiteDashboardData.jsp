<% String viewName = "Site/Dashboard/SiteDashboardData"; %><%@ include file="/WEB-INF/jsp/common/contexts.jspf" %><%
    // the data of the action asked for, as SiteDashboardDataCommand computed it
    com.melvaza.ui.teamsite.g11n.dashboard.DashboardDataContext data =
        contextSet.findContext(com.melvaza.ui.teamsite.g11n.dashboard.DashboardDataContext.class);
    request.setAttribute("action", data == null ? null : data.getAction());
    request.setAttribute("json", data == null ? null : data.getJson());
%><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
