/*
 * Struts form that adds one query-string value to the vpath handling inherited from BaseVpathForm;
 * reset clears it back to empty after the inherited reset, and toString appends it to the
 * inherited dump.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseVpathForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class QueryStringForm extends BaseVpathForm
{
   private static final long serialVersionUID = 1L;
   private String mQueryString = "";
   
   public QueryStringForm()
   {
      super();
   }

   public String getQueryString()
   {
      return mQueryString;
   }
   
   public void setQueryString(String queryString)
   {
      mQueryString = queryString;
   }

   @Override
   public void reset(ActionMapping mapping, HttpServletRequest request) 
   {
      super.reset(mapping, request);
   
      // Empty string, not null, matching the field initializer.
      mQueryString = "";
   }
 
   @Override
   public String toString()
   {
      StringBuffer buff = new StringBuffer();

      buff.append(super.toString());
      buff.append("mQueryString [" + mQueryString + "]\n");
    
      return buff.toString();
   }
}
