/* Stand-in for the Optimost A/B-testing client (failures), written from the project's callers. */
package com.melvaza.optimost.client;

import com.melvaza.sharedutils100.http.HttpUtil;

public class OptimostClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final HttpUtil.Response mResponse;

    public OptimostClientException(String message, HttpUtil.Response response) {
        super(message);
        mResponse = response;
    }

    public HttpUtil.Response getResponse() {
        return mResponse;
    }
}
