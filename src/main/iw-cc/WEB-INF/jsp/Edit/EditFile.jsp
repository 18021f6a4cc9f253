<% String viewName = "Edit/EditFile"; %><%@ include file="/WEB-INF/jsp/common/contexts.jspf" %><%
    // the file the edit command opens: a rule, segment, end-user form, form entry or tracker
    CSFile file = contextSet.getContext(com.melvaza.ui.teamsite.filesys.context.CurrentFileContext.class).getCurrentFile();
    request.setAttribute("vpath", file == null ? null : file.getVPath().toString());
    request.setAttribute("content", text(file));
%><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
