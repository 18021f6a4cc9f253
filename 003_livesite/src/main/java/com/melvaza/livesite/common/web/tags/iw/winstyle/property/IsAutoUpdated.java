package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.system.Constants;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * The IsAutoUpdated tag is used to specify whether or not the Type has the auto-updating
 * feature.  An example of a property that can be auto-updated: Components Group
 * Property
 */
 public class IsAutoUpdated extends BodyTagSupport
{
   private static final long serialVersionUID = 1L;

   /**
    * End of tag processing.
    *
    * @return SKIP_BODY
    */
   public int doAfterBody()
   {
      // Only a trimmed body equal to Constants.TRUE sets true; empty or other text sets false. The
      // parent must be a BaseType.
      BodyContent body = getBodyContent();
      ((BaseType)getParent()).setIsAutoUpdated(body.getString().trim().equals(Constants.TRUE));

      return SKIP_BODY;
   }
}
