<% String viewName = "Localize/Results"; %><%@ include file="/WEB-INF/jsp/common/contexts.jspf" %><%
    // the renditions made and the files that failed, with their messages
    com.melvaza.ui.teamsite.g11n.ResultsContext results = contextSet.getContext(com.melvaza.ui.teamsite.g11n.ResultsContext.class);
    request.setAttribute("localized", java.util.Arrays.asList(results.getSuccessData()));
    List<String> failed = new ArrayList<String>();
    for (com.melvaza.ui.teamsite.g11n.ResultsContext.Failure f : results.getFailureData())
    {
        failed.add(f.vpath + " (" + f.locale + "): " + (f.message == null ? "" : f.message.getLocalizedMessage(request.getLocale())));
    }
    request.setAttribute("failed", failed);
%><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
