/*
 * Publishes a Twitter collateral by posting its tweet text through the injected TwitterService.
 */
package com.melvaza.livesite.workflow.web.task.campaign.impl;

import com.melvaza.livesite.campaign.CampaignChannel;
import com.melvaza.livesite.campaign.TwitterCollateral;
import com.melvaza.livesite.social.impl.TwitterService;
import com.melvaza.livesite.workflow.web.task.WebTaskContext;
import com.melvaza.livesite.workflow.web.task.campaign.CampaignPublishWebTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TwitterCampaignPublishWebTask implements CampaignPublishWebTask<TwitterCollateral> {

	private TwitterService twitterService;


	@Override
	public void publish(WebTaskContext context, HttpServletRequest request, HttpServletResponse response,
			CampaignChannel campaignChannel, TwitterCollateral selectedCollateral) throws RuntimeException {

		// Context, request, response and channel are not used. setTwitterService must have been
		// called before publish; otherwise the field is null and this call throws a
		// NullPointerException.
		twitterService.post(selectedCollateral.getTweet());

	}


	public TwitterService getTwitterService() {
		return twitterService;
	}

	public void setTwitterService(TwitterService twitterService) {
		this.twitterService = twitterService;
	}

}
