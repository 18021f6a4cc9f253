/* Stand-in for the maker's registry service client, written from the project's callers. */
package com.melvaza.wcm.service.iwovregistry.adaptorclients.context;

/** Which service a registry request is for, and how it is sent. */
public class ContextProperties {

    private String mServiceId;
    private String mRequestType;
    private int mConnectionTimeOut;
    private int mMaxRetry;

    public String getServiceId() { return mServiceId; }
    public void setServiceId(String serviceId) { mServiceId = serviceId; }
    public String getRequestType() { return mRequestType; }
    public void setRequestType(String requestType) { mRequestType = requestType; }
    public int getConnectionTimeOut() { return mConnectionTimeOut; }
    public void setConnectionTimeOut(int connectionTimeOut) { mConnectionTimeOut = connectionTimeOut; }
    public int getMaxRetry() { return mMaxRetry; }
    public void setMaxRetry(int maxRetry) { mMaxRetry = maxRetry; }
}
