package com.melvaza.livesite.runtime.experiencecenter.utils;

import java.util.Base64;

/**
 * Utility class to Provide Base64 Encoded String.
 *
 */
public final class Base64EncodingUtil {

    private Base64EncodingUtil() {

    }

    /**
     * This method returns the encoded "clientId:secret" String.
     *
     * @param clientId
     * @param secret
     * @return encoded String
     */
    public static String getBase64EncodedString(final String clientId, final String secret) {
        // A null clientId or secret becomes the text "null" here instead of failing. For example,
        // "ab" and "cd" give "ab:cd", which encodes to "YWI6Y2Q=".
        String clientIdAndSecret = clientId + ":" + secret;

        // getBytes() uses the platform default charset, so non-ASCII input encodes per JVM
        // setting.
        byte[] encodedBytes = Base64.getEncoder().encode(clientIdAndSecret.getBytes());
        return new String(encodedBytes);
    }

    /**
     * This method return encoded String.
     *
     * @param textData
     * @return encoded String
     */
    public static String getBase64EncodedString(final String textData) {

        // A null textData throws NullPointerException.
        byte[] encodedBytes = Base64.getEncoder().encode(textData.getBytes());
        return new String(encodedBytes);
    }
}
