package com.melvaza.livesite.common.web.form;

import com.melvaza.livesite.common.security.Checksum;

import javax.servlet.http.HttpServletRequest;

/**
 * Base form with vpath and checksum property
 * Override to validate form data.
 */
public class BaseVpathForm extends BaseForm {

    /** Identifies the version just in case. */
    private static final long serialVersionUID = 1L;

    /** Identifies the vpath being processed. */
    private String mVpath = "";

    /**
     * @return the vpath
     */
    public String getVpath() {
        return mVpath;
    }
    /**
     * @param aVpath the vpath to set
     */
    public void setVpath( final String aVpath ) {
        mVpath = aVpath;
    }
    /**
     * @return the checksum of the vpath
     */
    public String getVpathChecksum() {
        // Computed from the current vpath on every call, so it follows each setVpath.
        return Checksum.getChecksum(mVpath);
    }

    /**
     * Resets all the bean properties to default values.
     * 
     * @param aRequest the request
     */
    public void reset(final HttpServletRequest aRequest) {
        super.reset(aRequest);
        // Together with the BaseForm reset this returns both vpath and method to "".
        mVpath = "";
    }

    /**
     * Returns a printable String object representing this form.
     * 
     * @return the debug form.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        // The reflection dump from BaseForm already includes mVpath. It is repeated here on its
        // own line.
        buff.append("mVpath[" + mVpath + "]\n");
        return buff.toString();
    }
}
