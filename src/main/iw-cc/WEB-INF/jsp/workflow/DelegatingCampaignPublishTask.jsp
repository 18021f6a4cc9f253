<% String viewName = "workflow/DelegatingCampaignPublishTask"; %><%@ include file="/WEB-INF/jsp/common/view.jspf" %>
