package com.melvaza.livesite.common.codec;

import java.io.IOException;
import java.io.Writer;

/**
 * Writer that encodes chars as chars on another Writer; subclasses do the writes.
 */
public abstract class CharEncodingWriter extends Writer implements Encoder
{
    /** destination of the encoded chars */
    protected Writer out;

    public CharEncodingWriter(Writer aOut)
    {
        out = aOut;
    }

    public void flush() throws IOException { out.flush(); }

    public void close() throws IOException { out.close(); }
}
