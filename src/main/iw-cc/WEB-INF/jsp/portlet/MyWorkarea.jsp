<% String viewName = "portlet/MyWorkarea"; %><%@ include file="/WEB-INF/jsp/common/contexts.jspf" %><%
    // the user's workareas (with the licence, the site beans myWorkareas are in the request too)
    List<String> areas = new ArrayList<String>();
    for (com.melvaza.cssdk.filesys.CSArea area : contextSet.getContext(com.melvaza.ui.teamsite.filesys.context.AreaContext.class).getAreas())
    {
        areas.add(area.getVPath().toString());
    }
    request.setAttribute("workareas", areas);
%><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
