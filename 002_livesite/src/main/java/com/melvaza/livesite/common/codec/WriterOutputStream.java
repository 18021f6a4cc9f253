package com.melvaza.livesite.common.codec;

import java.io.IOException;
import java.io.Writer;

/**
 * OutputStream wrapper for a Writer; each value written is passed on to the Writer.
 *
 *
 */
public class WriterOutputStream
extends CharEncodingOutputStream
{
    public WriterOutputStream(Writer out) { super(out); }
    /**
     * Each value becomes the char with that code, with no charset decoding.
     */
    public void write(int i) throws IOException {mOut.write(i);}
   
}
