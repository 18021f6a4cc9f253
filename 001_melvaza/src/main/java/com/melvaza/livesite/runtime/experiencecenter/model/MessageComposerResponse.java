package com.melvaza.livesite.runtime.experiencecenter.model;

/**
 * The answer of the message composer to a posted message.
 */
public class MessageComposerResponse {
    private int statusCode;

    public int getStatusCode() {
        return this.statusCode;
    }
}
