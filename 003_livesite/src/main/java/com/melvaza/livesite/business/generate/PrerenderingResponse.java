/*
 * Captures a rendered page as text in memory instead of sending it. Every writer from getWriter
 * appends to one shared StringWriter, and getBuffer returns the text gathered so far. Encoding and
 * content type are reported as UTF-8 and text/html, and their setters are ignored. Anything that
 * would set headers, status, cookies, redirects, locale or buffer behaviour throws
 * UnsupportedOperationException. The header getters report nothing stored, and the status reads 0.
 */
package com.melvaza.livesite.business.generate;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class PrerenderingResponse implements HttpServletResponse {

    /**
     * The initial capacity of 4096 characters grows as needed; this writer is the only place
     * output ends up.
     */
    protected StringWriter mOut = new StringWriter(4096);

    /**
     * @see javax.servlet.ServletResponse#getBufferSize()
     */
    public int getBufferSize() {
        // Reports 0 because nothing is buffered for sending; setBufferSize throws rather than
        // changing this.
        return 0;
    }

    /**
     * @see javax.servlet.ServletResponse#getCharacterEncoding()
     */
    public String getCharacterEncoding() {
        return "UTF-8";
    }

    /**
     * @see javax.servlet.ServletResponse#setCharacterEncoding(java.lang.String)
     */
    public void setCharacterEncoding(String encoding) {
        // do nothing.
    }

    /**
     * @see javax.servlet.ServletResponse#getContentType()
     */
    public String getContentType() {
        return "text/html";
    }

    /**
     * @see javax.servlet.ServletResponse#setContentType(java.lang.String)
     */
    public void setContentType(String type) {
        // do nothing.
    }

    /**
     * @see javax.servlet.ServletResponse#getWriter()
     */
    public PrintWriter getWriter()
    throws IOException {
        // Each call wraps the same StringWriter in a new PrintWriter without autoflush. A
        // PrintWriter built on a Writer passes text straight through, so output is visible in
        // getBuffer at once. Two writers from two calls append to the same text in the order they
        // write.
        return new PrintWriter(mOut);
    }

    /**
     * @see javax.servlet.ServletResponse#flushBuffer()
     */
    public void flushBuffer() throws IOException {
        // StringWriter.flush has no effect; it is kept so callers that flush before reading do not
        // fail.
        mOut.flush();
    }

    /**
     * Returns the content written so far.
     */
    public StringBuffer getBuffer() {
        // This is the StringWriter's own buffer, not a copy, so later writes appear in it and
        // edits to it change the captured page.
        return mOut.getBuffer();
    }

    /**
     * @see javax.servlet.ServletResponse#getLocale()
     */
    public Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * @see javax.servlet.ServletResponse#isCommitted()
     */
    public boolean isCommitted() {
        // Never committed, since nothing is sent; that is also why reset and resetBuffer throw
        // rather than being allowed.
        return false;
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#addCookie(javax.servlet.http.Cookie)
     */
    public void addCookie(Cookie cookie) {
        // Cookies, headers, redirects, errors and status codes have no client to go to, so each of
        // these methods throws.
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#addDateHeader(java.lang.String, long)
     */
    public void addDateHeader(String name, long date) {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#addHeader(java.lang.String, java.lang.String)
     */
    public void addHeader(String name, String value) {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#addIntHeader(java.lang.String, int)
     */
    public void addIntHeader(String name, int value) {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#containsHeader(java.lang.String)
     */
    public boolean containsHeader(String name) {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#encodeRedirectURL(java.lang.String)
     */
    public String encodeRedirectURL(String url) {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#encodeRedirectUrl(java.lang.String)
     */
    public String encodeRedirectUrl(String url) {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#encodeURL(java.lang.String)
     */
    public String encodeURL(String url) {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#encodeUrl(java.lang.String)
     */
    public String encodeUrl(String url) {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#sendError(int)
     */
    public void sendError(int statusCode)
    throws IOException {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#sendError(int, java.lang.String)
     */
    public void sendError(int statusCode, String message)
    throws IOException {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#sendRedirect(java.lang.String)
     */
    public void sendRedirect(String location)
    throws IOException {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#setDateHeader(java.lang.String, long)
     */
    public void setDateHeader(String name, long date) {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#setHeader(java.lang.String, java.lang.String)
     */
    public void setHeader(String name, String value) {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#setIntHeader(java.lang.String, int)
     */
    public void setIntHeader(String name, int value) {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#setStatus(int)
     */
    public void setStatus(int statusCode) {
        // Even setting 200 throws, so rendering code that sets any status fails under
        // pre-rendering.
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.http.HttpServletResponse#setStatus(int, java.lang.String)
     */
    public void setStatus(int statusCode, String message) {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.ServletResponse#reset()
     */
    public void reset() {
        // Captured output cannot be discarded; text already written stays in the buffer.
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.ServletResponse#resetBuffer()
     */
    public void resetBuffer() {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.ServletResponse#setBufferSize(int)
     */
    public void setBufferSize(int size) {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.ServletResponse#setContentLength(int)
     */
    public void setContentLength(int length) {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.ServletResponse#setLocale(java.util.Locale)
     */
    public void setLocale(Locale locale) {
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * @see javax.servlet.ServletResponse#getOutputStream()
     */
    public ServletOutputStream getOutputStream()
    throws IOException {
        // Only character output is supported, so code that writes bytes through the output stream
        // fails here.
        throw new UnsupportedOperationException("Not valid when pre-rendering.");
    }

    /**
     * Ignored, whereas the int version setContentLength throws.
     */
    public void setContentLengthLong(long length) {
        // do nothing.
    }

    /**
     * No headers are ever stored, so getHeader returns null and the header collections are empty.
     */
    public String getHeader(String arg0) {
        return null;
    }

    public Collection<String> getHeaderNames() {
        return Collections.emptyList();
    }

    public Collection<String> getHeaders(String arg0) {
        return Collections.emptyList();
    }

    /**
     * Reports 0 rather than an HTTP code because setStatus never stores one.
     */
    public int getStatus() {
        return 0;
    }
}
