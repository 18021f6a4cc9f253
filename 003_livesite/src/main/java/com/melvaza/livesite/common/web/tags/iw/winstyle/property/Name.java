package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Used to capture a model object's name
 *
 */
public class Name extends BodyTagSupport
{
   private static final long serialVersionUID = 1L;
   
   /**
    * End of tag processing
    *
    * @return SKIP_BODY
    */
   public int doAfterBody()
   {
      // The trimmed body becomes the parent's name; the enclosing tag must be a BaseTag for the
      // cast.
      BodyContent body = getBodyContent();
      ((BaseTag)getParent()).setName(body.getString().trim());
      
      return SKIP_BODY;      
   }

}
