package com.melvaza.livesite.common.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * OutputStream whose values are passed on as chars to a Writer; subclasses do the writes.
 */
public abstract class CharEncodingOutputStream extends OutputStream
{
    /** destination of the chars */
    protected Writer mOut;

    public CharEncodingOutputStream(Writer out)
    {
        mOut = out;
    }

    public void flush() throws IOException { mOut.flush(); }

    public void close() throws IOException { mOut.close(); }
}
