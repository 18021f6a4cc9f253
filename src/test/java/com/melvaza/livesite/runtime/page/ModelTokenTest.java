/*
 * Checks, over real HTTP requests, that the runtime web app resolves the model tokens in a
 * component's stylesheet output. The class setup writes one demo site into a temporary folder,
 * points the livesite.sites.dir system property at its sites folder and starts an embedded Jetty
 * server on the web app under src/main/webapp. Every test then requests the same home page from
 * that server. The class teardown stops the server and clears the property, and the class rule
 * deletes the folder afterwards.
 */
package com.melvaza.livesite.runtime.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melvaza.livesite.runtime.rendering.RuntimeRenderingManager;

/**
 * Page tokens that bring data into the page, resolved when the runtime web app (its own web.xml and Spring
 * beans) renders it: $MODEL (a value of the component's model), $IF_MODEL (content shown when a path of the
 * model finds something) and $OPTIMOST_HEADER (the Optimost script published for the page under
 * iwov-resources/optimost/). The page also runs through the mobile content optimisation.
 */
public class ModelTokenTest
{
  /**
   * Created before the BeforeClass method runs and deleted after AfterClass, so the site files
   * live exactly as long as the server that reads them.
   */
  @ClassRule
  public static TemporaryFolder root = new TemporaryFolder();

  static Server server;

  @BeforeClass
  public static void start() throws Exception
  {
    File site = root.newFolder("sites", "demo");
    write(new File(site, "default.site"),
        "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>home</StartPage>"
      + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
    write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    // With the city datum holding Lisbon and no zip datum, $MODEL should become Lisbon, the first
    // $IF_MODEL should become has city and the second nothing; the square brackets around them are
    // plain text that stays.
    write(new File(site, "home.page"),
        "<Page Version='3.1.1.0' ID='home'><Page_Display_Properties><Title>Home</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + "<Component ID='31'><Name>Tokens</Name><DisplayName>Tokens</DisplayName>"
      + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties>"
      + "<Segments><Segment ID='0'><Properties/><Data><Datum ID='city' Name='City' Type='String'>Lisbon</Datum></Data></Segment></Segments>"
      + "<BaseComponent Version='1'>/components/tokens.component</BaseComponent><SelectedSkin>default</SelectedSkin>"
      + "<Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:template match='/'>$OPTIMOST_HEADER[]<b class='city'>$MODEL{Data/Datum[@ID='city']}</b>"
      + "[$IF_MODEL{Data/Datum[@ID='city'],has city}][$IF_MODEL{Data/Datum[@ID='zip'],has zip}]</xsl:template>"
      + "</xsl:stylesheet>]]></XSL></Stylesheet></Component></Page_Content></Page>");
    // The header script sits in a folder named for the site and then the page, demo/home, matching
    // the site ID and page ID above.
    File optimost = root.newFolder("iwov-resources", "optimost", "demo", "home");
    Files.write(new File(optimost, "optimost-header.js").toPath(),
        "<script>var optimostExperiment = 7;</script>".getBytes(StandardCharsets.UTF_8));
    // Set before the server starts, so it is already in place whenever the web app reads it; the
    // parent of root/sites/demo is root/sites.
    System.setProperty("livesite.sites.dir", site.getParent());

    // Port 0 lets the system pick a free port; the tests read the real one from the connector
    // after start.
    server = new Server(0);
    // The resource base is a relative path, so it resolves against the working directory and the
    // tests must run from the project root.
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    // Classes, log4j included, come from the test's class path first, so the Logger the mobile
    // test configures is the one the rendering code writes to.
    webapp.setParentLoaderPriority(true);
    // A failure while the web app starts makes server.start() throw, so the class setup fails at
    // once instead of each test meeting an unavailable app.
    webapp.setThrowUnavailableOnStartupException(true);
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
  public void modelValueAndOptimostScriptAreWrittenIntoThePage() throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/sites/demo/home.page").openConnection();
    assertEquals(200, con.getResponseCode());
    String html = IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
    assertTrue(html, html.contains("<b class=\"city\">Lisbon</b>"));
    // The script file's content must appear verbatim where $OPTIMOST_HEADER[] stood.
    assertTrue(html, html.contains("<script>var optimostExperiment = 7;</script>"));
  }

  @Test
  public void ifModelShowsItsContentOnlyWhenThePathFindsANode() throws Exception
  {
    String html = read("/sites/demo/home.page");
    // Worked case: the template writes [$IF_MODEL{city path,has city}][$IF_MODEL{zip path,has
    // zip}]; the city path finds the datum and the zip path finds none, giving [has city][].
    assertTrue(html, html.contains("[has city][]"));
  }

  @Test
  public void pageRunsThroughMobileContentOptimisationUnchanged() throws Exception
  {
    // the device optimisation engine, started by the web app's Spring configuration, sees every runtime page
    StringWriter log = new StringWriter();
    // The HTML alone is expected to be unchanged, so the test captures this logger's output to
    // tell that the mobile step ran.
    Logger logger = Logger.getLogger(RuntimeRenderingManager.class);
    // May be null when the level is inherited; setting null back in finally restores the
    // inheritance.
    Level level = logger.getLevel();
    WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
    logger.addAppender(appender);
    logger.setLevel(Level.DEBUG);
    try
    {
      String html = read("/sites/demo/home.page");
      assertTrue(html, html.contains("<b class=\"city\">Lisbon</b>"));
    }
    finally
    {
      // Removed and reset in finally so a failed assertion leaves no appender or raised level
      // behind for later tests.
      logger.removeAppender(appender);
      logger.setLevel(level);
    }
    // Checked after cleanup; the writer still holds what was logged while the page rendered.
    assertTrue(log.toString().contains("RenderingManager processing page for mobile content"));
  }

  /**
   * Fails the test on any status other than 200, then returns the body decoded as UTF-8.
   */
  static String read(String path) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    assertEquals(200, con.getResponseCode());
    return IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
  }

  static void write(File f, String xml) throws Exception
  {
    Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
  }
}
