/* Stand-in for the Optimost A/B-testing client (session ticket), written from the project's callers. */
package com.melvaza.optimost;

import com.melvaza.optimost.util.KeySecretPair;

import java.io.Serializable;

/** Proof of a signed-in user of an account. */
public class OptimostTicket implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mAccountKey;
    private final String mAccountId;
    private final String mUserKey;
    private final String mUserSecret;
    private long mLastAccessedTime = System.currentTimeMillis();

    OptimostTicket(String accountKey, String accountId, KeySecretPair userPair) {
        mAccountKey = accountKey;
        mAccountId = accountId;
        mUserKey = userPair.getKey();
        mUserSecret = userPair.getSecret();
    }

    String getAccountKey() {
        return mAccountKey;
    }

    String getAccountId() {
        return mAccountId;
    }

    public KeySecretPair getUserPair() {
        return new KeySecretPair(mUserKey, mUserSecret).unmodifiablePair();
    }

    public long getLastAccessedTime() {
        return mLastAccessedTime;
    }

    public void setLastAccessedTime(long lastAccessedTime) {
        mLastAccessedTime = lastAccessedTime;
    }
}
