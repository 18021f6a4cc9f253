/*
 * Mutable holder for a component's transform result: its output text, its model document, and an
 * error flag with a stack trace.
 */
package com.melvaza.livesite.runtime.model.component;

import org.dom4j.Document;

public class ComponentTransformData
{
  private Document mModel = null;
  /**
   * Starts as an empty string, while the stack trace starts null and the error flag false; the
   * setters accept any value without checks.
   */
  private String mData = "";
  private String mStackTrace;
  private boolean mIsError = false;

  public ComponentTransformData()
  {

  }

  public ComponentTransformData(String data)
  {
    mData = data;
  }

  public String getData()
  {
    return mData;
  }

  public void setData(String data)
  {
    mData = data;
  }

  public Document getModel()
  {
    return mModel;
  }

  public void setModel(Document model)
  {
    mModel = model;
  }

  public boolean isError()
  {
    return mIsError;
  }

  public void setIsError(boolean isError)
  {
    mIsError = isError;
  }

  public String getStackTrace()
  {
    return mStackTrace;
  }

  public void setStackTrace(String stackTrace)
  {
    mStackTrace = stackTrace;
  }


}
