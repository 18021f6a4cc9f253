package com.melvaza.livesite.common.web.form;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.validator.ValidatorForm;

/**
 * Base form. Includes a method property to identify which method is being processed. Override to
 * validate form data.
 */
public class BaseForm extends ValidatorForm {

    /** Identifies the version just in case. */
    private static final long serialVersionUID = 1L;

    /** Identifies the method this form represents. */
    private String mMethod = "";

    /**
     * @return Returns the Method.
     */
    public String getMethod() {
        return mMethod;
    }

    /**
     * @param aMethod
     *            The Method to set.
     */
    public void setMethod(final String aMethod) {
        // The stored value is HTML-escaped, so setting "a<b" makes getMethod return "a&lt;b". A
        // null input stays null.
        mMethod = StringEscapeUtils.escapeHtml4(aMethod);
    }

    /**
     * Resets all the bean properties to default values.
     * 
     * @param aRequest
     *            the request
     */
    public void reset(final HttpServletRequest aRequest) {
        mMethod = "";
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

    /**
     * Returns a printable String object representing this form.
     * 
     * @return the debug form.
     */
    public String toString() {
        // Lists every field by reflection, including fields declared in subclasses.
        return ReflectionToStringBuilder.toString(this);
    }
}
