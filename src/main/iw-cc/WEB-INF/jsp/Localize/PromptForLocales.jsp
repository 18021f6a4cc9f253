<% String viewName = "Localize/PromptForLocales"; %><%@ include file="/WEB-INF/jsp/common/contexts.jspf" %><%
    // the files to localize; the locales are asked for as parameter locales
    request.setAttribute("vpaths", java.util.Arrays.asList(contextSet.getContext(com.melvaza.ui.teamsite.filesys.context.VPathContext.class).getVPaths()));
%><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
