package com.melvaza.livesite.common.servlet;

import com.melvaza.livesite.common.util.AssertUtils;
import com.melvaza.livesite.common.web.tags.javascript.JavascriptCombine;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.util.VPathHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A simple startup servlet for any config that needs to happen
 * at server startup
 * 
 */
public class Startup extends HttpServlet {
  private static final long serialVersionUID = 1L;

  protected static Log mLogger = LogFactory.getLog(Startup.class);

  protected static boolean sInitialized = false;

  public void init(ServletConfig config) throws ServletException {
      mLogger.info(this.getClass().getName() + " Init Start");
      logStartupEnvironment();
      super.init(config);

      try {

          LiveSiteContext.init();
          JavascriptCombine.init(config.getServletContext());
          mLogger.info(VPathHelper.getInstance().dump());
          System.setProperty("CC_WEB_CONTEXT", getContextName(config.getServletContext()));
          sInitialized = true;

      } catch (Throwable e) {
          throw new ServletException("Failed to initialize", e);
      }

      mLogger.info(this.getClass().getName() + " Init Complete");
  }

  /**
   * Log startup environment related system env, system properties.
   */
  protected void logStartupEnvironment() {
    if(AssertUtils.ASSERT_ENABLED) {
      mLogger.info("Java Assert is ENABLED.");
    } else {
      mLogger.info("Java Assert is DISABLED.");
    }

    mLogger.info("file.encoding="+System.getProperty("file.encoding"));
    mLogger.info("LANG="+System.getenv("LANG"));
    mLogger.info("LC_ALL="+System.getenv("LC_ALL"));
  }

  /**
   * Return the status of the engine in an HTML page
   *
   * @param req The request
   * @param res The response
   * @exception ServletException Thrown if an error occurs
   * @exception IOException Thrown if there is a communication problem.
   */
  public void doGet(HttpServletRequest req,
                    HttpServletResponse res)
  throws ServletException, IOException
  {
    res.setContentType("text/html");
    PrintWriter out = res.getWriter();

    // display memory stats
    Runtime rt = Runtime.getRuntime();
    // run GC and Finalization
    rt.runFinalization();
    rt.gc();
    out.print("<html><head><title>Web Stat page</Title></head><body bgcolor=\"#FFFFFF\"><center>");
    out.print("<table cellpadding=3 cellspacing=3 border=1 width=\"100%\">");
    out.print("<tr><td><b>Free memory(bytes):</b> " +
            NumberFormat.getInstance().format(rt.freeMemory()) + "</pre></td></tr>");
    out.print("<tr><td><b>Used memory(bytes):</b> " +
            NumberFormat.getInstance().format((rt.totalMemory() - rt.freeMemory())) + "</pre></td></tr>");
    out.print("<tr><td><b>Total memory(bytes):</b> " +
            NumberFormat.getInstance().format(rt.totalMemory()) + "</pre></td></tr>");
    out.print("<tr><th><b>Business Config</b></th></tr>");

    out.print("</table></center></body></html>");
  }

  /**
   * Called on shut down, to clean up and shutdown the engine.  Any
   * shutdown method on any class should be called here.
   */
  public void destroy()
  {
    mLogger.info(this.getClass().getName() + " Shutting down");

    super.destroy();

    Runtime rt = Runtime.getRuntime();
    // run GC and Finalization
    rt.runFinalization();
    rt.gc();

    mLogger.info(this.getClass().getName() + " Shut down");
  }

  /**
   * Whether init has completed successfully.
   *
   * @return true once initialized
   */
  public static boolean isInitialized() {
      return sInitialized;
  }

  /**
   * This is strictly for junit tests to circu-vent not implementing the whole init(ServletConfig).
   * @param init
   */
  public static void setInitialized(boolean init) {
      mLogger.warn("setInitialized: used in testing. Setting sInitialized to "+init);
      sInitialized = init;
  }

  /**
   * Returns the last path segment of the web application's root directory, or "" on failure.
   */
  private String getContextName(ServletContext context) {
      String contextPath = "";
      try {
          String path = context.getResource("/").getPath();
          contextPath = path.substring(0, path.lastIndexOf("/"));
          contextPath = contextPath.substring(contextPath.lastIndexOf("/") + 1);
      } catch (Exception e) {
          e.printStackTrace();
      }
      return contextPath;
  }
}
