/*
 * Form bean pairing a string ID with a boolean status flag. Both are appended to the parent's
 * string dump.
 */
package com.melvaza.livesite.common.web.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class StatusForm extends BaseForm
{
    private static final long serialVersionUID = 1; //$NON-NLS-1$

    /**
     * Starts as an empty string, and reset returns it to empty.
     */
    private String mID = "";
    private boolean mStatus = false;

    /*-- id methods --*/
    public String getID()
    {
        return mID;
    }

    public void setID( final String aID )
    {
        mID = aID;
    }

    /*-- status methods --*/
    public boolean getStatus()
    {
        return mStatus;
    }

    public void setStatus( final boolean aStatus )
    {
        mStatus = aStatus;
    }
    
    @Override
    public void reset( final ActionMapping aMapping,
            final HttpServletRequest aRequest)
    {
        super.reset( aMapping, aRequest );        
        // Only the ID is cleared here. mStatus keeps whatever value it last held, and a new
        // instance starts at false.
        mID = ""; //$NON-NLS-1$ 
    }

    @Override
    public String toString()
    {
        final StringBuffer buff = new StringBuffer();
        
        buff.append( super.toString() );
        
        buff.append( "mID[" + mID + "]\n" ); //$NON-NLS-1$ //$NON-NLS-2$
        buff.append( "mStatus[" + mStatus + "]\n" ); //$NON-NLS-1$ //$NON-NLS-2$
        
        return buff.toString();
    }
}
