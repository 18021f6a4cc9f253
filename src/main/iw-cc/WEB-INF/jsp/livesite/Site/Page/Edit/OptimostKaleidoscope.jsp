<% String viewName = "livesite/Site/Page/Edit/OptimostKaleidoscope"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
