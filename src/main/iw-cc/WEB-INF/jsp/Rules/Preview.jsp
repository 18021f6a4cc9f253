<% String viewName = "Rules/Preview"; %><%@ include file="/WEB-INF/jsp/common/contexts.jspf" %><%
    // the previewed rule, segment, condition, action or tracker file (the sites that use a segment
    // are already in the request as segment.sites)
    CSFile file = contextSet.getContext(com.melvaza.ui.teamsite.filesys.context.CurrentFileContext.class).getCurrentFile();
    request.setAttribute("vpath", file == null ? null : file.getVPath().toString());
    request.setAttribute("content", text(file));
%><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
