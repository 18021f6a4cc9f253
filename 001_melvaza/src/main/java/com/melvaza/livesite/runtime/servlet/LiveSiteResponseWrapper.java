package com.melvaza.livesite.runtime.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import com.melvaza.livesite.common.web.jsp.BufferedServletOutputStream;

public class LiveSiteResponseWrapper extends HttpServletResponseWrapper{

    /**
     * true if LiveSiteResponseWrapper content should be flushed back to the outputstream
     */
    private Boolean isFlushable = true;

    public LiveSiteResponseWrapper(HttpServletResponse response, Boolean isFlushable){
        super(response);
        this.isFlushable = isFlushable;
    }

    /**
     * 'stringWriter' hold the content that we want to flush on the outputstream
     */
    private StringWriter stringWriter = new StringWriter();

    private PrintWriter printWriter = null;

    /**
     * Override getter of HttpServletResponseWrapper
     * Return always the given printWriter
     * @return
     */
    @Override
    public PrintWriter getWriter() throws IOException{
        // Created once and reused, so all writes collect in stringWriter. Nothing reaches the
        // wrapped response until flushBuffer runs.
        if (printWriter == null){
            printWriter = new PrintWriter(stringWriter);
        }
        return printWriter;
    }

    /**
     * The stream of a wrapper that is not flushed: what is written to it stays here too
     */
    private BufferedServletOutputStream outputStream = null;

    @Override
    public ServletOutputStream getOutputStream() throws IOException{
        if (this.isFlushable){
            return super.getOutputStream();
        }
        if (outputStream == null){
            outputStream = new BufferedServletOutputStream();
        }
        return outputStream;
    }

    @Override
    public void setContentLength(int len){
        // A wrapper that is not flushed writes nothing to the response, so it sets no length on it
        if (this.isFlushable){
            super.setContentLength(len);
        }
    }

    /**
     * Transform the printWriter into String
     *
     * @return
     */
    @Override
    public String toString(){
        // Returns everything written through getWriter so far.
        return stringWriter.toString();
    }

    /**
     * Store the Content of the StringWritter in the outputstream
     *
     * @throws IOException
     */
    @Override
    public void flushBuffer() throws IOException{
        if (!this.isFlushable){
            // We dont want to flush on the output stream
            return;
        }
        // Content is written only while the response is uncommitted. A later call, after the flush
        // has committed it, only flushes, so content is not sent twice. Bytes are always UTF-8.
        if (!isCommitted()){
            // Write the buffered content as UTF-8
            getOutputStream().write(toString().getBytes("UTF-8"));
        }
        getOutputStream().flush();
    }
}
