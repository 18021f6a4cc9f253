<% String viewName = "FileList"; %><%@ include file="/WEB-INF/jsp/common/contexts.jspf" %><%
    // the folder and the files the listing command left in the FileContext
    com.melvaza.cssdk.filesys.CSDir dir = contextSet.getContext(com.melvaza.ui.teamsite.filesys.context.CurrentDirectoryContext.class).getCurrentDirectory();
    request.setAttribute("directory", dir == null ? null : dir.getVPath().toString());
    request.setAttribute("files", vpaths(contextSet.getContext(com.melvaza.ui.teamsite.filesys.context.FileContext.class).getFiles()));
%><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
