package com.melvaza.livesite.common.web.tags;

import com.melvaza.livesite.common.struts.XMLMessageResources;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract superclass for tags that must work with message resources.
 * Looks up the {@code XMLMessageResources} object stored by Struts in the
 * servlet context.
 */
public abstract class MessageResourceTag extends BodyTagSupport{
    private static final long serialVersionUID = 1L;

  /**
   * The internal {@code MessageResources} object used by this tag.
   */
  private XMLMessageResources mMessagesResources;

  /**
   * Logging class of the tag.
   */
  protected final Log mLogger = LogFactory.getLog(getClass());

	/**
	 * The container calls this before any other tag method, so the message resources are looked up
	 * once per page context and getMessage depends on it. The Struts default message-resources
	 * attribute must hold an XMLMessageResources, or the cast fails.
	 */
	@Override
	public void setPageContext(PageContext pageContext) {
		super.setPageContext(pageContext);
		
  		// Retrieve the message resources we will use.
		mMessagesResources = (XMLMessageResources) pageContext.getServletContext()
				.getAttribute("org.apache.struts.action.MESSAGE");		
	}  

  /**
   * Retrieves a message using the identifier passed in.
   *
   * @param key The localization key for the message.
   *
   * @return    The localized message.
   */
  public String getMessage(String key) {
    // The locale is the request's preferred locale, so the same key can resolve to a different
    // language on each request.
    return mMessagesResources.getMessage(pageContext.getRequest()
        .getLocale(), key);
  }  

  /**
   * Retrieves a message using the identfier and arguments passed in.
   *
   * @param key  The localization key for the message.
   * @param args The args to be passed to the message in order to
   *             replace replacement strings.
   *
   * @return     The localized message.
   */
  public String getMessage(String key, Object ... args) {
    return mMessagesResources.getMessage(pageContext.getRequest()
        .getLocale(), key, args);
  }

  /**
   * Dispatches the given relative URL to the specified ServletResponse,
   * including the output of that servlet at the current point in the
   * JSP output.
   *
   * @param relativeUrlPath Relative URL of the servlet to dispatch to
   * @param out             Where the content should be printed
   *
   * @throws JspException   if a servlet exception occurs
   */
  protected void getJspInclude(final String relativeUrlPath,
      final PrintWriter out)
      throws JspException {
    try {
      // pushBody redirects the page's out to a fresh buffer, so the included output is captured
      // instead of going straight to the response.
      final BodyContent tmpWriter = pageContext.pushBody();
      pageContext.include(relativeUrlPath);
      // Copies the captured text to the caller's writer; the buffer is then dropped by popBody.
      tmpWriter.writeOut(out);
    } catch (IOException ioe) {
      // Both failure types are logged and rethrown as JspException, so callers handle one
      // exception type.
      mLogger.error("Error getting jsp page: " + relativeUrlPath + "\n", ioe);
      throw new JspException(ioe);
    } catch (ServletException se) {
      mLogger.error("Error getting jsp page: " + relativeUrlPath + "\n", se);
      throw new JspException(se);
    } finally {
      // Runs even when include fails, restoring the previous writer; otherwise the rest of the
      // page would be written into the orphaned buffer.
      pageContext.popBody();
    }
  }

  /**
   * Dispatches the given relative URL to the specified ServletResponse,
   * including the output of that servlet at the current point in the
   * JSP output.
   *
   * @param relativeUrlPath Relative URL of the servlet to dispatch to
   *
   * @return A string representation of the page 
   *                        dispached to the given servlet
   * 
   * @throws JspException   if a servlet exception occurs
   */
  protected String getJspInclude(final String relativeUrlPath)
      throws JspException {
    try {
      final BodyContent tmpWriter = pageContext.pushBody();
      pageContext.include(relativeUrlPath);
      // The string is taken before the finally block pops the buffer.
      return tmpWriter.getString();
    } catch (IOException ioe) {
      mLogger.error("Error getting jsp page: " + relativeUrlPath + "\n", ioe);
      throw new JspException(ioe);
    } catch (ServletException se) {
      mLogger.error("Error getting jsp page: " + relativeUrlPath + "\n", se);
      throw new JspException(se);
    } finally {
      pageContext.popBody();
    }
  }
  
}
