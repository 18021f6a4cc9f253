/*
 * Starts the runtime web app in an embedded Jetty server over a one-site folder written to a
 * temporary directory. It then requests pages with a Referer header and reads the referer back out
 * of the rendered HTML. Both pages carry the same component, whose external is
 * ProfileUtils.getReferer; they differ only in the page pre-controller, which is setReferer on
 * home and setInitialReferer on first. The server and the property naming the sites folder are
 * class-wide: they are set up once before the tests and torn down after them.
 */
package com.melvaza.livesite.component.foundation.external.p13n;

import static org.junit.Assert.assertEquals;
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
 * The referring page kept for a visitor (ProfileUtils.setReferer as the page's pre-controller keeps it in the
 * session's click stream, getReferer as a component's external gives it back) on a page of the runtime web
 * app's own configuration.
 */
public class ProfileUtilsRefererTest
{
  @ClassRule
  public static TemporaryFolder sites = new TemporaryFolder();

  static Server server;

  @BeforeClass
  public static void start() throws Exception
  {
    // newFolder("sites", "demo") makes sites/demo, so the parent of this folder is the sites
    // folder that the property below names.
    File site = sites.newFolder("sites", "demo");
    write(new File(site, "default.site"),
        "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>home</StartPage>"
      + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
    write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    // The pre-controller setReferer keeps the request's referer for getReferer to give back. The
    // inline stylesheet prints the //referer node inside an i element with class referer, which is
    // what the tests search for. first.page is built from this file's text as read back, with its
    // XML declaration stripped because write adds one again.
    write(new File(site, "home.page"),
        "<Page Version='3.1.1.0' ID='home'><Page_Display_Properties><Title>home</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre><Controller><Object>" + ProfileUtils.class.getName() + "</Object><Method>setReferer</Method>"
      + "</Controller></Pre><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + "<Component ID='61'><Name>Referer</Name><DisplayName>Referer</DisplayName>"
      + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties>"
      + "<Segments><Segment ID='0'><Properties/><Data><External><Object Scope='local'>" + ProfileUtils.class.getName()
      + "</Object><Method>getReferer</Method></External></Data></Segment></Segments>"
      + "<BaseComponent Version='1'>/components/referer.component</BaseComponent><SelectedSkin>default</SelectedSkin>"
      + "<Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:template match='/'><i class='referer'><xsl:value-of select='//referer'/></i></xsl:template>"
      + "</xsl:stylesheet>]]></XSL></Stylesheet></Component></Page_Content></Page>");
    // the same component on a page whose pre-controller keeps the session's first referer
    write(new File(site, "first.page"), IOUtils.toString(new File(site, "home.page").toURI(), StandardCharsets.UTF_8)
        .replace("ID='home'", "ID='first'").replace("<Method>setReferer</Method>", "<Method>setInitialReferer</Method>")
        .replaceFirst("^<\\?xml[^>]*>", ""));
    // This is set before start so the web app finds the demo site as it starts. stop() clears it
    // so it does not carry over into later test classes in the same JVM.
    System.setProperty("livesite.sites.dir", site.getParent());

    // Port 0 lets the system pick a free port; get() asks the first connector which one it bound.
    server = new Server(0);
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    webapp.setParentLoaderPriority(true);
    // With this flag, a web app that fails to start makes server.start() throw, so the class fails
    // in setup instead of each test getting an error page.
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
  public void refererOfTheRequestIsGivenToTheComponent() throws Exception
  {
    // get() only prepares the connection; getResponseCode sends the request with its Referer
    // header.
    HttpURLConnection con = get("/sites/demo/home.page", "http://search.example/?q=shoes");
    assertEquals(200, con.getResponseCode());
    String html = IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
    // The stylesheet writes the attribute in single quotes, but the expected page text has double
    // quotes. The html is also the failure message, so a miss shows the whole page.
    assertTrue(html, html.contains("<i class=\"referer\">http://search.example/?q=shoes</i>"));
  }

  @Test
  public void firstRefererOfTheSessionIsKept() throws Exception
  {
    // This first request opens a session, and setInitialReferer keeps boots as that session's
    // first referer.
    HttpURLConnection con = get("/sites/demo/first.page", "http://search.example/?q=boots");
    String html = IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
    assertTrue(html, html.contains("<i class=\"referer\">http://search.example/?q=boots</i>"));

    // Keeps only the name=value part of the session cookie and drops attributes such as Path, so
    // it can be sent back as a Cookie header.
    String session = con.getHeaderField("Set-Cookie").split(";")[0];
    // A second visit in the same session with a different referer must still show boots. The
    // Cookie can be added after get() because get() never connects.
    con = get("/sites/demo/first.page", "http://other.example/");
    con.setRequestProperty("Cookie", session);
    html = IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
    assertTrue(html, html.contains("<i class=\"referer\">http://search.example/?q=boots</i>"));
  }

  static HttpURLConnection get(String path, String referer) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    con.setRequestProperty("Referer", referer);
    return con;
  }

  static void write(File f, String xml) throws Exception
  {
    Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
  }
}
