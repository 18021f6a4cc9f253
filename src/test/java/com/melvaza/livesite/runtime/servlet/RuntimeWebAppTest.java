package com.melvaza.livesite.runtime.servlet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;

/**
 * Starts the runtime web app from src/main/webapp through its own web.xml.
 */
public class RuntimeWebAppTest
{
  static Server server;
  static WebAppContext webapp;

  @BeforeClass
  public static void start() throws Exception
  {
    server = new Server(0);
    webapp = new WebAppContext("src/main/webapp", "/");
    webapp.setParentLoaderPriority(true);
    webapp.setThrowUnavailableOnStartupException(true);
    server.setHandler(webapp);
    server.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
  }

  @Test
  public void listenersStartTheRuntime() throws Exception
  {
    assertNotNull(System.getProperty("pid"));
    assertTrue(webapp.getServletContext().getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE) instanceof WebApplicationContext);
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
    assertTrue(con.getResponseCode() > 0);
  }
}
