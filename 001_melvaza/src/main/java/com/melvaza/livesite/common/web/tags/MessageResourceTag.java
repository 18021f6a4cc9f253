package com.melvaza.livesite.common.web.tags;

import com.melvaza.livesite.common.spring.XMLMessageResources;
import com.melvaza.livesite.iw.servlet.ApplicationContextProvider;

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
 * This is used to expose a MessageReource to an JSP page.
 */
public abstract class MessageResourceTag extends BodyTagSupport
{
  /**
   * the serial version id.
   */
  private static final long serialVersionUID = 1;

  /**
   * the application's message resources.
   */
  private XMLMessageResources mMessagesResources;

  /**
   * An instance of the Jakarta Commons Logging facility, for use
   * in reporting unusual situations that occur during processing.
   */
  protected final Log mLogger = LogFactory.getLog(getClass());


  /**
   * Set the page context for this tag instance.
   *
   * @param pageContext
   *            the page being processed
   */
  @Override
  public void setPageContext(final PageContext pageContext)
  {
    super.setPageContext(pageContext);
    // The container calls setPageContext each time it hands this tag a page, so the "messages"
    // bean is looked up again on every use. The cast fails if that bean is not an
    // XMLMessageResources.
    final Object bean = new ApplicationContextProvider().getApplicationContext().getBean("messages");
    mMessagesResources = (XMLMessageResources) bean;
  }

  /**
   * Lookup and return the matching message for this page and the request locale.
   *
   * @param key
   *            the key (id) for the message
   * @return the message
   */
  public String getMessage(final String key) {
    // Messages follow the request's locale, so one page can render in different languages for
    // different clients.
    return mMessagesResources.getMessage(pageContext.getRequest().getLocale(), key);
  }

  /**
   * Lookup and return the matching message for this page and the request locale.
   *
   * @param key
   *         the key (id) for the resource
   * @param args
   *         the arguments (if any) to the resource
   * @return the message formatted for the locale and arguments
   */
  public String getMessage(final String key, final Object... args) {
    return mMessagesResources.getMessage(pageContext.getRequest().getLocale(), key, args);
  }


  public MessageResourceTag() {
    super();
  }

  protected void getJspInclude(final String relativeUrlPath, final PrintWriter out) throws JspException
  {
    try
    {
      // pushBody redirects the page's output into tmpWriter, so the included page is captured
      // instead of written straight to the response.
      final BodyContent tmpWriter = pageContext.pushBody();
      pageContext.include(relativeUrlPath);
      // Copies the captured output to the caller's writer only after the include completed without
      // throwing.
      tmpWriter.writeOut(out);
    }
    catch (final IOException ioe)
    {
      mLogger.error("Error getting jsp page: " + relativeUrlPath + "\n", ioe);
      throw new JspException(ioe);
    }
    catch (final ServletException se)
    {
      mLogger.error("Error getting jsp page: " + relativeUrlPath + "\n", se);
      throw new JspException(se);
    }
    finally
    {
      // Restores the previous writer whether the include succeeded or threw; without it, later
      // page output would go into the discarded buffer.
      pageContext.popBody();
    }
  }

  protected String getJspInclude(final String relativeUrlPath) throws JspException
  {
    try
    {
      final BodyContent tmpWriter = pageContext.pushBody();
      pageContext.include(relativeUrlPath);
      // The captured text is taken before the finally block pops the buffer.
      return tmpWriter.getString();
    }
    catch(final IOException ioe)
    {
      mLogger.error("Error getting jsp page: " + relativeUrlPath + "\n", ioe);
      throw new JspException(ioe);
    }
    catch(final ServletException se)
    {
      mLogger.error("Error getting jsp page: " + relativeUrlPath + "\n", se);
      throw new JspException(se);
    }
    finally
    {
      pageContext.popBody();
    }
  }
}
