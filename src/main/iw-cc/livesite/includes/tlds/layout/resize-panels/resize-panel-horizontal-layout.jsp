<%@ page import="com.melvaza.livesite.common.web.tags.layout.ResizePanelData, org.apache.commons.lang3.StringEscapeUtils" %><%--
  Included by layout:resizePanelGroup orientation="horizontal": the two panels side by side, the first
  as wide as its size, the second taking the rest, a handle between them.
--%><%
    ResizePanelData a = (ResizePanelData) request.getAttribute("resizePanelA");
    ResizePanelData b = (ResizePanelData) request.getAttribute("resizePanelB");
%><div class="resizePanelGroup resizePanelsHorizontal <%= StringEscapeUtils.escapeHtml4(String.valueOf(request.getAttribute("resizePanelGroupStyleClass"))) %>">
<% if (a != null) { %><div class="resizePanel <%= StringEscapeUtils.escapeHtml4(a.getStyleClass()) %>" style="width:<%= a.getSize() %>px;overflow:<%= a.getScrollbars() ? "auto" : "hidden" %>"><%= a.getContent() %></div>
<div class="resizePanelHandle"></div>
<% } if (b != null) { %><div class="resizePanel resizePanelRest <%= StringEscapeUtils.escapeHtml4(b.getStyleClass()) %>" style="overflow:<%= b.getScrollbars() ? "auto" : "hidden" %>"><%= b.getContent() %></div>
<% } %></div>
