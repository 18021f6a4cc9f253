<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder, java.util.Arrays, org.apache.commons.lang3.StringEscapeUtils" %><%--
  The prompt of iw.cmd.livesite.convert.site.to.master: the title's parameters (the site's name), the message's
  (the site's name and the branch's master locale) and the link that runs the command again, confirmed, on the same vpaths.
--%><%
    StringBuilder confirm = new StringBuilder(request.getContextPath() + "/command/iw.cmd.livesite.convert.site.to.master?confirmation=true");
    for (String vpath : request.getParameterValues("vpath") == null ? new String[0] : request.getParameterValues("vpath"))
    {
        confirm.append("&vpath=").append(URLEncoder.encode(vpath, "UTF-8"));
    }
%>
<html>
<head><title>Site/ConfirmConvertToMaster</title></head>
<body>
<h1>Site/ConfirmConvertToMaster</h1>
<dl>
<% for (String name : new String[] { "titleKeyParameters", "messageKeyParameters" }) { %>
<dt><%= name %></dt><dd><%= StringEscapeUtils.escapeHtml4(Arrays.toString((String[]) request.getAttribute(name))) %></dd>
<% } %>
</dl>
<a href="<%= StringEscapeUtils.escapeHtml4(confirm.toString()) %>">Convert to master site</a>
</body>
</html>
