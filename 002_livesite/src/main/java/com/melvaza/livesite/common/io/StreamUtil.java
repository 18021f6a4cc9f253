package com.melvaza.livesite.common.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is an all purpose helper class for simple IO.
 */
public class StreamUtil {
    /**
     * 16k buffer for reading.
     */
    protected static final int BUFF_SIZE = 16384;
    
    /**
     * Provide easy logging of internal messages.
     */
    protected static final Log LOGGER = LogFactory.getLog(StreamUtil.class);

    /**
     * Protected INIT-CTOR.  no instance creation.
     */
    protected StreamUtil () {
    }
    
    /**
     * Transfer the contents of the input stream to the output stream.
     *
     * @param source the InputStream to read data from.
     * @param dest the OutputStream to write data to.
     * @exception IOException if the data can't be read from the source stream, or can't be written to the dest stream.
     */
    public static void pipe (InputStream source, OutputStream dest) throws IOException {
        // Neither stream is closed, because the caller owns both.
        BufferedInputStream in = new BufferedInputStream(source);
        BufferedOutputStream out = new BufferedOutputStream (dest);
        
        byte[] data = new byte[BUFF_SIZE];
        int readSize = in.read(data);
        while (readSize != -1) {
            out.write(data, 0, readSize);
            readSize = in.read(data);
        }
        // This flush is required because the buffered wrapper is never closed, so without it the
        // last partial buffer would not reach dest.
        out.flush();
    }
    
    /**
     * Obtain the contents of the stream as a string.  Assumes UTF-8 char encoding.
     *
     * @param in the input stream to read from.
     * @return contents of the stream as a String.
     * @exception IOException if the data can't be read.
     */
    public static String read (InputStream in) throws IOException {
        return read (in, "UTF-8");
    }
    
    /**
     * Obtain the contents of the stream as a string using the given char encoding.
     *
     * @param in the input stream to read from, cannot be null.
     * @param charset the char set to use to convert InputStream to a String.
     * @return contents of the stream as a String.
     * @exception IOException if the data can't be read.
     */
    public static String read (InputStream in, String charset) throws IOException {
        StringBuffer data = new StringBuffer();
        // The reader is not closed, and in stays open for the caller. An unknown charset name
        // raises UnsupportedEncodingException.
        Reader r = new InputStreamReader (in, charset);
        char[] cBuff = new char[BUFF_SIZE];
        
        int readSize=0;
        long time = System.currentTimeMillis();
        // Each read takes up to 16384 chars.
        readSize = r.read(cBuff, 0, BUFF_SIZE);
        while (readSize != -1) {
            data.append(cBuff, 0, readSize);
            readSize = r.read(cBuff, 0, BUFF_SIZE);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug ("Read time: " + (System.currentTimeMillis() - time));
        }
        return data.toString();
    }

    /**
     * Reads resource file off of CLASSPATH
     * @param filePath location of the resource
     * @return InputStream for the resource or null if the resource was not found
     */
    public static InputStream classpathResource(String filePath) {
        // Resolved through the current thread's context class loader, and a thread without one
        // makes this throw NullPointerException.
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(filePath);
    }
    
    /**
     * Closes a writer..  if the writer can't be closed it is logged and safely ignored 
     * (doesn't need to bother the caller)
     * 
     * @param writer writer to close.
     */
    public static void safeClose (Writer writer) {
        if (writer != null) {
            // Any Exception from close, not just an IOException, is logged and swallowed.
            try {
                writer.close();
            }
            catch (Exception e) {
                LOGGER.error("Error closing writer", e);
            }
        }
    }

    /**
     * Closes an Ouput Stream..  if it can't be closed it is logged and safely ignored 
     * (doesn't need to bother the caller)
     * 
     * @param stream the output stream to close
     */
    public static void safeClose (OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            }
            catch (Exception e) {
                LOGGER.error("Error closing stream", e);
            }
        }
    }
    
    /**
     * Closes an Input Stream..  if it can't be closed it is logged and safely ignored 
     * (doesn't need to bother the caller)
     * 
     * @param stream the input stream to close
     */
    public static void safeClose (InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            }
            catch (Exception e) {
                LOGGER.error("Error closing stream", e);
            }
        }
    }
    
    /**
     * Write an object to a stream.
     * @param object the object to write.
     * @param outStream the stream to write to.
     * @throws IOException if the object can't be written to the stream.
     */
    public static void writeObject(Serializable object, OutputStream outStream)
        throws IOException {
        ObjectOutputStream objectStream = null;
        try {
            objectStream = new ObjectOutputStream(outStream);
            objectStream.writeObject(object);
        }
        finally {
            // Closing the object stream flushes its buffered data and also closes outStream, so
            // the caller can't write to it afterwards.
            safeClose(objectStream);
        }
    }
    
    /**
     * Read an object from a stream.
     * @param inStream the stream to read from.
     * @return the object read from the stream.
     * @throws IOException if the object can't be read from the stream.
     */
    public static Serializable readObject(InputStream inStream)
            throws IOException {
        ObjectInputStream objectStream = null;
        Serializable obj = null;
        try {
            // The constructor reads the stream header at once, so an empty stream fails here with
            // an EOFException.
            objectStream = new ObjectInputStream(inStream);
            obj = (Serializable)objectStream.readObject();
        } catch (ClassNotFoundException e) {
            // Only the message is kept, and the ClassNotFoundException is not attached as the
            // cause.
            throw new IOException(e.getMessage());
        } finally {
            // This also closes inStream.
            safeClose(objectStream);
        }
        return obj;
    }
}
