<% String viewName = "ccpro/common/show_msg_and_donepage"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
