package com.melvaza.livesite.common.codec;

/**
 * Marker Interface used to identify the raw and encoded data types for a
 * given Codec.
 *
 *
 */
public interface Codec {
    /** Used to mark that a raw or encoded type is byte oriented. */
    public static final int BYTE = 1;

    /** Used to mark that a raw or encoded type is char oriented. */
    public static final int CHAR = 2;

    /**
     * Gets the oriention type used to represent the data to be encoded before
     * encoding.
     *
     * @return CHAR or BYTE
     */
    public int getRawType();

    /**
     * Gets the oriention type used to represent encoded data.
     *
     * @return CHAR or BYTE
     */
    public int getEncodedType();
}
