<% String viewName = "Site/Analytics/ShowAnalytics"; %><%@ include file="/WEB-INF/jsp/common/contexts.jspf" %><%
    // the analytics address of the site (its own, else the configured one)
    com.melvaza.livesite.iw.servlet.ShowAnalyticsContext analytics = contextSet.getContext(com.melvaza.livesite.iw.servlet.ShowAnalyticsContext.class);
    request.setAttribute("analyticsURL", analytics.getAnalyticsURL());
%><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
