package com.melvaza.livesite.common.web.tags.javascript;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A LiveSite Web Application Framework tag for including a javascript
 * file into an enclosing combine tag.
 */
public class Include extends TagSupport
{
  // Our unique version ID.
  private static final long serialVersionUID = 1L;

  protected final Log mLogger = LogFactory.getLog(getClass());
  private String mSrc;
  
  public String getSrc(){return mSrc;}
  public void setSrc(String url) { mSrc = url; }
  
  /**
   * Outside a combine tag the script is written as its own script tag. Inside one, the source is
   * added to the combine's group only once, keeping first-seen order.
   */
  public int doStartTag()
  {
    JavascriptCombine combineTag
      = (JavascriptCombine)findAncestorWithClass(this, JavascriptCombine.class);
    if(null == combineTag)
    {
      mLogger.warn("<javascript:include> tag not nested inside " +
          "<javascript:combine> tag for source: "+mSrc);
      try
      {
        StringBuffer html = new StringBuffer();
        // This direct reference lets the script still load without a combine ancestor.
        JavascriptCombine.appendScriptTag(pageContext, html, mSrc);
        // Get a handle on the output stream.
        JspWriter out = pageContext.getOut();
        // Print the HTML.
        out.print(html.toString());        
      }
      catch (IOException ioe)
      {
        mLogger.error("Error in JavascriptCombine: " + ioe);
      }
    }
    else if(!combineTag.mPageGroup.contains(mSrc))
    {
        // keep the full context relative path represented by mSrc
        combineTag.mPageGroup.add(mSrc);
    }
    return SKIP_BODY;
  }
}
