/*
 * Configures log4j from an XML file on the thread's context class loader and switches
 * commons-logging to its log4j adapter, once per instance. The constructor captures the
 * commons-logging factory and sends its diagnostics to standard output. forceLog4jLogging then
 * sets the log class attribute and parses the file with a strict error handler and a DTD resolver.
 * It passes the root element to log4j's DOM configurator and checks that a new logger really is a
 * log4j one.
 */
package com.melvaza.livesite.runtime.logging;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The log initialization service used by the framework. It is an internal class
 * that should not be used directly by Livesite Developers.
 * 
 * Initializes the log4j logging system from the given configuration file in
 * the classpath.
 */
public class LoggingInitializer
{

  protected LogFactoryImpl mFactory;
  protected String mConfigFile;
  /**
   * Set only after the final check succeeds, so a failed attempt leaves it false and the call can
   * be repeated; a call after success throws.
   */
  protected boolean mIninitialized = false;

  /**
   * Turns every parse problem, even a warning, into an exception, so any of them stops
   * configuration.
   */
  protected class ErrHandler implements ErrorHandler
  {

    public void error(SAXParseException exception) throws SAXException
    {
      throw exception;
    }

    public void fatalError(SAXParseException exception) throws SAXException
    {
      throw exception;
    }

    public void warning(SAXParseException exception) throws SAXException
    {
      throw exception;
    }
  }

  protected class DTDResolver implements EntityResolver
  {
    private final static String LOG4J_DTD = "log4j.dtd";

    public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException
    {
      // Only system ids ending in log4j.dtd are served from the class path; returning null lets
      // the parser resolve other entities, or a missing DTD resource, itself.
      if (systemId.endsWith(LOG4J_DTD))
      {
        InputStream in = Thread.currentThread().getContextClassLoader()
            .getResourceAsStream(LOG4J_DTD);
        if (in != null)
        {
          return new InputSource(in);
        }
      }
      return null;
    }
  }

  public LoggingInitializer(String configFile)
  {
    mConfigFile = configFile;
    // This cast throws ClassCastException if commons-logging uses a factory other than
    // LogFactoryImpl.
    mFactory = (LogFactoryImpl) LogFactory.getFactory();
    mFactory.setAttribute("org.apache.commons.logging.diagnostics.dest",
        "STDOUT");
  }

  public void forceLog4jLogging()
  {
    if (!mIninitialized)
    {
      System.out.println("forcing log4j logging");
      // Must be set before getLog below so the factory builds Log4JLogger instances.
      mFactory.setAttribute("org.apache.commons.logging.Log", Log4JLogger.class
          .getName());

      try
      {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();

        db.setErrorHandler(new ErrHandler());
        db.setEntityResolver(new DTDResolver());

        Document doc = db.parse(getConfigStream());
        DOMConfigurator.configure(doc.getDocumentElement());
      } catch (Throwable t)
      {
        // Any failure, including the Error from getConfigStream, is wrapped with the resource URL,
        // which prints as null when the file is absent.
        throw new Error("Invalid logging configuration "
            + Thread.currentThread().getContextClassLoader().getResource(
                mConfigFile), t);
      }

      Log logger = LogFactory.getLog(getClass());

      // Confirms the attribute took effect; if another Log type comes back, initialization ends
      // with an Error.
      if (logger instanceof Log4JLogger)
      {
        System.out.println("Log4j succesfully initialized");
        logger.warn("init logging for Log4j");
        mIninitialized = true;
      }
      else
      {
        throw new Error("failed to force log4j " + logger.getClass().getName());
      }
    }
    else
    {
      throw new RuntimeException("Logging system allready initialized");
    }
  }

  protected InputStream getConfigStream()
  {
    InputStream in = Thread.currentThread().getContextClassLoader()
        .getResourceAsStream(mConfigFile);
    // Fails before parsing when the file is not on the class path.
    if (in == null)
    {
      throw new Error(
          "unable to load logging configuration file from classpath ["
              + mConfigFile + "]");
    }
    System.out.println("Loading logging configuration file "
        + Thread.currentThread().getContextClassLoader()
            .getResource(mConfigFile));
    return in;
  }
}
