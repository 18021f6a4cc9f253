package com.melvaza.livesite.common.codec;

import java.io.IOException;

/**
 * Interface to write characters.  This borrows from the OutputStream interface
 */
public interface Encoder {
    /** write the 'char'.  OutputStream would truncate to byte */
    public void write(int aReadChar) throws IOException;
}
