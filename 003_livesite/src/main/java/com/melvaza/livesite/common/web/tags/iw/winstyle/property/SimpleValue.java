package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Used to capture a generic property's unique value.
 */
public class SimpleValue extends BodyTagSupport
{
   private static final long serialVersionUID = 1L;

   /**
    * End of tag processing
    *
    * @return SKIP_BODY
    */
   public int doAfterBody()
   {
      // Unlike the sibling capture tags, the body is not trimmed, so surrounding whitespace stays
      // in the value.
      BodyContent body = getBodyContent();
      ((BaseType)getParent()).setSimpleValue(body.getString());

      return SKIP_BODY;
   }
}
