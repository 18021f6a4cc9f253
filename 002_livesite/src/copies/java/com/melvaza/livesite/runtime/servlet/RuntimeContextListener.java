package com.melvaza.livesite.runtime.servlet;

import com.melvaza.livesite.runtime.logging.LoggingInitializer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xalan.xslt.EnvironmentCheck;
import org.apache.xerces.impl.Version;

/**
 * <p>
 * ServletContextListener that validates configuration settings for the Runtime
 * ServletContext.
 * 
 */
public class RuntimeContextListener implements ServletContextListener
{
  /** ServletContext property key: Xalan version. */
  private static final String XALAN_VERSION_CONTEXT_KEY = "xalan.version";

  /** ServletContext property key: Xalan pattern. */
  private static final String XALAN_PATTERN_CONTEXT_KEY = "xalan.pattern";

  /** ServletContext property key: Xerces version. */
  private static final String XERCES_VERSION_CONTEXT_KEY = "xerces.version";

  /** ServletContext property key: Logger configuration. */
  private static final String LOGGING_CONFIG_CONTEXT_KEY = "logging.config";

  /**
   * @see javax.servlet.ServletContextListener#contextDestroyed
   */
  public void contextDestroyed(ServletContextEvent event)
  {
    System.out.println(this.getClass().getName() + " Shutting down ");
  }

  /**
   * @see javax.servlet.ServletContextListener#contextInitialized
   */
  public void contextInitialized(ServletContextEvent event)
  {
    System.out.println(this.getClass().getName() + " initializing ");

    // Grab runtime machine instance and only use the pid part of name.
    // Set as System property.
    RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
    // Keeps the text before '@' in the runtime name, which is the process id on common JVMs. It is
    // set before logging is configured below.
    String pid = bean.getName().split("@")[0];
    System.setProperty("pid", pid);

    try
    {
      // Get servlet context
      ServletContext context = event.getServletContext();

      // Configure logging before any additional validation occurs.
      LoggingInitializer logIniter = new LoggingInitializer(context
          .getInitParameter(LOGGING_CONFIG_CONTEXT_KEY));
      // Logging is configured before validation so that the version checks below reach the
      // configured log.
      logIniter.forceLog4jLogging();

      // Validate XML libs
      validateXMLLibs(context);
    }
    // If an error is thrown, let it through.
    catch(Error e)
    {
      // Errors, including the version check failures, pass through unchanged so they are not
      // wrapped twice.
      throw e;
    }
    // Otherwise throw a new Error
    catch(Throwable t)
    {
      // Any other failure is turned into an Error, with the original as cause, so that context
      // startup fails.
      throw new Error(t);
    }
  }

  /**
   * Validates the version of Xalan and Xerces included in the classloader
   * hierarchy. An exception is thrown if the library versions are not as
   * expected for this classloader environment.
   * 
   * @param context
   *          ServletContext
   */
  private void validateXMLLibs(ServletContext context)
  {
    // Get logger
    Log logger = LogFactory.getLog(this.getClass());

    // Validate version of Xerces
    String xercesActual = Version.getVersion();
    // If this init parameter is absent, the expected value is null, the comparison fails and
    // startup stops.
    String xercesExpected = context
        .getInitParameter(XERCES_VERSION_CONTEXT_KEY);
    String message = "Xerces expected [" + xercesExpected + "] actual ["
        + xercesActual + "]";

    // If version is different, return a helpful error message
    if (!xercesActual.equalsIgnoreCase(xercesExpected))
    {
      logger.error(message);
      throw new Error("Xerces expected [" + xercesExpected + "] actual ["
          + xercesActual + "]");
    }

    // Log result
    logger.info(message);

    // Validate version of Xalan. Get version information using the xslt
    // environment check tool.
    StringWriter writer = new StringWriter();
    // The environment report goes into the writer and is later added to error messages to help
    // diagnosis.
    if (!(new EnvironmentCheck().checkEnvironment(new PrintWriter(writer))))
    {
      throw new Error("failed to get xalan version information");
    }

    // Search the environment report with the configured pattern
    // and extract the version via the first regex group
    Pattern xalanPattern = Pattern
        .compile(context.getInitParameter(XALAN_PATTERN_CONTEXT_KEY));
    // The configured pattern must have a first capturing group holding the version. find() lets it
    // match anywhere in the report.
    Matcher xalanMatcher = xalanPattern.matcher(writer.toString());

    // If no match was found throw an exception
    if (!xalanMatcher.find())
    {
      throw new Error("failed to get xalan version information\n"
          + writer.toString());
    }

    // Compare actual version to expected version
    String xalanActual = xalanMatcher.group(1).trim();
    // The actual version is trimmed and the expected one is not, and the comparison ignores case.
    String xalanExpected = context.getInitParameter(XALAN_VERSION_CONTEXT_KEY);
    message = "Xalan expected [" + xalanExpected + "] actual [" + xalanActual
        + "]";

    // If version is different, return a helpful error message
    if (!xalanActual.equalsIgnoreCase(xalanExpected))
    {
      logger.error(message);
      throw new Error("Xalan expected [" + xalanExpected + "] actual ["
          + xalanActual + "]\n" + writer.toString());
    }

    // Log result
    logger.info(message);
  }
}
