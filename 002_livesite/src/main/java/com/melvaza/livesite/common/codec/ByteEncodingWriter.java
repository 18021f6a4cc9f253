package com.melvaza.livesite.common.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writer whose chars are encoded one at a time, by write(int), as bytes on an OutputStream.
 */
public abstract class ByteEncodingWriter extends Writer implements Encoder
{
    /** destination of the encoded bytes */
    protected OutputStream mOut;

    public ByteEncodingWriter(OutputStream out)
    {
        mOut = out;
    }

    /** Encodes each char through write(int). */
    public void write(char[] cbuf, int off, int len) throws IOException
    {
        for ( int k = off; k < off + len; k++ )
            write(cbuf[k]);
    }

    public void flush() throws IOException { mOut.flush(); }

    public void close() throws IOException { mOut.close(); }
}
