<% String viewName = "Site/Dashboard/SiteDashboard"; %><%@ include file="/WEB-INF/jsp/common/contexts.jspf" %><%
    // the site family and its locales, as SiteDashboardCommand computed them
    com.melvaza.livesite.iw.servlet.SiteDashboardContext dashboard =
        contextSet.findContext(com.melvaza.livesite.iw.servlet.SiteDashboardContext.class);
    request.setAttribute("sitesJson", dashboard == null ? null : dashboard.getSitesJson());
    request.setAttribute("localesJson", dashboard == null ? null : dashboard.getLocalesJson());
%><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
