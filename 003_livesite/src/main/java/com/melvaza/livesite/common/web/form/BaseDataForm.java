/*
 * Base data form holding a numeric ID, a method string and five SQL hooks, each returning an empty
 * string here for subclasses to override. getFormName is the one abstract member. quote builds SQL
 * string literals. validate returns null, so the automatic Struts check finds no errors, while
 * doValidate runs the Validator rules and copies any errors into an ActionMessages. toString dumps
 * the fields and every SQL hook.
 */
package com.melvaza.livesite.common.web.form;

import com.melvaza.livesite.common.text.StringUtil;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.validator.ValidatorForm;

/**
 * The base class (data form version) for all FormBeans in the system.
 */
public abstract class BaseDataForm extends ValidatorForm
{
    private static final long serialVersionUID = 1; //$NON-NLS-1$

    /**
     * The ID defaults to -1 and is a long here, not a string as in the other ID forms.
     */
    private long mID = -1;
    private String mMethod = ""; //$NON-NLS-1$

    /*-- form name --*/
    public abstract String getFormName();

    /*-- id methods --*/
    public long getID()
    {
        return mID;
    }

    public void setID( final long aID )
    {
        mID = aID;
    }

    /*-- method -- */
    public String getMethod()
    {
        return mMethod;
    }

    public void setMethod( final String aMethod )
    {
        // Unlike BaseForm, this class stores the method as given, with no HTML escaping.
        mMethod = aMethod;
    }

    /*-- sql statements --*/
    public String getDeleteSQL()
    {
        return ""; //$NON-NLS-1$
    }

    public String getInsertSQL()
    {
        return ""; //$NON-NLS-1$
    }

    public String getSelectSQL()
    {
        return ""; //$NON-NLS-1$
    }

    public String getSelectListSQL()
    {
        return ""; //$NON-NLS-1$
    }

    public String getUpdateSQL()
    {
        return ""; //$NON-NLS-1$
    }

    /*-- utility --*/
    public String quote( final String aString )
    {
        // Null and empty input both yield the empty literal ''.
        if( null == aString || 0 >= aString.length() )
        {
            return "''"; //$NON-NLS-1$
        }
       
        // The text is wrapped in single quotes and each embedded quote is doubled, so it's becomes
        // 'it''s'.
        return "'" + StringUtil.replaceAll(aString, "'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    @Override
    public ActionErrors validate( final ActionMapping aMapping,
            final HttpServletRequest aRequest )
    {
        // Returning null tells Struts there are no errors, so this form never blocks an action on
        // its own. Rule-based checks run only through doValidate.
        return null;
    }

    /**
     * Executes parents validate method and converts the ActionErrors into an 
     * ActionMessages object. If no errors are found, then an empty
     * ActionMessages object is returned.
     * 
     * @param mapping
     * @param req
     * @return ActionMessages
     */
    public ActionMessages doValidate( final ActionMapping mapping,
            final HttpServletRequest req )
    {
        // super.validate calls ValidatorForm's implementation, not the null-returning override
        // above, so the configured Validator rules actually run.
        final ActionErrors errors = super.validate( mapping, req );
        final ActionMessages messages = new ActionMessages();
        if( null == errors || errors.isEmpty() )
        {
            return messages;
        }
        
        // Each error is rebuilt as a new ActionMessage with the same key and values and filed
        // under its original property name, so the grouping by property carries over.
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
        final StringBuffer buff = new StringBuffer();

        buff.append( "[" + this.getClass().getName() + "]\n" );
        buff.append( "mMethod[" + mMethod + "]\n" );
        buff.append( "mID[" + mID + "]\n" );
        // These calls use virtual dispatch, so any SQL that a subclass overrides appears in the
        // dump.
        buff.append( "insertSQL[" + getInsertSQL() + "]\n" );
        buff.append( "deleteSQL[" + getDeleteSQL() + "]\n" );
        buff.append( "selectSQL[" + getSelectSQL() + "]\n" );
        buff.append( "selectListSQL[" + getSelectListSQL() + "]\n" );
        buff.append( "updateSQL[" + getUpdateSQL() + "]\n" );

        return buff.toString() ;
    }
}
