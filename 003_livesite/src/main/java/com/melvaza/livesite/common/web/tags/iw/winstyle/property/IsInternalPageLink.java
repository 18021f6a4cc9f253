package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.system.Constants;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * The IsInternalPageLink tag is used to specify whether or not the PageLink is an 
 * internal page link.
 */
public class IsInternalPageLink extends BodyTagSupport
{
private static final long serialVersionUID = 1L;
   
   /**
    * End of tag processing
    *
    * @return SKIP_BODY
    */
   public int doAfterBody()
   {
      // Only a trimmed body equal to Constants.TRUE marks the link internal. The direct parent
      // must be a TypePageLink.
      BodyContent body = getBodyContent();
      ((TypePageLink)getParent()).setIsInternal(body.getString().trim().equals(Constants.TRUE));

      return SKIP_BODY;
   }


}
