<% String viewName = "Site/SiteAction"; %><%@ include file="/WEB-INF/jsp/common/contexts.jspf" %><%
    // the selected nodes the site action runs on
    request.setAttribute("vpaths", java.util.Arrays.asList(contextSet.getContext(com.melvaza.ui.teamsite.filesys.context.VPathContext.class).getVPaths()));
%><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
