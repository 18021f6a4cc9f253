package com.melvaza.livesite.campaign;

/**
 * Collateral of the Twitter channel: the text posted.
 */
public class TwitterCollateral extends AbstractCollateral {

	private static final long serialVersionUID = 1L;
	private String tweet;

	public String getTweet() {
		return tweet;
	}

	public void setTweet(String tweet) {
		this.tweet = tweet;
	}
}
