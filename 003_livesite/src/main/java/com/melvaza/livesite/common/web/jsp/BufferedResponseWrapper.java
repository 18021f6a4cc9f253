/*
 * Wraps an HttpServletResponse so that body output is captured in memory instead of being sent to
 * the client. Headers, cookies, status, errors and redirects still go to the wrapped response.
 * Both getOutputStream and getWriter feed one BufferedServletOutputStream, and getByteStream
 * flushes it and returns the captured bytes. Buffer-control calls are ignored, and reset swaps in
 * an empty buffer.
 */
package com.melvaza.livesite.common.web.jsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class BufferedResponseWrapper implements HttpServletResponse
{
    /**
     * The real response; every header, cookie, status, error, redirect and URL-encoding call is
     * forwarded to it.
     */
    protected final HttpServletResponse mDelegate;
    /**
     * Holds the captured body; reset replaces it, so it is not final.
     */
    protected BufferedServletOutputStream mOutStream = new BufferedServletOutputStream();

    public BufferedResponseWrapper( HttpServletResponse delegate )
    {
        mDelegate = delegate;
    }
    
    public ServletOutputStream getOutputStream()
        throws IOException
    {
        return mOutStream;
    }

    public PrintWriter getWriter()
        throws IOException
    {
        // Uses the wrapped response's encoding, so the bytes match the charset Include.asString
        // later decodes with. The stream keeps its first writer, so changing the encoding after
        // this call does not affect that writer.
        return mOutStream.getWriter( getCharacterEncoding() );
    }

    public ByteArrayOutputStream getByteStream()
        throws IOException
    {
        // Flushes any pending writer text first, so the returned buffer holds everything written
        // so far.
        return mOutStream.getByteStream();
    }

    /**
     * Output only goes to the in-memory buffer, so there is nothing to push to the client here.
     */
    public void flushBuffer()
        throws IOException
    {
        // Deliberately a no-op
    }

    public int getBufferSize()
    {
        // Deliberately a no-op
        return 0;
    }

    public boolean isCommitted()
    {
        // Deliberately a no-op
        return true;
    }

    public void reset()
    {
        // Discards all captured bytes and the old writer. A writer or stream obtained before this
        // call still points at the old buffer, and its later output is not returned by
        // getByteStream.
        mOutStream = new BufferedServletOutputStream();
    }

    public void resetBuffer()
    {
        // Deliberately a no-op
    }

    public void setBufferSize(int size)
    {
        // Deliberately a no-op
    }

    /**
     * Cookies and headers bypass the buffer and are set on the real response as soon as they are
     * called.
     */
    public void addCookie(Cookie cookie)
    {
        mDelegate.addCookie( cookie );
    }

    public void addDateHeader(String name, long value)
    {
        mDelegate.addDateHeader( name, value );
    }

    public void addHeader(String name, String value)
    {
        mDelegate.addHeader( name, value );
    }

    public void addIntHeader(String name, int value)
    {
        mDelegate.addIntHeader( name, value );
    }

    public boolean containsHeader(String name)
    {
        return mDelegate.containsHeader( name );
    }

    public String encodeRedirectUrl(String url)
    {
        return mDelegate.encodeRedirectUrl( url );
    }

    public String encodeRedirectURL(String url)
    {
        return mDelegate.encodeRedirectURL( url );
    }

    public String encodeUrl(String url)
    {
        return mDelegate.encodeUrl( url );
    }

    public String encodeURL(String url)
    {
        return mDelegate.encodeURL( url );
    }

    public String getCharacterEncoding()
    {
        return mDelegate.getCharacterEncoding();
    }

    public String getContentType()
    {
        return mDelegate.getContentType();
    }

    public void setCharacterEncoding(String contentType)
    {
        mDelegate.setCharacterEncoding( contentType );
    }

    public Locale getLocale()
    {
        return mDelegate.getLocale();
    }

    public void sendError(int error, String errorDesc)
        throws IOException
    {
        mDelegate.sendError( error, errorDesc );
    }

    public void sendError(int error)
        throws IOException
    {
        mDelegate.sendError( error );
    }

    public void sendRedirect(String location)
        throws IOException
    {
        mDelegate.sendRedirect( location );
    }

    public void setContentLength(int length)
    {
        mDelegate.setContentLength( length );
    }

    public void setContentType(String type)
    {
        mDelegate.setContentType( type );
    }

    public void setDateHeader(String name, long date)
    {
        mDelegate.setDateHeader( name, date );
    }

    public void setHeader(String name, String value)
    {
        mDelegate.setHeader( name, value );
    }

    public void setIntHeader(String name, int value)
    {
        mDelegate.setIntHeader( name, value );
    }

    public void setLocale(Locale locale)
    {
        mDelegate.setLocale( locale );
    }

    public void setStatus(int status, String string)
    {
        mDelegate.setStatus( status, string );
    }

    public void setStatus(int status)
    {
        mDelegate.setStatus( status );
    }

	@Override
	public void setContentLengthLong(long len) {
		
	}

	@Override
	public String getHeader(String name) {
		return null;
	}

	@Override
	public Collection<String> getHeaderNames() {
		return null;
	}

	@Override
	public Collection<String> getHeaders(String name) {
		return null;
	}

	@Override
	public int getStatus() {
		return 0;
	}
}
