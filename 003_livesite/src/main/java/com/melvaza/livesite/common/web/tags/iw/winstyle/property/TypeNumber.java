package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.common.text.StringUtil;

/**
 * The <code>TypeNumber</code> contructs the HTML for a property that is typed as a Number.
 * 
 */
public class TypeNumber extends BaseType {

   private static final long serialVersionUID = 1L;

   @Override
   protected void getPropertyHTML(StringBuffer html) {
        
      // create the text box
      long textSize = this.getIsGrouped() ? 12 : 15;
      
      String disabled = this.getIsDisabled() ? " disabled" : "";
      
      html.append("<input type=\"text\"");
      html.append(" size=\"").append(textSize).append("\"");
      
      html.append(" id=\"").append(this.getID()).append("\"")
          .append(" name=\"").append(this.getReqParamID()).append("\"")
          .append(" value=\"").append(StringUtil.toHTMLEntity(this.getSimpleValue()));
      html.append("\" class=\"winFont\"").append(disabled)
          .append(">");

    }

}
