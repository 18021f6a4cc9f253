/*
 * Holds one uploaded file and offers its contents as text or as bytes. Both readers open a new
 * stream from the held file, so setFile must come first, and reset drops the reference.
 */
package com.melvaza.livesite.common.web.form;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Base FormBean for UPLOAD pages.
 */
public class BaseUploadForm extends BaseForm
{
    private static final long serialVersionUID = 1; //$NON-NLS-1$
    
    private FormFile mFile = null;
    
    /*-- file methods --*/
    public FormFile getFile() { return mFile; }
    
    public void setFile( final FormFile aFile ){ mFile = aFile; }
    
    public String getFileText()
    {
        final StringBuffer buffer = new StringBuffer();
        
        // Lines are decoded with the platform default charset and each is ended with a newline, so
        // "a\r\nb" becomes "a\nb\n". On any error the stack trace is printed and the text read so
        // far is returned.
        try( final BufferedReader data = new BufferedReader(new InputStreamReader(mFile.getInputStream())) )
        {
            String line;
            while( ( line = data.readLine() ) != null )
            {
                buffer.append( line + "\n" ); //$NON-NLS-1$
            }
            
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        
        return buffer.toString();
    }

	public byte[] getFileData() throws IOException 
	{
		final InputStream is = mFile.getInputStream();

		// The buffer length comes from getFileSize. If the stream ends early, the loop stops on -1
		// and the rest of the array stays zero.
		final byte[] b = new byte[ mFile.getFileSize() ];

		// a single read may return fewer bytes than requested
		try
		{
			int offset = 0;
			while( offset < b.length )
			{
				// A single read may fill only part of the buffer, so the offset advances by each
				// count until the array is full. For a 10-byte file read as 6 and then 4 bytes,
				// the loop runs twice.
				final int count = is.read( b, offset, b.length - offset );
				if( count < 0 )
				{
					break;
				}
				offset += count;
			}
		}
		finally
		{
			// The stream is closed in finally, so it is released even when a read throws.
			is.close();
		}

		return b;
	}

    @Override
    public void reset( final ActionMapping aMapping,
            final HttpServletRequest aRequest )
    {
        super.reset( aMapping, aRequest );
        
        mFile = null;
    }
    
    @Override
    public String toString()
    {
        final StringBuffer buff = new StringBuffer();
        
        buff.append( super.toString() );
        
        buff.append( "mFile [" + ( null == mFile ? null : mFile.getFileName() ) + "]\n" ); //$NON-NLS-1$ //$NON-NLS-2$
        
        return buff.toString();
    }
}
