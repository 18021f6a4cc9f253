/*
 * Prepares the web application at startup. It publishes the process id as the "pid" system
 * property, sets up logging from a context init parameter, and then checks the Xerces and Xalan
 * versions against expected values from init parameters. Any problem is raised as an Error, which
 * stops the context from initializing. Shutdown only prints a message.
 */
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
 * A {@link javax.servlet.ServletContextListener} which initializes the runtime.
 */
public class RuntimeContextListener implements ServletContextListener
{

  private static final String XALAN_VERSION_CONTEXT_KEY = "xalan.version";
  private static final String XALAN_PATTERN_CONTEXT_KEY = "xalan.pattern";
  private static final String XERCES_VERSION_CONTEXT_KEY = "xerces.version";
  private static final String LOGGING_CONFIG_CONTEXT_KEY = "logging.config";


  public void contextDestroyed(ServletContextEvent event)
  {
    System.out.println(getClass().getName() + " Shutting down ");

  }

  public void contextInitialized(ServletContextEvent event)
  {
    System.out.println(getClass().getName() + " initializing ");
    RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
    // Keeps the part of the runtime name before the first '@'. For example, "1234@host" gives
    // "1234".
    String pid = rt.getName().split("@")[0];
    // Set before logging is initialized, so the property already exists when the logging
    // configuration is loaded.
    System.setProperty("pid", pid);

    try
    {
      ServletContext ctx = event.getServletContext();
      LoggingInitializer logIniter = new LoggingInitializer(ctx.getInitParameter(LOGGING_CONFIG_CONTEXT_KEY));
      logIniter.initLogging();
      // Runs after initLogging, so the logger used in validateXMLLibs writes through the
      // configured logging.
      validateXMLLibs(ctx);
    }
    catch (Error err)
    {
      throw err;
    }
    catch (Throwable ex)
    {
      throw new Error(ex);
    }


  }


  private void validateXMLLibs(ServletContext context)
  {
    Log logger = LogFactory.getLog(getClass());
    String xercesActual = Version.getVersion();
    String xercesExpected = context.getInitParameter(XERCES_VERSION_CONTEXT_KEY);
    String message = "Xerces expected [" + xercesExpected + "] actual [" + xercesActual + "]";
    // If the expected-version init parameter is missing, equalsIgnoreCase(null) returns false, so
    // startup fails with a mismatch message.
    if (xercesActual.equalsIgnoreCase(xercesExpected))
    {
      logger.info(message);
      StringWriter writer = new StringWriter();
      // EnvironmentCheck writes its report into writer, and the Xalan version is parsed from that
      // text below.
      if (!new EnvironmentCheck().checkEnvironment(new PrintWriter(writer)))
      {
        throw new Error("failed to get xalan version information");
      }

      // The pattern init parameter must define capturing group 1 around the version text. If the
      // parameter is absent, Pattern.compile throws NullPointerException, which contextInitialized
      // wraps in an Error.
      Pattern xalanPattern = Pattern.compile(context.getInitParameter(XALAN_PATTERN_CONTEXT_KEY));
      Matcher xalanMatcher = xalanPattern.matcher(writer.toString());
      if (xalanMatcher.find())
      {
        String xalanActual = xalanMatcher.group(1).trim();
        String xalanExpected = context.getInitParameter(XALAN_VERSION_CONTEXT_KEY);
        message = "Xalan expected [" + xalanExpected + "] actual [" + xalanActual + "]";
        if (xalanActual.equalsIgnoreCase(xalanExpected))
        {
          logger.info(message);
        } else
        {
          logger.error(message);
          throw new Error("Xalan expected [" + xalanExpected + "] actual [" + xalanActual + "]\n" + writer.toString());
        }
      } else
      {
        // The report is appended to the Error so the unmatched text can be compared with the
        // configured pattern.
        throw new Error("failed to get xalan version information\n" + writer.toString());
      }
    } else
    {
      logger.error(message);
      throw new Error("Xerces expected [" + xercesExpected + "] actual [" + xercesActual + "]");
    }


  }


}
