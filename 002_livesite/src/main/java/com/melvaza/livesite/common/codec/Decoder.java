package com.melvaza.livesite.common.codec;

import java.io.IOException;

/**
 * Interface to a decoder. Its read acts like the one of an InputStream,
 * and it exposes the EOF constant.
 *
 *
 */

public interface Decoder {
    /**
     * Matches the value InputStream.read returns at end of stream.
     */
    public static final int EOF = -1;
    /** reads the next char, returns -1 for EOF.  Acts like read from InputStream */
    public int read() throws IOException;
}
