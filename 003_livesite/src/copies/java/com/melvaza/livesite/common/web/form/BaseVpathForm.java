/*
 * Carries a single vpath string for a form. It exposes a checksum computed from that string,
 * resets it to an empty string, and appends it to the parent's string dump.
 */
package com.melvaza.livesite.common.web.form;

import com.melvaza.livesite.common.security.Checksum;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Base FormBean for single VPATH pages.
 */
public class BaseVpathForm extends BaseForm
{
    private static final long serialVersionUID = 1; //$NON-NLS-1$

    private String mVpath = ""; //$NON-NLS-1$

    /*-- vpath methods --*/
    public String getVpath()
    {
        return mVpath;
    }

    public void setVpath( final String aVpath )
    {
        mVpath = aVpath;
    }

    /**
     * The checksum is computed from the current value on each call, so it changes after setVpath
     * or reset.
     */
    public String getVpathChecksum()
    {
        return Checksum.getChecksum( mVpath );
    }

    @Override
    public void reset(ActionMapping aMapping,
            HttpServletRequest aRequest)
    {
        super.reset( aMapping, aRequest );
        
        mVpath = ""; //$NON-NLS-1$;
    }

    @Override
    public String toString()
    {
        final StringBuffer buff = new StringBuffer();
        
        buff.append( super.toString() );
        
        buff.append( "mVpath[" + mVpath + "]\n" ); //$NON-NLS-1$ //$NON-NLS-2$
        
        return buff.toString();
    }
}
