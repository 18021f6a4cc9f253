package com.melvaza.livesite.runtime.controller.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The targeting time-offset page controller: a first visit is sent to the runtime web app's time-offset page
 * (iw/targeting/timeOffset.jsp and its script), a visit that brings the offset cookie gets the page.
 */
public class TargetingSetupControllerTest
{
  @ClassRule
  public static TemporaryFolder sites = new TemporaryFolder();

  static Server server;

  @BeforeClass
  public static void start() throws Exception
  {
    File site = sites.newFolder("demo");
    LoginControllerTest.write(new File(site, "default.site"),
        "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>home</StartPage>"
      + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
    LoginControllerTest.write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    LoginControllerTest.write(new File(site, "home.page"), LoginControllerTest.page("home",
        "<Controller><Object>com.melvaza.livesite.runtime.controller.impl.TargetingSetupController</Object>"
      + "<Method>timeOffset</Method></Controller>"));
    System.setProperty("livesite.sites.dir", sites.getRoot().getPath());

    server = new Server(0);
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    webapp.setParentLoaderPriority(true);
    webapp.setThrowUnavailableOnStartupException(true);
    webapp.setAttribute("org.eclipse.jetty.containerInitializers",
        Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
    webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
    webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
    server.setHandler(webapp);
    server.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
    System.clearProperty("livesite.sites.dir");
  }

  @Test
  public void firstVisitMeasuresTheOffsetAndTheNextGetsThePage() throws Exception
  {
    String html = read("/sites/demo/home.page", null);
    assertTrue(html, html.contains("src=\"/iwov-resources/scripts/targeting/date-time.js\""));
    assertTrue(read("/iwov-resources/scripts/targeting/date-time.js", null).contains("iwTargetingTimeOffset="));

    html = read("/sites/demo/home.page", "iwTargetingTimeOffset=3600000");
    assertTrue(html, html.contains("<title>home</title>"));
  }

  static String read(String path, String cookie) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    if (cookie != null)
    {
      con.setRequestProperty("Cookie", cookie);
    }
    assertEquals(200, con.getResponseCode());
    return IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
  }
}
