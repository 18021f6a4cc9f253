/*
 * Checks, over real HTTP requests to an embedded Jetty server running the web app, that a content
 * scriptlet declared for the site's branch rewrites its tags in a component's output. The class
 * setup writes a demo site with home.page, whose component wraps hello in [hl] tags, and derives
 * short.page from it with one character between the tags. It also writes a contentscriptlets.xml
 * declaring hl, then points livesite.sites.dir at the sites folder and starts the server. Each
 * test fetches one page and looks for a mark element where the scriptlet tags stood.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet;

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
 * Content scriptlets ($SCRIPTLET in a component's output) interpreted when the runtime web app (its own web.xml
 * and Spring beans) renders the page, with the scriptlets the branch's contentscriptlets.xml declares.
 */
public class ContentScriptletTest
{
  /**
   * Created before BeforeClass and deleted after AfterClass; it holds both the sites folder and
   * the templatedata tree.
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
    // The component has no data; the only content to interpret is [hl]hello[/hl] after the
    // $SCRIPTLET token.
    write(new File(site, "home.page"),
        "<Page Version='3.1.1.0' ID='home'><Page_Display_Properties><Title>Home</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + "<Component ID='71'><Name>Text</Name><DisplayName>Text</DisplayName>"
      + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties>"
      + "<Segments><Segment ID='0'><Properties/><Data/></Segment></Segments>"
      + "<BaseComponent Version='1'>/components/text.component</BaseComponent><SelectedSkin>default</SelectedSkin>"
      + "<Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:template match='/'>$SCRIPTLET<p>Say [hl]hello[/hl] world</p></xsl:template>"
      + "</xsl:stylesheet>]]></XSL></Stylesheet></Component></Page_Content></Page>");
    // the same page with a one-letter word inside the scriptlet
    String home = new String(Files.readAllBytes(new File(site, "home.page").toPath()), StandardCharsets.UTF_8);
    // The file is copied as read, XML declaration included, so Files.write is used rather than
    // write, which would add a second declaration. Each replace targets a string found once, the
    // page ID, the component ID, the base component file and the inner content, so short.page
    // differs from home.page only there.
    Files.write(new File(site, "short.page").toPath(), home.replace("ID='home'", "ID='short'").replace("ID='71'", "ID='72'")
        .replace("text.component", "short.component")
        .replace("[hl]hello[/hl]", "[hl]a[/hl]").getBytes(StandardCharsets.UTF_8));
    // the scriptlets of branch "main": templatedata/contentdynamics/contentscriptlets/data/main/conf/contentscriptlets.xml
    File conf = root.newFolder("templatedata", "contentdynamics", "contentscriptlets", "data", "main", "conf");
    // Written beside the sites folder under the same root, where main matches the last part of the
    // site's Branch, /default/main. The handler entry maps the name replace to a class, and hl
    // uses it with required inner content; its start and end tags are escaped so the file parses
    // and they read back as <mark> and </mark>.
    write(new File(conf, "contentscriptlets.xml"),
        "<contentscriptlets><handlers><handler><name>replace</name>"
      + "<class>com.melvaza.livesite.runtime.page.contentscriptlet.handler.ReplaceHandler</class></handler></handlers>"
      + "<contentscriptlet><name>hl</name><handler>replace</handler><innercontent>required</innercontent>"
      + "<replace-starttag>&lt;mark&gt;</replace-starttag><replace-endtag>&lt;/mark&gt;</replace-endtag></contentscriptlet>"
      + "</contentscriptlets>");
    // Set before the server starts, so it is in place whenever the web app reads it.
    System.setProperty("livesite.sites.dir", site.getParent());

    // Port 0 lets the system choose a free port; the web app base resolves against the working
    // directory.
    server = new Server(0);
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    webapp.setParentLoaderPriority(true);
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
  public void declaredScriptletReplacesItsTags() throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/sites/demo/home.page").openConnection();
    assertEquals(200, con.getResponseCode());
    String html = IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
    // Worked case: [hl]hello[/hl] becomes the start tag, hello and the end tag, giving
    // <mark>hello</mark>, with Say and world unchanged.
    assertTrue(html, html.contains("<p>Say <mark>hello</mark> world</p>"));
  }

  @Test
  public void scriptletKeepsOneCharacterInnerContent() throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/sites/demo/short.page").openConnection();
    assertEquals(200, con.getResponseCode());
    String html = IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
    // The same rewrite with a single character, a, between the tags.
    assertTrue(html, html.contains("<p>Say <mark>a</mark> world</p>"));
  }

  static void write(File f, String xml) throws Exception
  {
    Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
  }
}
