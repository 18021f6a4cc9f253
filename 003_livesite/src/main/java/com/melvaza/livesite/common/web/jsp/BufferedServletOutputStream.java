/*
 * A ServletOutputStream that keeps every byte in an in-memory ByteArrayOutputStream. Raw byte
 * writes go straight to that buffer, and the print and println methods pass through a single
 * PrintWriter that encodes characters into the same buffer. getByteStream flushes the writer
 * before it returns the buffer, so text and bytes written so far are both present.
 */
package com.melvaza.livesite.common.web.jsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class BufferedServletOutputStream extends ServletOutputStream
{
    protected ByteArrayOutputStream mOutStream = new ByteArrayOutputStream();
    /**
     * Created on the first getWriter call and reused for every call after that.
     */
    protected PrintWriter mWriter = null;

    public void close()
        throws IOException
    {
        mOutStream.close();
    }

    public boolean equals(Object obj)
    {
        return mOutStream.equals( obj );
    }

    public void flush()
        throws IOException
    {
        mOutStream.flush();
    }

    public int hashCode()
    {
        return mOutStream.hashCode();
    }

    public String toString()
    {
        // Decodes the buffered bytes with the platform default charset; text still held in the
        // writer is left out until it is flushed.
        return mOutStream.toString();
    }

    public void write(byte[] b, int off, int len)
        throws IOException
    {
        mOutStream.write( b, off, len );
    }

    public void write(byte[] b)
        throws IOException
    {
        mOutStream.write( b );
    }

    public void write(int b)
        throws IOException
    {
        mOutStream.write( b );
    }

    public ByteArrayOutputStream getByteStream()
        throws IOException
    {
        // The PrintWriter and its OutputStreamWriter keep characters in their own buffers, so
        // without this flush recent text would be missing from the returned bytes.
        getWriter().flush();
        mOutStream.flush();
        return mOutStream;
    }

    public PrintWriter getWriter()
    {
        try
        {
            // Defaults to UTF-8 when no charset is given. If a writer already exists, it is
            // returned with the charset it was created with.
            return getWriter( "UTF-8" );
        }
        catch ( UnsupportedEncodingException e )
        {
            throw new RuntimeException( "Required encoding is unsupported: UTF-8", e );
        }
    }

    public PrintWriter getWriter( String charset ) throws java.io.UnsupportedEncodingException
    {
        if ( mWriter == null )
        {
            // The charset is fixed here. If the first call uses UTF-8 and a later one asks for
            // ISO-8859-1, the later call still gets this UTF-8 writer.
            mWriter = new PrintWriter( new OutputStreamWriter( mOutStream, charset ));
        }

        return mWriter;
    }

    public void print(boolean arg0)
    {
        // Every print and println variant writes through the writer, not the byte buffer, so its
        // output shows in the bytes only after a flush.
        getWriter().print( arg0 );
    }

    public void print(char arg0)
    {
        getWriter().print( arg0 );
    }

    public void print(char[] arg0)
    {
        getWriter().print( arg0 );
    }

    public void print(double arg0)
    {
        getWriter().print( arg0 );
    }

    public void print(float arg0)
    {
        getWriter().print( arg0 );
    }

    public void print(int arg0)
    {
        getWriter().print( arg0 );
    }

    public void print(long arg0)
    {
        getWriter().print( arg0 );
    }

    public void print(Object arg0)
    {
        getWriter().print( arg0 );
    }

    public void print(String arg0)
    {
        getWriter().print( arg0 );
    }

    public void println()
    {
        getWriter().println();
    }

    public void println(boolean x)
    {
        getWriter().println( x );
    }

    public void println(char x)
    {
        getWriter().println( x );
    }

    public void println(char[] x)
    {
        getWriter().println( x );
    }

    public void println(double x)
    {
        getWriter().println( x );
    }

    public void println(float x)
    {
        getWriter().println( x );
    }

    public void println(int x)
    {
        getWriter().println( x );
    }

    public void println(long x)
    {
        getWriter().println( x );
    }

    public void println(Object x)
    {
        getWriter().println( x );
    }

    public void println(String x)
    {
        getWriter().println( x );
    }

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void setWriteListener(WriteListener arg0) {
		
	}
}
