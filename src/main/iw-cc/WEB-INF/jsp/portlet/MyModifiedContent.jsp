<% String viewName = "portlet/MyModifiedContent"; %><%@ include file="/WEB-INF/jsp/common/contexts.jspf" %><%
    // the files the user modified (with the licence, the site beans sitePagesBeans are in the request too)
    request.setAttribute("files", vpaths(contextSet.getContext(com.melvaza.ui.teamsite.filesys.context.FileContext.class).getFiles()));
%><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
