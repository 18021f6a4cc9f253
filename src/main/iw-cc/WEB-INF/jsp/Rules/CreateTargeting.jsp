<% String viewName = "Rules/CreateTargeting"; %><%@ include file="/WEB-INF/jsp/common/contexts.jspf" %><%
    // where the new rule or segment goes: the node it was asked for on
    com.melvaza.cssdk.filesys.CSVPath vpath = contextSet.getContext(com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext.class).getVPath();
    request.setAttribute("vpath", vpath == null ? null : vpath.toString());
%><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
