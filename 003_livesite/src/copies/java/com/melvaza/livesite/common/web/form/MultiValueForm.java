/*
 * Form bean for a request field that may carry several string values. They are kept as an array,
 * which reset replaces with an empty one.
 */
package com.melvaza.livesite.common.web.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class MultiValueForm extends BaseForm
{
    private static final long serialVersionUID = 1; //$NON-NLS-1$

    private String[] mValues = new String[0];

    public void setValues( final String[] aValues )
    {
        // The given array reference is stored as is, with no copy. toString reads its length, so
        // it expects a non-null array.
        mValues = aValues;
    }

    public String[] getValues()
    {
        return mValues;
    }
    
    @Override
    public void reset(final ActionMapping aMapping,
            final HttpServletRequest aRequest)
    {
        super.reset( aMapping, aRequest );
        mValues = new String[0];
    }

    @Override
    public String toString()
    {
        final StringBuffer buff = new StringBuffer();

        buff.append( super.toString() );
        
        // Values print space-separated under the label mIDs, so the values {"a","b"} append "mIDs
        // { a b }".
        buff.append( "mIDs { " ); //$NON-NLS-1$
        for ( int cnt = 0; cnt < mValues.length; cnt++ )
        {
            buff.append( mValues[ cnt ] + " " ); //$NON-NLS-1$
        }
        
        buff.append( "}\n" ); //$NON-NLS-1$
        
        return buff.toString();
    }
}
