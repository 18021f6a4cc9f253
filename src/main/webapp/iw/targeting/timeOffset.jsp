<%-- Page that runtime.controller.impl.TargetingSetupController forwards a visitor to once: its script puts the
     browser's time offset into cookie iwTargetingTimeOffset and loads the visitor's page again. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head>
<script type="text/javascript" src="<%= request.getAttribute("com.melvaza.livesite.runtime.controller.impl.TargetingSetupController.REQUEST_ATTRIBUTE_SCRIPT_PATH") %>"></script>
</head>
<body></body>
</html>
