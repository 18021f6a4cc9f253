/*
 * Writes three sites into a temporary sites folder: demo, whose pages exercise components,
 * externals, head resources, an XSL extension and layouts, plus legacy and legacy2, saved in older
 * formats. It also writes content files beside the sites folder, then starts the runtime web app
 * on an embedded Jetty server. Tests request pages as .page URLs and component models as
 * /site/page/componentId.ajax URLs. They reach Spring beans through WebApplicationContextUtils to
 * inspect the page cache, drive the invalidation monitor and parse user-agent headers. Some tests
 * write page files while the server runs, so those pages are read only after startup.
 */
package com.melvaza.livesite.runtime.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.melvaza.livesite.common.web.UserAgent;
import com.melvaza.livesite.common.web.useragent.UserAgentManager;
import com.melvaza.livesite.runtime.cache.Cache;
import com.melvaza.livesite.runtime.cache.InvalidationMonitor;
import com.melvaza.livesite.runtime.cache.LivesiteKey;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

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
 * Renders a page of a site made in a temporary sites directory, through the runtime web app's own web.xml
 * (LiveSiteFilter and the Spring beans of WEB-INF/applicationContext.xml), and drops it from the page cache
 * through the invalidation monitor; a component's model (.ajax) and the file-list external of its data; a site and
 * page of older versions, upgraded as they are read (migration.AdaptiveMigrationFactory).
 */
public class LiveSiteFilterTest
{
  /**
   * As a class rule the folder exists before start and is removed after stop; every test and every
   * site shares it.
   */
  @ClassRule
  public static TemporaryFolder sites = new TemporaryFolder();

  /**
   * get reads this server's first connector port, so start must have run before any request.
   */
  static Server server;

  @BeforeClass
  public static void start() throws Exception
  {
    // the runtime takes site paths from the folder named "sites" on
    File site = sites.newFolder("sites", "demo");
    write(new File(site, "default.site"),
        "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>home</StartPage>"
      + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
    write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    // Component 12's skin selects the Datum whose ID is message, so its output should be a
    // greeting paragraph holding "Hello visitor". The same text is also expected in the
    // component's .ajax model.
    write(new File(site, "home.page"),
        "<Page Version='3.1.1.0' ID='home'><Page_Display_Properties><Title>Welcome to the demo site</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + "<Component ID='12'><Name>Greeting</Name><DisplayName>Greeting</DisplayName>"
      + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties>"
      + "<Segments><Segment ID='0'><Properties/><Data><Datum ID='message' Name='Message' Type='String'>Hello visitor</Datum></Data></Segment></Segments>"
      + "<BaseComponent Version='1'>/components/greeting.component</BaseComponent><SelectedSkin>default</SelectedSkin>"
      + "<Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:template match='/'><p class='greeting'><xsl:value-of select=\"/Properties/Data/Datum[@ID='message']\"/></p></xsl:template>"
      + "</xsl:stylesheet>]]></XSL></Stylesheet></Component></Page_Content></Page>");
    // a page whose component lists files through the runtime external Livesite.getFileList
    write(new File(site, "files.page"),
        "<Page Version='3.1.1.0' ID='files'><Page_Display_Properties><Title>Files</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + "<Component ID='13'><Name>Files</Name><DisplayName>Files</DisplayName>"
      + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties>"
      + "<Segments><Segment ID='0'><Properties/><Data><External><Parameters>"
      + "<Datum ID='dir' Name='Directory Path (relative from workarea)' Type='String'>sites</Datum></Parameters>"
      + "<Object Scope='local'>com.melvaza.livesite.external.runtime.Livesite</Object><Method>getFileList</Method></External>"
      + "</Data></Segment></Segments>"
      + "<BaseComponent Version='1'>/components/files.component</BaseComponent><SelectedSkin>default</SelectedSkin>"
      + "<Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:template match='/'/></xsl:stylesheet>]]></XSL></Stylesheet></Component></Page_Content></Page>");
    // a content record and a text file under the content root (the folder holding sites/), named relative to it
    new File(site.getParentFile().getParentFile(), "templatedata/news/data").mkdirs();
    // Two parent steps from sites/demo reach the temporary root. Component 14's dcrPath names this
    // record relative to that root.
    write(new File(site.getParentFile().getParentFile(), "templatedata/news/data/a.xml"), "<record>Fresh news</record>");
    // The text file is written without an XML declaration because it is read as plain text;
    // component 15's File parameter names it.
    Files.write(new File(site.getParentFile().getParentFile(), "hello.txt").toPath(), "Inline text".getBytes(StandardCharsets.UTF_8));
    // Component 14 loads the record through DcrFileLoader.getIndividualDcr, and component 15 loads
    // the text file through InlineFileController.handleRequest.
    write(new File(site, "content.page"),
        "<Page Version='3.1.1.0' ID='content'><Page_Display_Properties><Title>Content</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + external("14", "dcrPath", "templatedata/news/data/a.xml", "dcr.DcrFileLoader", "getIndividualDcr")
      + external("15", "File", "hello.txt", "pageelement.InlineFileController", "handleRequest")
      + "</Page_Content></Page>");
    // a page declaring its description, keywords, a stylesheet, a script and a disabled stylesheet
    write(new File(site, "head.page"),
        "<Page Version='3.1.1.0' ID='head'><Page_Display_Properties><Title>Head</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description>Our shop</Description><Keywords>shop, demo</Keywords>"
      + "<Resources><Resource Type='0' Enabled='true'><Path>styles/main.css</Path></Resource>"
      + "<Resource Type='1' Enabled='true'><Path>scripts/shop.js</Path></Resource>"
      + "<Resource Type='0' Enabled='false'><Path>styles/old.css</Path></Resource></Resources><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content/></Page>");
    // a stylesheet whose extension (xsl.ext.I18N) reads the extension context: the visitor's locale
    write(new File(site, "i18n.page"),
        "<Page Version='3.1.1.0' ID='i18n'><Page_Display_Properties><Title>I18N</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + "<Component ID='16'><Name>I18N</Name><DisplayName>I18N</DisplayName>"
      + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties><Segments><Segment ID='0'><Properties/><Data/></Segment></Segments>"
      + "<BaseComponent Version='1'>/components/i18n.component</BaseComponent><SelectedSkin>default</SelectedSkin>"
      + "<Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' "
      + "xmlns:i18n='xalan://com.melvaza.livesite.xsl.ext.I18N' extension-element-prefixes='i18n'><xsl:template match='/'>"
      + "<i18n:bundle basename='org.apache.xalan.res.XSLTErrorResources'/><p class='msg'><i18n:message key='ER_NO_CURLYBRACE'/></p>"
      + "</xsl:template></xsl:stylesheet>]]></XSL></Stylesheet></Component></Page_Content></Page>");
    // a site and page saved by older versions (7.0.1.0: Deployment, no Globalization; page 3.0.2.0)
    File legacy = sites.newFolder("sites", "legacy");
    // Besides the older version number, this site has a Deployment element and no Globalization
    // element, unlike demo.
    write(new File(legacy, "default.site"),
        "<Site Version='7.0.1.0' ID='legacy'><Directory>legacy</Directory><StartPage>home</StartPage>"
      + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers><Deployment/></Site>");
    write(new File(legacy, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    write(new File(legacy, "home.page"),
        "<Page Version='3.0.2.0' ID='home'><Page_Display_Properties><Title>Old home</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "</Page_Display_Properties><Page_Content/></Page>");
    // the same, saved without the optional Deployment element
    File legacyNoDeployment = sites.newFolder("sites", "legacy2");
    // This differs from legacy only in dropping the Deployment element, so the upgrade is checked
    // on both shapes.
    write(new File(legacyNoDeployment, "default.site"),
        "<Site Version='7.0.1.0' ID='legacy2'><Directory>legacy2</Directory><StartPage>home</StartPage>"
      + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers></Site>");
    write(new File(legacyNoDeployment, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    write(new File(legacyNoDeployment, "home.page"),
        "<Page Version='3.0.2.0' ID='home'><Page_Display_Properties><Title>Old home</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "</Page_Display_Properties><Page_Content/></Page>");
    // The parent of sites/demo is the sites folder, which holds all three sites.
    System.setProperty("livesite.sites.dir", site.getParent());

    // Port 0 gives a free port, which get then reads back from the connector.
    server = new Server(0);
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    // Parent-first loading lets the test's static WebApplicationContextUtils calls reach the same
    // beans the web app uses.
    webapp.setParentLoaderPriority(true);
    // A startup failure is thrown from server.start, so the whole class fails at once.
    webapp.setThrowUnavailableOnStartupException(true);
    server.setHandler(webapp);
    server.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
    // Clearing the property keeps later test classes in the same JVM from reading this folder.
    System.clearProperty("livesite.sites.dir");
  }

  @Test
  public void rendersASitePage() throws Exception
  {
    HttpURLConnection con = get("/sites/demo/home.page");
    assertEquals(200, con.getResponseCode());
    // Only the prefix is checked, so a charset parameter after text/html is allowed.
    assertTrue(con.getContentType().startsWith("text/html"));
    String html = read(con.getInputStream());
    assertTrue(html, html.contains("<title>Welcome to the demo site</title>"));
    // the component's container, filled by its skin from its data
    assertTrue(html, html.matches("(?s).*<div id=\"12\">.*<p class=\"greeting\">Hello visitor</p>.*</div>.*"));
  }

  @Test
  public void pagesMetaTagsStylesheetsAndScriptsReachItsHead() throws Exception
  {
    String html = read(get("/sites/demo/head.page").getInputStream());
    // Only the text before </head> is searched, so matches must come from the head and not the
    // body.
    String head = html.substring(0, html.indexOf("</head>"));
    assertTrue(html, head.contains("<meta content=\"Our shop\" name=\"description\">"));
    assertTrue(html, head.contains("<meta content=\"shop, demo\" name=\"keywords\">"));
    // Resource Type 0 is expected as a stylesheet link and Type 1 as a script, each path gaining a
    // leading '/'.
    assertTrue(html, head.contains("<link href=\"/styles/main.css\" type=\"text/css\" rel=\"stylesheet\">"));
    assertTrue(html, head.contains("<script src=\"/scripts/shop.js\" type=\"text/javascript\"></script>"));
    // old.css is declared with Enabled='false' and must not appear.
    assertFalse(html, head.contains("old.css"));
  }

  @Test
  public void stylesheetExtensionReadsTheVisitorsLocale() throws Exception
  {
    HttpURLConnection con = get("/sites/demo/i18n.page");
    // The French text expected below shows that the bundle is chosen from this header.
    con.setRequestProperty("Accept-Language", "fr-FR");
    assertEquals(200, con.getResponseCode());
    String html = read(con.getInputStream());
    assertTrue(html, html.contains("<p class=\"msg\">Erreur : '{' interdit dans une expression</p>"));
  }

  @Test
  public void ajaxUrlGivesTheComponentModel() throws Exception
  {
    // The .ajax URL names the site, the page without .page, and the component ID. The model is
    // JSON holding each datum's value.
    HttpURLConnection con = get("/demo/home/12.ajax");
    assertEquals(200, con.getResponseCode());
    String model = read(con.getInputStream());
    assertTrue(model, model.contains("\"value\":\"Hello visitor\""));
  }

  @Test
  public void fileListExternalListsOnlyWithinTheContentRoot() throws Exception
  {
    // With its stored dir of "sites", the listing is expected to include sites/demo.
    String model = read(get("/demo/files/13.ajax").getInputStream());
    assertTrue(model, model.contains("\"Path\":\"sites/demo\""));

    // The query parameter is named by the datum's Name, percent-encoded. Its value sites/../..
    // climbs above the content root, so an error is expected and no FileList.
    model = read(get("/demo/files/13.ajax?Directory%20Path%20(relative%20from%20workarea)=sites/../..").getInputStream());
    assertTrue(model, model.contains("Directory path must stay within the workarea"));
    assertFalse(model, model.contains("\"FileList\":"));
  }

  @Test
  public void dcrAndFileExternalsReadUnderTheContentRoot() throws Exception
  {
    // Both externals read files relative to the temporary root written in start.
    String model = read(get("/demo/content/14.ajax").getInputStream());
    assertTrue(model, model.contains("Fresh news"));
    model = read(get("/demo/content/15.ajax").getInputStream());
    assertTrue(model, model.contains("Inline text"));
  }

  @Test
  public void olderSiteAndPageAreUpgradedOnTheFly() throws Exception
  {
    HttpURLConnection con = get("/sites/legacy/home.page");
    assertEquals(200, con.getResponseCode());
    String html = read(con.getInputStream());
    assertTrue(html, html.contains("<title>Old home</title>"));
  }

  @Test
  public void freestyleLayoutShowsEveryComponent() throws Exception
  {
    // a banner above a one pixel high rule, the lowest box of the page
    write(new File(sites.getRoot(), "sites/demo/rule.page"),
        "<Page Version='3.1.1.0' ID='rule'><Page_Display_Properties><Title>Rule</Title><BackgroundColor/><Background/>"
      + "<Center>false</Center><Width/><PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Description/><Keywords/>"
      + "<Resources/><MetaTags/><Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + box("21", 0, 100, "Banner") + box("22", 100, 1, "Rule") + "</Page_Content></Page>");
    // The page was written after startup. Banner covers 0 to 100 and Rule covers 100 to 101, so
    // Rule is the lowest box and only 1 pixel high.
    HttpURLConnection con = get("/sites/demo/rule.page");
    assertEquals(200, con.getResponseCode());
    String html = read(con.getInputStream());
    assertTrue(html, html.contains("<p>Banner</p>"));
    assertTrue(html, html.contains("<p>Rule</p>"));
  }

  /**
   * The helper builds a freestyle-positioned component, 200 wide at Left 0, whose skin prints the
   * text in a paragraph.
   */
  static String box(String id, int top, int height, String text)
  {
    return "<Component ID='" + id + "'><Name>C" + id + "</Name><DisplayName>C" + id + "</DisplayName>"
      + "<ContainerProperties><CacheTime>0</CacheTime><Top>" + top + "</Top><Left>0</Left><Width>200</Width><Height>" + height
      + "</Height></ContainerProperties><Segments><Segment ID='0'><Properties/><Data/></Segment></Segments>"
      + "<BaseComponent Version='1'>/components/c" + id + ".component</BaseComponent><SelectedSkin>default</SelectedSkin>"
      + "<Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:template match='/'><p>" + text + "</p></xsl:template></xsl:stylesheet>]]></XSL></Stylesheet></Component>";
  }

  @Test
  public void olderSiteWithoutDeploymentIsUpgradedOnTheFly() throws Exception
  {
    // This is the same check as for legacy, on the site that has no Deployment element.
    HttpURLConnection con = get("/sites/legacy2/home.page");
    assertEquals(200, con.getResponseCode());
    String html = read(con.getInputStream());
    assertTrue(html, html.contains("<title>Old home</title>"));
  }

  @Test
  public void precompiledSkinFilesOfOneBaseComponentShowEachPagesOwnOutput() throws Exception
  {
    // two placements of one base component with one skin file, each keeping the output precompiled from its own data
    String[] headlines = { "Rates fall", "Storm" };
    // The files become R.page and S.page from each headline's first letter. Both use ID p, the
    // same base component, skin and SkinPath, and differ only in PrecompiledSkin.
    for (String headline : headlines)
    {
      write(new File(sites.getRoot(), "sites/demo/" + headline.charAt(0) + ".page"),
          "<Page Version='3.1.1.0' ID='p'><Page_Display_Properties><Title>News</Title><BackgroundColor/><Background/>"
        + "<Center>false</Center><Width/><PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/>"
        + "<Resources/><MetaTags/><Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
        + "<Component ID='17'><Name>Story</Name><DisplayName>Story</DisplayName><ContainerProperties><CacheTime>0</CacheTime>"
        + "</ContainerProperties><Segments><Segment ID='0'><Properties/><Data/></Segment></Segments>"
        + "<BaseComponent Version='1'>/components/story.component</BaseComponent><SelectedSkin>IW_COMP_SKIN_FILE_WRAPPER</SelectedSkin>"
        + "<Stylesheet RenderingEngine='dcr-template'><Name>IW_COMP_SKIN_FILE_WRAPPER</Name><XSL/><PrecompiledSkin><![CDATA[<h2>"
        + headline + "</h2>]]></PrecompiledSkin><SkinPath>templatedata/news/story/presentation/story.xsl</SkinPath></Stylesheet>"
        + "</Component></Page_Content></Page>");
    }
    // A second pass reads each page again after both have rendered once, so output kept from one
    // page must not show up on the other.
    for (int i = 0; i < 2; i++)
    {
      for (String headline : headlines)
      {
        String html = read(get("/sites/demo/" + headline.charAt(0) + ".page").getInputStream());
        // Splitting on "<h2>" gives exactly 2 parts only when the tag occurs once, e.g.
        // "a<h2>Storm</h2>b".
        assertTrue(html, html.contains("<h2>" + headline + "</h2>") && html.split("<h2>").length == 2);
      }
    }
  }

  @Test
  public void missingPageGivesTheErrorPage() throws Exception
  {
    HttpURLConnection con = get("/sites/demo/nowhere.page");
    assertEquals(404, con.getResponseCode());
    // For a 404, HttpURLConnection.getInputStream throws, so the body is read from getErrorStream.
    String body = read(con.getErrorStream());
    assertTrue(body, body.contains("Page not available"));
  }

  @Test
  public void invalidationFileDropsTheRenderedPageFromTheCache() throws Exception
  {
    // The first render puts the page into the page cache under the key built from its path
    // relative to the content root.
    assertEquals(200, get("/sites/demo/home.page").getResponseCode());
    Cache pages = (Cache) WebApplicationContextUtils.getBean("runtime.cache.PageCache");
    LivesiteKey key = LivesiteKey.getKeyFromPath("sites/demo/home.page");
    assertNotNull(pages.get(key));

    File cacheFile = sites.newFile("cache.published");
    // The cache file lists one path per line, in the same form as the key's path.
    Files.write(cacheFile.toPath(), "sites/demo/home.page\n".getBytes(StandardCharsets.UTF_8));
    ((InvalidationMonitor) WebApplicationContextUtils.getBean("runtime.cache.InvalidationMonitor")).processCacheFile(cacheFile);
    assertNull(pages.get(key));
  }

  /**
   * The header is wrapped in a UserAgent, and the UserAgentManager bean fills in its browser and
   * OS. The two ids are returned as a pair.
   */
  static String[] browserAndOs(String header)
  {
    UserAgent agent = new UserAgent(header);
    ((UserAgentManager) WebApplicationContextUtils.getBean("useragent.UserAgentManager")).parse(agent);
    return new String[] { agent.getBrowser().getId(), agent.getOs().getId() };
  }

  @Test
  public void visitorsBrowserAndOsAreRecognisedFromTheUserAgentHeader() throws Exception
  {
    // the browser a header names last wins over the ones it claims to be like
    assertArrayEquals(new String[] { "chrome", "windows" }, browserAndOs("Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
        + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"));
    assertArrayEquals(new String[] { "edge", "windows" }, browserAndOs("Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
        + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 Edg/120.0.2210.91"));
    // The iPhone header says "like Mac OS X" and is expected to be recognised as ios, not as a Mac
    // system.
    assertArrayEquals(new String[] { "safari", "ios" }, browserAndOs("Mozilla/5.0 (iPhone; CPU iPhone OS 17_2 like Mac OS X) "
        + "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.2 Mobile/15E148 Safari/604.1"));
    assertArrayEquals(new String[] { "firefox", "linux" }, browserAndOs("Mozilla/5.0 (X11; Linux x86_64; rv:121.0) Gecko/20100101 Firefox/121.0"));
    // A header with no browser or OS tokens is expected to give "unknown" for both.
    assertArrayEquals(new String[] { "unknown", "unknown" }, browserAndOs("curl/8.5.0"));
  }

  /**
   * param serves as both the Datum ID and Name, and type is appended to the foundation external
   * package. The skin's template is empty, so tests read the .ajax model instead.
   */
  static String external(String id, String param, String value, String type, String method)
  {
    return "<Component ID='" + id + "'><Name>C" + id + "</Name><DisplayName>C" + id + "</DisplayName>"
      + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties><Segments><Segment ID='0'><Properties/><Data><External>"
      + "<Parameters><Datum ID='" + param + "' Name='" + param + "' Type='String'>" + value + "</Datum></Parameters>"
      + "<Object Scope='local'>com.melvaza.livesite.component.foundation.external." + type + "</Object><Method>" + method
      + "</Method></External></Data></Segment></Segments><BaseComponent Version='1'>/components/c" + id + ".component</BaseComponent>"
      + "<SelectedSkin>default</SelectedSkin><Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' "
      + "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'/></xsl:stylesheet>]]></XSL></Stylesheet></Component>";
  }

  static HttpURLConnection get(String path) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    // Unlike LoginControllerTest.get, redirects are followed here, keeping HttpURLConnection's
    // default.
    return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
  }

  static String read(InputStream in) throws Exception
  {
    // Bodies are decoded as UTF-8 whatever charset the response declares.
    return IOUtils.toString(in, StandardCharsets.UTF_8);
  }

  static void write(File f, String xml) throws Exception
  {
    // The XML declaration says UTF-8 and the bytes are written in UTF-8, so both agree.
    Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
  }
}
