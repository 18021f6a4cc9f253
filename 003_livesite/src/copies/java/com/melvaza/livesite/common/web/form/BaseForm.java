package com.melvaza.livesite.common.web.form;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.validator.ValidatorForm;

/**
 * The base class for all FormBeans in the system.
 */
public class BaseForm extends ValidatorForm
{
    private static final long serialVersionUID = 1; //$NON-NLS-1$

    private String mMethod = ""; //$NON-NLS-1$

    /*-- method -- */
    public String getMethod()
    {
        return mMethod;
    }

    public void setMethod( final String aMethod )
    {
        // The value is stored HTML-escaped, so getMethod returns "a&lt;b" for input "a<b". Null
        // input stays null.
        mMethod = StringEscapeUtils.escapeHtml( aMethod );
    }
    
    @Override
    public void reset( final ActionMapping aMapping,
            final HttpServletRequest aRequest )
    {
        // Does not call super.reset.
        mMethod = ""; //$NON-NLS-1$
    }

    @Override
    public ActionErrors validate( final ActionMapping aMapping,
            final HttpServletRequest aRequest )
    {
        // Returning null means Struts reports no errors automatically; callers run the validator
        // rules through doValidate.
        return null;
    }
    
    /**
     * Executes parents validate method and converts the ActionErrors into an 
     * ActionMessages object. If no errors are found, then an empty
     * ActionMessages object is returned.
     * 
     * @param aMapping
     * @param aRequest
     * @return ActionMessages
     */
    public ActionMessages doValidate( final ActionMapping aMapping,
            final HttpServletRequest aRequest )
    {
        // Applies the Commons Validator rules configured for this form.
        final ActionErrors errors = super.validate( aMapping, aRequest );
        final ActionMessages messages = new ActionMessages();
        if( null == errors || errors.isEmpty() )
        {
            // An empty result, never null, means the input passed.
            return messages;
        }
        
        final Iterator properties = errors.properties(); 
        while( properties.hasNext() )
        {
            final String propertyName = (String) properties.next();
            
            final Iterator errs = errors.get( propertyName );
            while ( errs.hasNext() )
            {
                final ActionMessage err = (ActionMessage) errs.next();
                messages.add( propertyName, new ActionMessage( err.getKey(), err.getValues() ) );
            }
        }

        return messages;
    }

    @Override
    public String toString()
    {
        // Lists every field by reflection, including subclass fields.
        return ReflectionToStringBuilder.toString( this );
    }
}
