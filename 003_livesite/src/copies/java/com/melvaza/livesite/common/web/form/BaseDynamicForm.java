package com.melvaza.livesite.common.web.form;

import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.security.Checksum;
import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.web.FileStream;
import com.melvaza.livesite.common.web.tags.iw.winstyle.property.BaseTag;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * A dynamic version of the BaseForm. It includes a Hashtable that maps keys to
 * the given form values.
 */
public abstract class BaseDynamicForm extends BaseSingleIDForm
{
    /**
     * mForm stays null until validate or setForm runs, so the getForm* helpers need one of those
     * called first.
     */
    private static final long serialVersionUID = 1; //$NON-NLS-1$
    private static final Log LOGGER = LogFactory.getLog( BaseDynamicForm.class );

    private Hashtable mForm = null;
    private String mVpath = ""; //$NON-NLS-1$
    private String mSiteVpath = ""; //$NON-NLS-1$
    private String mCWDVpath = ""; //$NON-NLS-1$

    public void setForm( final Map aMap )
    {
        // Replaces any earlier contents instead of merging into them.
        mForm = new Hashtable( aMap );
    }

    public String getVpath()
    {
        return mVpath;
    }

    public void setVpath( final String aVpath )
    {
        mVpath = aVpath;
    }

    public String getVpathChecksum()
    {
        return Checksum.getChecksum( mVpath );
    }

    public String getCWDVpath()
    {
        return mCWDVpath;
    }
    
    public String getSiteVpath()
    {
        return mSiteVpath;
    }
    
    public void setSiteVpath( final String aVpath )
    {
        mSiteVpath = aVpath;
    }

    /**
     * Retrieve the multipart message and set the local Hashtable.
     */
    @SuppressWarnings( "unchecked" )
    private void setMultipartForm( final HttpServletRequest aRequest )
    {
        // Text fields go in first, so a file field with the same name as a text field overwrites
        // it.
        mForm = new Hashtable( getMultipartRequestHandler().getTextElements() );

        final Hashtable fileHash = new Hashtable( multipartRequestHandler.getFileElements() );

        final Enumeration e = fileHash.keys();
        while( e.hasMoreElements() )
        {
            final String key = (String) e.nextElement();
            final FormFile f = (FormFile) fileHash.get( key );

            try
            {
                // File fields are stored as FileStream values, so only getFormFile should read
                // these keys.
                mForm.put( key, new FileStream( f.getFileName(), f.getInputStream() ) );
            }
            catch( IOException ex )
            {
                // A read failure stops the whole form with a BusinessException carrying code -1.
                throw new BusinessException( -1,
                        "An error occurred while processing the form file.", ex ); //$NON-NLS-1$
            }
        }
    }

    public Hashtable getForm()
    {
        return mForm;
    }

    /**
     * Retrieve the FileStream associated with aKey.
     * 
     * @param aKey
     * @return form file
     */
    protected FileStream getFormFile( final String aKey )
    {
        // Throws ClassCastException if the key holds text rather than a file.
        return (FileStream) mForm.get( aKey );
    }

    /**
     * Retrieve an array of values associated with aKey.
     * 
     * @param aKey
     * @return the values, or an empty array if there are none
     */
    protected String[] getFormValueArray( final String aKey )
    {
        // Every element must be a String; a FileStream value under this key throws
        // ClassCastException.
        String[] strArr = null;
        
        final Object value = mForm.get( aKey );
        if ( null == value )
        {
            // A missing key gives an empty array, never null.
            strArr = new String[0];
        }
        else if ( value.getClass().isArray() )
        {
            final Object values[] = (Object[])value;
            strArr = new String[ values.length ];
            
            for ( int i = 0; i < values.length; i++ )
            {
                strArr[i] = (String) values[i];
            }
        }
        else
        {
            // A single value becomes a one-element array, so callers can treat all keys alike.
            strArr = new String[1];
            strArr[ 0 ] = (String)value;
        }
        
        return strArr;
    }
    
    /**
     * Get the value arrays of all form keys matching the given pattern
     * (case insensitive).
     * 
     * @param aKeyPattern
     * @return map of matching keys to their values
     */
    @SuppressWarnings( "unchecked" ) //$NON-NLS-1$
    protected Map<String,String[]> getFormValueArrays( final String aKeyPattern )
    {
        // The pattern must match the whole key, ignoring case. For example "item.*" matches
        // "Item1".
        return this.getFormValueArrays( Pattern.compile( aKeyPattern, Pattern.CASE_INSENSITIVE ) );
    }
    
    /**
     * Get the value arrays of all form keys matching the given pattern.
     * 
     * @param aKeyPattern
     * @return map of matching keys to their values
     */
    @SuppressWarnings( "unchecked" )
    protected Map<String,String[]> getFormValueArrays( final Pattern aKeyPattern )
    {
        final Map<String,String[]> values = new HashMap<String,String[]>();
        
        // One matcher is reused through reset so the pattern is not re-applied from scratch for
        // each key.
        final Matcher m = aKeyPattern.matcher(""); //$NON-NLS-1$
 
        final Set<Map.Entry> mapEntries = mForm.entrySet();
        
        for (Map.Entry i: mapEntries )
        {
        	if ( m.reset((String)i.getKey()).matches() )
        	{
                values.put((String)i.getKey(), this.getFormValueArray( (String)i.getKey() ) );
        	}
        }
     
        return values;
    }

    /**
     * Get the singular form value
     * 
     * @param aKey
     * @return the first value, or an empty string if there is none
     */
    protected String getFirstFormValue( final String aKey )
    {
        final String[] arr = getFormValueArray( aKey );
        // Gives "" when the key is absent or has no values.
        return ( 0 != arr.length ? arr[0] : "" ); //$NON-NLS-1$ 
    }
    
    @SuppressWarnings( "unchecked" ) //$NON-NLS-1$
    @Override
    public ActionErrors validate(final ActionMapping aMapping,
            final HttpServletRequest aRequest)
    {
        // Multipart requests take their fields from the upload handler, all others from the
        // parameter map.
        if ( FileUpload.isMultipartContent( aRequest ) )
        {
            setMultipartForm( aRequest );
        }
        else
        {
            setForm( aRequest.getParameterMap() );            
        }
        
        try
        {
            // A failure here is only logged, so the form keeps whatever keys were renamed before
            // the failure.
            convertMapIds( mForm );
        }
        catch( Exception e )
        {
            LOGGER.error( "convertMapIds: error ", e ); //$NON-NLS-1$
        }
        
        // Only overwritten when present. reset leaves mCWDVpath unchanged, so it keeps its last
        // value otherwise.
        if( null != aRequest.getParameter( "cwd.vpath" ) ) //$NON-NLS-1$
        {
            mCWDVpath = aRequest.getParameter( "cwd.vpath" ); //$NON-NLS-1$
        }
        
        // Returning null means Struts reports no validation errors from this step.
        return null;
    }

    /**
     * Converts user parameters keys to the appropriate PROPERTY_ID format.
     * 
     * @param map -
     *            Map to be converted
     */
    @SuppressWarnings( "unchecked" )
    protected Map convertMapIds( final Map<String,String[]> map ) throws Exception
    {
        // Iterates over a copy of the keys because the loop removes and adds map entries.
        final Set keys = new HashSet( map.keySet() );

        final Iterator<String> entries = keys.iterator();

        while( entries.hasNext() )
        {
            String key = entries.next();

            if( LOGGER.isDebugEnabled() )
            {
                LOGGER.debug( "convertMapIds: processing key " + key ); //$NON-NLS-1$
            }

            final Matcher matchPropertyID = BaseTag.PROPERTY_ID_REGEX.matcher( key );
            // Keys already in PROPERTY_ID form are logged and left as they are.
            if( matchPropertyID.matches() )
            {
                LOGGER.error( "convertMapIds: PROPERTY_ID pattern exist on request parameter " + key ); //$NON-NLS-1$
                continue;
            }

            final Matcher matchReqParamId = BaseTag.REQUEST_PARAM_REGEX.matcher( key );
            if( matchReqParamId.matches() )
            {
                // The value moves to the rewritten key. With groups "a", "b" and "c" the new key
                // is "a$PROPERTY_ID[b]c". An existing entry under that key is overwritten.
                final Object value = ( (Map) map ).remove( key );
                // Must use the proper PROPERTY_ID syntax here. Also make sure to append the variable and type ids.
                key = matchReqParamId.group( 1 ) + "$PROPERTY_ID[" //$NON-NLS-1$
                        + matchReqParamId.group( 2 ) + "]" //$NON-NLS-1$
                        + matchReqParamId.group( 3 );

                if( LOGGER.isDebugEnabled() )
                {
                    LOGGER.debug( "convertMapIds: converted key to " + key ); //$NON-NLS-1$
                }

                ( (Map) map ).put( key, value );
            }
        }

        // The same map instance is returned, changed in place.
        return map;
    }
    
    @Override
    public void reset( final ActionMapping aMapping,
            final HttpServletRequest aRequest )
    {
        super.reset( aMapping, aRequest );
        
        // mCWDVpath is not cleared here.
        mForm = null;
        mVpath = ""; //$NON-NLS-1$;
        mSiteVpath = ""; //$NON-NLS-1$;
    }

    /* (non-Javadoc)
     * @see com.melvaza.livesite.common.web.form.BaseSingleIDForm#toString()
     */
    @Override
    public String toString()
    {
        final StringBuffer buff = new StringBuffer();
        
        buff.append( super.toString() );
        
        buff.append( "mSiteVpath [" + mSiteVpath + "]\n" ); //$NON-NLS-1$ //$NON-NLS-2$
        buff.append( "mVpath [" + mVpath + "]\n" ); //$NON-NLS-1$ //$NON-NLS-2$
        // Prints "null" when no form has been loaded.
        buff.append( mForm );
        
        return buff.toString();
    }
}
