package com.melvaza.livesite.runtime.model.component;

import com.melvaza.livesite.runtime.page.PageTokenContainer;

import org.dom4j.Document;

/**
 * Component rendering data contains the data that will be used to render a
 * component: the page tokens and the model data.
 * 
 */
public class ComponentRenderingData
{
  public static final String ELEMENT = "renderingData";
  protected PageTokenContainer mPageTokens = null;
  protected Document mModel = null;

  public PageTokenContainer getPageTokens()
  {
    return mPageTokens;
  }

  public void setPageTokens(PageTokenContainer tokens)
  {
    mPageTokens = tokens;
  }

  public Document getModel()
  {
    return mModel;
  }

  public void setModel(Document model)
  {
    mModel = model;
  }

  @Override
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    // A null model or null token container prints as "null". The model is shown as its root
    // element's XML, without an XML declaration.
    buf.append("===crd:Model[\n"
        + ((null != mModel) ? mModel.getRootElement().asXML() : "null")
        + "\n]crd:Model===\n");
    buf.append("===crd:PageTokens[\n" + ((null != mPageTokens)
        ? mPageTokens
        : "null")
        + "]\ncrd:PageTokens===\n");
    return buf.toString();
  }

}
