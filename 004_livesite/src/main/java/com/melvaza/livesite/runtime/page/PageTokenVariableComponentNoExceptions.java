package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

/**
 * This class subclasses the <code>PageTokenVariableComponent</code> and returns
 * an empty custom exception message, so no exception text is rendered.
 */
public class PageTokenVariableComponentNoExceptions extends PageTokenVariableComponent
{
  
  private static final long serialVersionUID = 1L;


public PageTokenVariableComponentNoExceptions()
  {
      super();
  }

  /**
   * Always returns the empty string, whatever the message, so a failing component renders no
   * exception text.
   */
  public String getCustomExceptionMessage(BaseRequestContext reqCtx, String msg)
  {
      return "";
  }
  
}
