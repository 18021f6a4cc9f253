package com.melvaza.livesite.common.web.form;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * File upload form.
 */
public class BaseUploadForm extends BaseForm {
    /** Identifies the version just in case... */
    private static final long serialVersionUID = 1L;

    /** The file being uploaded. */
    private File mFile = null;

    /**
     * @return Returns the File.
     */
    public File getFile() {
        return mFile;
    }

    /**
     * @param aFile
     *            The File to set.
     */
    public void setFile(final File aFile) {
        mFile = aFile;
    }

    /**
     * Returns the text from the uploaded file.
     * 
     * @return text.
     */
    public String getFileText() {
        final StringBuffer buffer = new StringBuffer();
        String line;
        BufferedReader data = null;
        try {
            // FileReader decodes with the platform default charset. A read error is printed, and
            // whatever was read so far is returned.
            data = new BufferedReader(new FileReader(mFile));
            while ((line = data.readLine()) != null) {
                // Every line is re-terminated with "\n": CR LF endings come back as "\n", and a
                // last line without a terminator gains one.
                buffer.append(line + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (data != null) {
                try {
                    data.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Returns the bytes from the uploaded file.
     * 
     * @return bytes.
     * @throws IOException
     *             if an issue occurs reading the file.
     */
    public byte[] getFileData() throws IOException {
        final FileInputStream is = new FileInputStream(mFile);
        // The array length is the file length at this moment, cast to int.
        final byte[] b = new byte[(int) mFile.length()];
        try {
            int off = 0;
            int n;
            while (off < b.length && (n = is.read(b, off, b.length - off)) != -1) {
                off += n;
            }
        } finally {
            is.close();
        }
        return b;
    }

    /**
     * Resets all the bean properties to default values.
     * 
     * @param aRequest the request
     */
    public void reset(final HttpServletRequest aRequest) {
        super.reset(aRequest);
        mFile = null;
    }

    /**
     * Returns a printable String object representing this form.
     * 
     * @return the debug form.
     */
    public String toString() {
        final StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("mFile [" + (mFile == null ? null : mFile.getName()) + "]\n");
        return buff.toString();
    }
}
