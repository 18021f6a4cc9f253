package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.system.Constants;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

// The HasDependentProperties tag is used to specify whether or not properties
// in this group have any cross-property (fill in / calculated values) dependencies.
public class HasDependentProperties extends BodyTagSupport
{
   private static final long serialVersionUID = 1L;
   
   // End of tag processing
   public int doAfterBody()
   {
      // The trimmed body must equal Constants.TRUE; any other text, including empty, sets false.
      // The parent tag must be a BaseType.
      BodyContent body = getBodyContent();

      ((BaseType)getParent()).setHasDependentProperties(body.getString().trim().equals(Constants.TRUE));

      return SKIP_BODY;
   }
}
