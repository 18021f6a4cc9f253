/*
 * Writes the toString of the page-scope value stored under the token's parameter. A missing value
 * writes nothing and is logged only at debug level.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

public class PageTokenVariablePageScope extends PageTokenVariable
{
  private static final long serialVersionUID = 1L;
  
  public static final String NAME = "PAGE_SCOPE";
  public static final String TOKEN = "$" + NAME;

  public void render(PrintWriter out, BaseRequestContext pageRequest) throws Exception
  {
    // The parameter is used as the lookup key as is; it is not trimmed or parsed.
    final Object o = pageRequest.getPageScopeData().get(mParameter);
    if (null != o)
    {
      out.print(o.toString());
    }
    else if (this.mLogger.isDebugEnabled())
    {
      this.mLogger.debug("PageScopeData: " + mTokenName + " unable to find parameter: " + mParameter);
    }
  }
}
