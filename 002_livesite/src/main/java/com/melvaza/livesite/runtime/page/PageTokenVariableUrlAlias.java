/*
 * Resolves the URL alias link for the token's parameter during init and prints the stored result
 * during render. setParameter strips one leading slash first, so "/about" and "about" look up the
 * same alias.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * $URL_ALIAS
 * Gets the URL alias link for the parameter.
 *  
 */
public class PageTokenVariableUrlAlias extends PageTokenVariable
{
  private static final long serialVersionUID = 1L;
  
  public static final String NAME = "URL_ALIAS";
  public static final String TOKEN = "$" + NAME;

	private String mUrlAlias; // url alias for parameter

	/**
	 * init
	 */
	public void init(BaseRequestContext pPageRequest)
	{
    // setParameter must have run before init, because the lookup uses the already trimmed
    // parameter.
    mUrlAlias =  pPageRequest.getUrlAliasLink(mParameter);
	}

	/**
	 * render
	 */
	public void render(PrintWriter out, BaseRequestContext pageRequest) throws Exception
  {
		out.print(mUrlAlias);
	}

	public Element toElement()
	{
		return super.toElement();
	}

	/**
	 * Trim a leading slash from the parameter.
	 */
	public void setParameter(String parameter)
	{
	  // Only one slash is removed: "//x" becomes "/x", and an empty string is kept as is.
	  if (parameter.length() > 0 && '/' == parameter.charAt(0))
	  {
	    mParameter = parameter.substring(1);
	  }
	  else
	  {
	    mParameter = parameter;
	  }
	}

	@Override
	public Element toElement(String pElementName) {
		Element e = super.toElement(pElementName);
		// CDATA keeps query characters such as & in the alias intact in the XML.
		e.addElement("UrlAlias").add(DocumentHelper.createCDATA(mUrlAlias));
		return e;
	}
}
