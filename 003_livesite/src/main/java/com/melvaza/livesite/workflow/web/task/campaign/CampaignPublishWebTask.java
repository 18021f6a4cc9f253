/*
 * Declares the contract for publishing one campaign channel's selected collateral from a web task.
 * The type parameter ties each implementation to one collateral kind, and failures surface as
 * unchecked exceptions.
 */
package com.melvaza.livesite.workflow.web.task.campaign;

import com.melvaza.livesite.campaign.AbstractCollateral;
import com.melvaza.livesite.campaign.CampaignChannel;
import com.melvaza.livesite.workflow.web.task.WebTaskContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface CampaignPublishWebTask<E extends AbstractCollateral> {

  void publish(WebTaskContext context, HttpServletRequest request, HttpServletResponse response,
      CampaignChannel campaignChannel, E selectedCollateral)
      throws RuntimeException;

}
