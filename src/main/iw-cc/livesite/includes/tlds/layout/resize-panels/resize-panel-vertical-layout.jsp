<%@ page import="com.melvaza.livesite.common.web.tags.layout.ResizePanelData, org.apache.commons.lang3.StringEscapeUtils" %><%--
  Included by layout:resizePanelGroup orientation="vertical": the two panels stacked, the first
  as high as its size, the second taking the rest, a handle between them.
--%><%
    ResizePanelData a = (ResizePanelData) request.getAttribute("resizePanelA");
    ResizePanelData b = (ResizePanelData) request.getAttribute("resizePanelB");
%><div class="resizePanelGroup resizePanelsVertical <%= StringEscapeUtils.escapeHtml4(String.valueOf(request.getAttribute("resizePanelGroupStyleClass"))) %>">
<% if (a != null) { %><div class="resizePanel <%= StringEscapeUtils.escapeHtml4(a.getStyleClass()) %>" style="height:<%= a.getSize() %>px;overflow:<%= a.getScrollbars() ? "auto" : "hidden" %>"><%= a.getContent() %></div>
<div class="resizePanelHandle"></div>
<% } if (b != null) { %><div class="resizePanel resizePanelRest <%= StringEscapeUtils.escapeHtml4(b.getStyleClass()) %>" style="overflow:<%= b.getScrollbars() ? "auto" : "hidden" %>"><%= b.getContent() %></div>
<% } %></div>
