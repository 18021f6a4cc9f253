package com.melvaza.livesite.common.codec;

import java.io.IOException;
import java.io.Writer;

/**
 * Optimize the write(String...) methods to buffer up buffers before writing
 * to the underlying stream.  Also, assume that writes must be promptly
 * written to underlying streams (not buffered... for this case at least
 * the buffering occurs in a new buffer).
 *
 */
abstract class FastCharEncodingWriter2 extends CharEncodingWriter{
    /**
     * Initialize object, requires underlying stream
     * @param aOut stream on which to write encoded characters
     */
    public FastCharEncodingWriter2(Writer aOut)
    {
        super(aOut);
    }

    /**
     * override this to encode a single char into the buffer
     * @param value character to encode and add to buf
     * @param index offset at which to encode the char
     * @param buf buffer in which to encode the char
     * @return next position in buf at which an encoding can be placed
     */
    protected abstract int writeChar(char value, int index, char[] buf) throws IOException;

    /**
     * Must be at least the most chars writeChar can emit for one input char, because the buffers
     * below are sized from it.
     */
    abstract int getMaxCharSize();

    /** maximum number of characters to add to a buffer before writing to underlying */
    private static final int BUFSIZE  = 512;

    /**
     * Each call gets a fresh buffer, flushed before returning, so nothing is held between calls.
     */
    public void write(char[] cbuf, int off, int len) throws IOException
    {
        // The getMaxCharSize() slack past BUFSIZE lets one more char encode when index is just
        // under BUFSIZE. With 9, index 511 can grow to 520 in a 521-char buffer.
        char[] buf = new char[BUFSIZE + getMaxCharSize()];
        int index = 0;
        // len now holds the exclusive end offset.
        len += off;
        for ( int k = off; k < len; k++ )
        {
            index = writeChar(cbuf[k],index,buf);
            if ( index >= BUFSIZE )
            {
                out.write(buf,0,index);
                index = 0;
            }
        }
        // Flushes the remainder. A zero length writes nothing to out.
        if ( index > 0 )
            out.write(buf,0,index);
    }
    public void write(String str, int off, int len) throws IOException
    {
        char[] buf = new char[BUFSIZE + getMaxCharSize()];
        int index = 0;
        len += off;
        for ( int k = off; k < len; k++ )
        {
            index = writeChar(str.charAt(k),index,buf);
            if ( index >= BUFSIZE )
            {
                out.write(buf,0,index);
                index = 0;
            }
        }
        if ( index > 0 )
            out.write(buf,0,index);
    }
    /**
     * encodes a single char and writes it to the underlying stream.
     */
    public void write(int readChar) throws IOException
    {
        char[] buf = new char[getMaxCharSize()];
        int index = this.writeChar((char)readChar,0,buf);
        out.write(buf,0,index);
    }

    /**
     * Writes are passed to the underlying stream, i.e., no buffering.
     */
    public boolean isBuffered() { return false; }
}
