package com.melvaza.livesite.common.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reader whose chars are decoded one at a time, by read(), from the bytes of an InputStream.
 */
public abstract class ByteDecodingReader extends Reader implements Decoder
{
    /** source of the encoded bytes */
    protected InputStream mIn;

    public ByteDecodingReader(InputStream in)
    {
        mIn = in;
    }

    /** Decodes chars through read() until len chars or EOF. */
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        int n = 0;
        int r;
        while ( n < len && (r = read()) != EOF )
            cbuf[off + n++] = (char)r;
        return ( n == 0 && len > 0 ) ? EOF : n;
    }

    public void close() throws IOException { mIn.close(); }
}
