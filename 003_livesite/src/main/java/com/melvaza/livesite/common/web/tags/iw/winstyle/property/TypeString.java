package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.common.text.StringUtil;

/**
 * The <code>TypeString</code> contructs the HTML for a property that is typed as a String.
 */
public class TypeString extends BaseType {

   private static final long serialVersionUID = 1L;

   @Override
   protected void getPropertyHTML(StringBuffer html) {
      
      String disabled = this.getIsDisabled() ? " disabled" : "";
      
      html.append("<input type=\"text\"")
          .append(" name=\"").append(this.getReqParamID()).append("\"")
          .append(" id=\"").append(this.getID()).append("\" value=\"")
          .append(StringUtil.toHTMLEntity(this.getSimpleValue()));
      // make it look pretty:
      html.append("\" class=\"maxwidth winFont\"").append(disabled)
          .append(">");
   }

}
