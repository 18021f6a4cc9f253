/* Stand-in for the maker's service status model, written from the project's callers. */
package com.melvaza.model;

/** A status and its messages, written as the JSON answer of a REST service. */
public class StatusResponse {

    private final StatusType mStatus;
    private final String[] mMessages;

    public StatusResponse(StatusType status, String[] messages) {
        mStatus = status;
        mMessages = messages;
    }

    public StatusType getStatus() { return mStatus; }
    public String[] getMessages() { return mMessages; }
}
