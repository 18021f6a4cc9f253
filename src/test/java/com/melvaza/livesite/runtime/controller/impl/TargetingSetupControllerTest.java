/*
 * Builds a site named demo whose pages run TargetingSetupController.timeOffset as a pre
 * controller, plus a targeting rule under a temporary lscs root. It then starts the runtime web
 * app on Jetty with JSP support. Without the iwTargetingTimeOffset cookie, a visitor gets a page
 * that loads date-time.js, the script that sets it. With the cookie the page itself renders, and
 * the offset becomes the session's client time zone, which the rule on zone.page compares.
 */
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
    // The XML files are written with LoginControllerTest's helpers, so both classes produce the
    // same file formats.
    File site = sites.newFolder("sites", "demo");
    LoginControllerTest.write(new File(site, "default.site"),
        "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>home</StartPage>"
      + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
    LoginControllerTest.write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    // The controller XML is written inline, because LoginControllerTest.controller fixes the class
    // to LoginController.
    String timeOffset = "<Controller><Object>com.melvaza.livesite.runtime.controller.impl.TargetingSetupController</Object>"
      + "<Method>timeOffset</Method></Controller>";
    LoginControllerTest.write(new File(site, "home.page"), LoginControllerTest.page("home", timeOffset));
    // a page whose component's targeting rule (rules of the site's branch, folder lscs.root) tests the client's time zone
    LoginControllerTest.write(new File(site, "zone.page"), LoginControllerTest.page("zone", timeOffset).replace("<Page_Content/>",
        "<Page_Content><Component ID='61'><Name>Zone</Name><ContainerProperties><CacheTime>0</CacheTime><Top>0</Top><Left>0</Left><Width>9</Width><Height>9</Height></ContainerProperties>"
      + "<Segments><Segment ID='0'><Properties/><Data><Datum ID='rule' Name='Rule' Type='Rule'><Option Selected='true' Order='0'>"
      + "<Display>zone</Display><Value>zone.rule</Value></Option></Datum></Data></Segment></Segments>"
      + "<BaseComponent Version='1'>/components/zone.component</BaseComponent><SelectedSkin>default</SelectedSkin><Stylesheet><Name>default</Name>"
      + "<XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'/>]]></XSL></Stylesheet></Component></Page_Content>"));
    // The default/main folders mirror the site's Branch /default/main under the lscs root set
    // below.
    File rules = sites.newFolder("lscs", "default", "main", "iwov-resources", "rules");
    // When session.clientTime.timeZone equals 19800000, the rule's action sets a cookie
    // zone=19800000, which the zone test looks for in Set-Cookie.
    LoginControllerTest.write(new File(rules, "zone.rule"), "<Rule><Case><If><Condition Operator='Equals'>"
      + "<Value Name='zone' Bean='context' Property='session.clientTime.timeZone'/><Text>19800000</Text></Condition></If>"
      + "<Then><Action ObjectMethod='com.melvaza.livesite.rules.actions.SetParameter.setParameter'><Value Name='param.type'>cookie</Value>"
      + "<Value Name='parameter.key'>zone</Value><Value Name='parameter.value'>19800000</Value></Action></Then></Case></Rule>");
    // Both properties are set before the server starts so the web app can read them as it comes
    // up.
    System.setProperty("lscs.root", new File(sites.getRoot(), "lscs").getPath());
    System.setProperty("livesite.sites.dir", site.getParent());

    server = new Server(0);
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    webapp.setParentLoaderPriority(true);
    webapp.setThrowUnavailableOnStartupException(true);
    // These three steps register Jasper as a container initializer, supply a Tomcat
    // InstanceManager and start the initializers, so the web app can compile and serve
    // iw/targeting/timeOffset.jsp.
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
    // Both properties are cleared so later test classes in the same JVM do not see these folders.
    System.clearProperty("lscs.root");
  }

  @Test
  public void firstVisitMeasuresTheOffsetAndTheNextGetsThePage() throws Exception
  {
    // With no cookie, the answer is expected to be the offset page, which references the date-time
    // script.
    String html = read("/sites/demo/home.page", null);
    assertTrue(html, html.contains("src=\"/iwov-resources/scripts/targeting/date-time.js\""));
    // The script is served itself and contains the name of the cookie it sets.
    assertTrue(read("/iwov-resources/scripts/targeting/date-time.js", null).contains("iwTargetingTimeOffset="));

    // 3600000 ms is one hour. With the cookie present, the real page's title appears.
    html = read("/sites/demo/home.page", "iwTargetingTimeOffset=3600000");
    assertTrue(html, html.contains("<title>home</title>"));
  }

  @Test
  public void halfHourOffsetIsTheClientsTimeZoneInTargetingRules() throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    // A raw connection is used because read returns only the body, while this test needs the
    // Set-Cookie headers.
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/sites/demo/zone.page").openConnection();
    // 19800000 ms is 5.5 × 3600000, the same value as the rule's Text.
    con.setRequestProperty("Cookie", "iwTargetingTimeOffset=19800000");
    assertEquals(200, con.getResponseCode());
    // the rule holds when the session's client time zone is India's +5:30
    String cookies = String.valueOf(con.getHeaderFields().get("Set-Cookie"));
    assertTrue("the rule on the client time zone did not hold: " + cookies, cookies.contains("zone=19800000"));
  }

  /**
   * Unlike LoginControllerTest.get, this keeps HttpURLConnection's default of following redirects.
   * It asserts a 200 and returns the body decoded as UTF-8.
   */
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
