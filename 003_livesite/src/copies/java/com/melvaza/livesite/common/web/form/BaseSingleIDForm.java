/*
 * Adds a single string ID to the base form, with a reset that sets it back and a toString that
 * appends it after the parent's dump.
 */
package com.melvaza.livesite.common.web.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Base FormBean for single ID pages.
 */
public class BaseSingleIDForm extends BaseForm
{
    private static final long serialVersionUID = 1; //$NON-NLS-1$

    /**
     * A new instance reports "-1" until the first reset, after which the ID is "0", so code that
     * checks for an unset ID must handle both values.
     */
    private String mID = "-1"; //$NON-NLS-1$

    /*-- id methods --*/
    public String getID()
    {
        return mID;
    }

    public void setID( final String aID )
    {
        mID = aID;
    }
    
    @Override
    public void reset( final ActionMapping aMapping,
            final HttpServletRequest aRequest )
    {
        super.reset( aMapping, aRequest );
        
        mID = "0"; //$NON-NLS-1$;
    }

    @Override
    public String toString()
    {
        final StringBuffer buff = new StringBuffer();
        
        buff.append( super.toString() );
        
        buff.append( "mID[" + mID + "]\n" ); //$NON-NLS-1$ //$NON-NLS-2$
        
        return buff.toString();
    }
}
