/*
 * Login form bean holding a user name, a password and an attempt counter. It extends ValidatorForm
 * directly, so it does not get BaseForm's method escaping or doValidate.
 */
package com.melvaza.livesite.common.web.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.validator.ValidatorForm;

public class LoginForm extends ValidatorForm 
{
    private static final long serialVersionUID = 1; //$NON-NLS-1$

    private String mUserName = ""; //$NON-NLS-1$
    private String mPassword = ""; //$NON-NLS-1$
    private int mAttempts = 0; 

    public void setUserName( final String aValue )
    {
        mUserName = aValue;
    }

    public String getUserName()
    {
        return mUserName;
    }
    
    public void setPassword( final String aPassword )
    {
        mPassword = aPassword;
    }
    
    public String getPassword()
    {
        return mPassword;
    }
    
    public void setAttempts( final int aValue )
    {
        mAttempts = aValue;
    }
    
    public int getAttempts()
    {
        return mAttempts;
    }
    
    @Override
    public void reset(
            final ActionMapping aMapping, 
            final HttpServletRequest aReq )
    {
        // All three fields are cleared here, including the attempt count, so none of them carries
        // over into the next population of this bean.
        super.reset( aMapping, aReq );
        
        mUserName = ""; //$NON-NLS-1$
        mPassword = ""; //$NON-NLS-1$
        mAttempts = 0;
    }
    
    @Override
    public String toString()
    {
        final StringBuffer buff = new StringBuffer();
        
        buff.append(this.getClass().getName()+"\n"); //$NON-NLS-1$
        buff.append("mUserName [" + mUserName + "]\n"); //$NON-NLS-1$ //$NON-NLS-2$
        // The password is always written as a fixed mask, whatever its value, so logging this form
        // keeps it out of the output.
        buff.append("mPassword [****]\n"); //$NON-NLS-1$
        buff.append("mAttempts [" + mAttempts + "]\n"); //$NON-NLS-1$ //$NON-NLS-2$
        
        return buff.toString();
    }
}
