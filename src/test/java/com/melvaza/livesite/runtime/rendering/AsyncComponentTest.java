/*
 * Checks, over real HTTP requests to an embedded Jetty server running the web app, the URLs that
 * return one component of a page instead of the whole page. The class setup writes a demo site
 * whose home page holds component 41 with two datums, one of them non-ASCII. It then points
 * livesite.sites.dir at the sites folder and starts the server. The read helper requires status
 * 200 and a UTF-8 charset on every answer, so each test also checks the content type.
 */
package com.melvaza.livesite.runtime.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A page's component asked for on its own (/{site}/{page}/{id}.async.render|model) through the runtime web
 * app's own configuration: the component's HTML, or its model, without the page around it; and the part of a
 * component's model that an XPath selects (.ajax?selectXpath=...).
 */
public class AsyncComponentTest
{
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
    // The title, Home page, is text that only the full page carries, which lets the render test
    // tell the component alone from the page; Gdańsk gives a character outside ASCII for the UTF-8
    // checks.
    write(new File(site, "home.page"),
        "<Page Version='3.1.1.0' ID='home'><Page_Display_Properties><Title>Home page</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + "<Component ID='41'><Name>News</Name><DisplayName>News</DisplayName>"
      + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties>"
      + "<Segments><Segment ID='0'><Properties/><Data><Datum ID='headline' Name='Headline' Type='String'>Late news</Datum><Datum ID='city' Name='City' Type='String'>Gdańsk</Datum></Data></Segment></Segments>"
      + "<BaseComponent Version='1'>/components/news.component</BaseComponent><SelectedSkin>default</SelectedSkin>"
      + "<Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:template match='/'><h2 class='news'><xsl:value-of select=\"/Properties/Data/Datum[@ID='headline']\"/></h2>"
      + "<p class='city'><xsl:value-of select=\"/Properties/Data/Datum[@ID='city']\"/></p></xsl:template>"
      + "</xsl:stylesheet>]]></XSL></Stylesheet></Component></Page_Content></Page>");
    // Set before the server starts, so it is in place whenever the web app reads it.
    System.setProperty("livesite.sites.dir", site.getParent());

    // Port 0 lets the system choose a free port; read reads the real one from the connector.
    server = new Server(0);
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    webapp.setParentLoaderPriority(true);
    // A start-up failure makes server.start() throw, failing the class setup rather than each
    // test.
    webapp.setThrowUnavailableOnStartupException(true);
    server.setHandler(webapp);
    server.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
    // Cleared so later test classes in the same JVM do not see this class's deleted folder.
    System.clearProperty("livesite.sites.dir");
  }

  @Test
  public void asyncUrlsGiveTheComponentAlone() throws Exception
  {
    // These URLs take /{site}/{page}/{component ID}, without the /sites prefix that full page
    // requests use.
    String html = read("/demo/home/41.async.render");
    assertTrue(html, html.contains("<h2 class=\"news\">Late news</h2>"));
    assertFalse(html, html.contains("Home page"));
    // The model answer holds the datum values but none of the stylesheet's markup.
    String model = read("/demo/home/41.async.model");
    assertTrue(model, model.contains("Late news"));
    assertFalse(model, model.contains("<h2"));
  }

  @Test
  public void asyncAnswersAreUtf8() throws Exception
  {
    // The same non-ASCII value must come back intact in both the rendered HTML and the model.
    assertTrue(read("/demo/home/41.async.render").contains("<p class=\"city\">Gdańsk</p>"));
    assertTrue(read("/demo/home/41.async.model").contains("Gdańsk"));
  }

  @Test
  public void selectXpathGivesTheSelectedPartOfTheModel() throws Exception
  {
    // %5B and %5D are URL-encoded square brackets, so selectXpath is Data/Datum[@ID='city'], which
    // picks the city datum alone and leaves out the headline.
    String model = read("/demo/home/41.ajax?format=xml&selectXpath=Data/Datum%5B@ID='city'%5D");
    assertTrue(model, model.contains("Gdańsk"));
    assertFalse(model, model.contains("Late news"));
    // the request's headers stay out of the answer, in a selected part too
    model = read("/demo/home/41.ajax?format=xml&selectXpath=Data");
    // Selecting Data takes in both datums, so the headline is present.
    assertTrue(model, model.contains("Late news"));
    assertFalse(model, model.contains("RequestHeaders"));
  }

  static String read(String path) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    assertEquals(200, con.getResponseCode());
    // Checks the declared charset, not only the bytes, because the body is decoded as UTF-8 below
    // whatever the header says.
    assertTrue(con.getContentType(), con.getContentType().toLowerCase().contains("charset=utf-8"));
    return IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
  }

  static void write(File f, String xml) throws Exception
  {
    // The declaration and the bytes both say UTF-8, so Gdańsk is read back as written.
    Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
  }
}
