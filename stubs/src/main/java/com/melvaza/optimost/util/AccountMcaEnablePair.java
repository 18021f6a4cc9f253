/* Stand-in for the Optimost A/B-testing client (account details), written from the project's callers. */
package com.melvaza.optimost.util;

/** An account's id and whether its MCA service is on, with the API user of the account. */
public class AccountMcaEnablePair {

    private String mAccountId;
    private boolean mMcaEnabled;
    private String mUserName;
    private String mUserSecret;

    public String getAccountId() { return mAccountId; }
    public void setAccountId(String accountId) { mAccountId = accountId; }
    public boolean getMcaEnabled() { return mMcaEnabled; }
    public void setMcaEnabled(boolean mcaEnabled) { mMcaEnabled = mcaEnabled; }
    public String getUserName() { return mUserName; }
    public void setUserName(String userName) { mUserName = userName; }
    public String getUserSecret() { return mUserSecret; }
    public void setUserSecret(String userSecret) { mUserSecret = userSecret; }
}
