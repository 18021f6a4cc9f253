/* Stand-in for the Optimost A/B-testing client (credentials), written from the project's callers. */
package com.melvaza.optimost.util;

/** A key and its secret (an account's or a user's). Valid when both are set. */
public class KeySecretPair {

    private String mKey;
    private String mSecret;
    private boolean mReadOnly;

    public KeySecretPair() {
    }

    public KeySecretPair(String key, String secret) {
        mKey = key;
        mSecret = secret;
    }

    public String getKey() { return mKey; }
    public String getSecret() { return mSecret; }

    public void setKey(String key) {
        checkWritable();
        mKey = key;
    }

    public void setSecret(String secret) {
        checkWritable();
        mSecret = secret;
    }

    public boolean isValid() {
        return mKey != null && !mKey.trim().isEmpty() && mSecret != null && !mSecret.trim().isEmpty();
    }

    /** A copy whose setters throw. */
    public KeySecretPair unmodifiablePair() {
        KeySecretPair copy = new KeySecretPair(mKey, mSecret);
        copy.mReadOnly = true;
        return copy;
    }

    private void checkWritable() {
        if (mReadOnly) {
            throw new UnsupportedOperationException("unmodifiable pair");
        }
    }

    @Override
    public String toString() {
        return "KeySecretPair[key=" + mKey + "]";
    }
}
