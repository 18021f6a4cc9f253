package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

import org.dom4j.Element;

/**
 * $SUBMIT_URL and $SUBMIT_URL[paramsToAdd]
 * 
 * If no paramsToAdd, return the base submit URL, e.g. /site/section/page
 * If there is paramsToAdd, append them after '&', e.g. /site/section/page&textEntry=foo
 * 
 * To post back to the same page, use <FORM action="$SUBMIT_URL[]"
 */
public class PageTokenVariableSubmitUrl extends PageTokenVariable
{
  private static final long serialVersionUID = 1L;

  public static final String NAME = "SUBMIT_URL";
  public static final String TOKEN = "$" + NAME;
  public static final String TOKEN_TO_SELF = "$" + NAME + "[]";

  private String mBaseSubmitUrl;
	
	/**
	 * init
	 */
	public void init(BaseRequestContext pPageRequest)
	{
    // The base URL is computed per parent component at init, so render must follow init.
    mBaseSubmitUrl = pPageRequest.getSubmitURL(mParentComponentId);
	}

	/**
	 * render
	 */
	public void render(PrintWriter out, BaseRequestContext pageRequest)
			throws Exception
	{
	  out.print(mBaseSubmitUrl); // part before &
	  // An empty parameter, as in $SUBMIT_URL[], prints only the base. Otherwise the parameter is
	  // joined with '&', e.g. /site/section/page&textEntry=foo.
	  if (mParameter.length() > 0)
	  {
	    out.print( '&' );
	    out.print(mParameter);   // params to add
	  }
        }
	
	public Element toElement()
	{
		return super.toElement();
	}

	@Override
	public Element toElement(String pElementName) {
		Element e = super.toElement(pElementName);
		e.addElement("BaseSubmitUrl").addCDATA(mBaseSubmitUrl);
		return e;
	}
	
}
