/*
 * Expands the page-link token into a link that the request context builds from the token's
 * parameter. Whether a "?" is appended depends on a flag that is shared by all instances and read
 * once from a Spring bean.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import java.io.PrintWriter;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * $PAGE_LINK
 * 
 */
public class PageTokenVariablePageLink extends PageTokenVariable
{
  private static final long serialVersionUID = 1L;
  
  public static final String QUESTIONMARK_SPRING_BEAN_ID = "PageLinkToken.Add.QuestionMark";
  public static final String NAME = "PAGE_LINK";
  public static final String TOKEN = "$" + NAME;
  
  /**
   * Static and lazily filled by the first constructor call; the bean must hold a Boolean, because
   * init unboxes it.
   */
  protected static Boolean mAddQuestionMark = null;
	
  private String mPageLink;

  public PageTokenVariablePageLink()
  {
    if (mAddQuestionMark == null)
    {
      mAddQuestionMark = (Boolean)WebApplicationContextUtils.getBean (QUESTIONMARK_SPRING_BEAN_ID);
    }
  }
  
	public void init(BaseRequestContext pPageRequest)
	{
	  // A null parameter is passed as "".
	  mPageLink = pPageRequest.getPageLink((null == mParameter ? "" : mParameter));
	  if (mAddQuestionMark)
	  {
	    // For example, "/site/page" becomes "/site/page?".
	    mPageLink = mPageLink + "?";
	  }
	}

	public void render(PrintWriter out, BaseRequestContext pageRequest)
			throws Exception
	{
		out.print(mPageLink);
	}
	
	public Element toElement()
	{
		return super.toElement();
	}

	@Override
	public Element toElement(String pElementName) {
		Element e = super.toElement(pElementName);
		// CDATA keeps characters such as & in the link intact in the XML.
		e.addElement("PageLink").add(DocumentHelper.createCDATA(mPageLink));
		return e;
	}
	
}
