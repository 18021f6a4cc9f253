/*
 * Builds a site, its rules and a small content index in a temporary folder, points the runtime web
 * app at them through livesite.sites.dir and lscs.root, and renders pages over HTTP. The home page
 * has two components whose rule datum names promo.rule and news.rule, and broken.page names
 * broken.rule. The tests look at the cookies added by a rule that holds, and at the HTML each
 * component's stylesheet builds from its rule's result.
 */
package com.melvaza.livesite.rules.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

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
 * A component's targeting rule, run when the runtime web app (its own web.xml and Spring beans) renders the
 * page: the rules of the site's branch (content service stand-in, folder lscs.root) test a value of the request
 * context, and the action of the rule that holds (rules.actions.SetParameter) sets a cookie on the response; the
 * action rules.actions.SampleContentRetrieverAction lists the content index's records that match its section.
 */
public class TargetingRulesTest
{
  /**
   * As a class rule, the folder is made before start() runs and deleted after stop(), so all three
   * tests share one site.
   */
  @ClassRule
  public static TemporaryFolder root = new TemporaryFolder();

  static Server server;

  @BeforeClass
  public static void start() throws Exception
  {
    // The parent of this folder, root/sites, is the folder later given as livesite.sites.dir.
    File site = root.newFolder("sites", "demo");
    // The Branch /default/main here matches the default/main path under lscs.root where the rules
    // below are written.
    write(new File(site, "default.site"),
        "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>home</StartPage>"
      + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
    write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    // Promo's stylesheet outputs nothing, so only its rule's cookie is visible. News's stylesheet
    // writes one li with the RelativeVPath of each ContentItem, which is what the content test
    // reads.
    write(new File(site, "home.page"),
        "<Page Version='3.1.1.0' ID='home'><Page_Display_Properties><Title>Home</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + "<Component ID='51'><Name>Promo</Name><DisplayName>Promo</DisplayName>"
      + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties>"
      + "<Segments><Segment ID='0'><Properties/><Data><Datum ID='rule' Name='Rule' Type='Rule'>"
      + "<Option Selected='true' Order='0'><Display>promo</Display><Value>promo.rule</Value></Option></Datum></Data></Segment></Segments>"
      + "<BaseComponent Version='1'>/components/promo.component</BaseComponent><SelectedSkin>default</SelectedSkin>"
      + "<Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:template match='/'/></xsl:stylesheet>]]></XSL></Stylesheet></Component>"
      + "<Component ID='52'><Name>News</Name><DisplayName>News</DisplayName>"
      + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties>"
      + "<Segments><Segment ID='0'><Properties/><Data><Datum ID='rule' Name='Rule' Type='Rule'>"
      + "<Option Selected='true' Order='0'><Display>news</Display><Value>news.rule</Value></Option>"
      + "<ContentTypes><ContentType>$ALL</ContentType></ContentTypes></Datum></Data></Segment></Segments>"
      + "<BaseComponent Version='1'>/components/news.component</BaseComponent><SelectedSkin>default</SelectedSkin>"
      + "<Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:template match='/'><xsl:for-each select='//ContentItem'><li><xsl:value-of select='@RelativeVPath'/></li></xsl:for-each>"
      + "</xsl:template></xsl:stylesheet>]]></XSL></Stylesheet></Component></Page_Content></Page>");
    // the rules of the site's branch (/default/main), as the content service deploys them
    File rules = root.newFolder("lscs", "default", "main", "iwov-resources", "rules");
    // The condition reads request.queryString from the context bean and holds when it contains
    // campaign=spring. For ?campaign=winter the query string is campaign=winter, so the condition
    // fails and no cookie is set.
    write(new File(rules, "promo.rule"),
        "<Rule><Case><If Operator='AND'><Condition Operator='Contains'>"
      + "<Value Name='query' Bean='context' Property='request.queryString'/><Text>campaign=spring</Text></Condition></If>"
      + "<Then><Action ObjectMethod='com.melvaza.livesite.rules.actions.SetParameter.setParameter'>"
      + "<Value Name='param.type'>cookie</Value><Value Name='parameter.key'>promo</Value>"
      + "<Value Name='parameter.value'>spring</Value></Action></Then></Case></Rule>");
    // a rule whose action picks the records of one category from the content index
    write(new File(rules, "news.rule"),
        "<Rule><Case><Then><Action ObjectMethod='com.melvaza.livesite.rules.actions.SampleContentRetrieverAction.getContent'>"
      + "<Section><Condition Operator='ContentSingleValuedEquals'><Value><Data>Category</Data><Data>sports</Data></Value>"
      + "</Condition></Section></Action></Then></Case></Rule>");
    // a rule whose action file is missing: the rules engine answers an error at the execute step
    write(new File(rules, "broken.rule"),
        "<Rule><Case><Then><Action Operator='Include'><Path>missing.actions</Path></Action></Then></Case></Rule>");
    write(new File(site, "broken.page"),
        "<Page Version='3.1.1.0' ID='broken'><Page_Display_Properties><Title>Broken</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + "<Component ID='53'><Name>Broken</Name><DisplayName>Broken</DisplayName>"
      + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties>"
      + "<Segments><Segment ID='0'><Properties/><Data><Datum ID='rule' Name='Rule' Type='Rule'>"
      + "<Option Selected='true' Order='0'><Display>broken</Display><Value>broken.rule</Value></Option></Datum></Data></Segment></Segments>"
      + "<BaseComponent Version='1'>/components/broken.component</BaseComponent><SelectedSkin>default</SelectedSkin>"
      + "<Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:template match='/'><p>after the rule</p></xsl:template></xsl:stylesheet>]]></XSL></Stylesheet></Component></Page_Content></Page>");
    // Each record's attributes live in a sidecar .cs- file with ea.-prefixed keys: Category is
    // sports for match.xml and politics for other.xml, so only match.xml meets the news rule's
    // section.
    File news = root.newFolder("lscs", "default", "main", "templatedata", "news");
    write(new File(news, "match.xml"), "<news>Cup final</news>");
    Files.write(new File(news, ".cs-match.xml").toPath(), "ea.Category=sports\n".getBytes(StandardCharsets.UTF_8));
    write(new File(news, "other.xml"), "<news>Election</news>");
    Files.write(new File(news, ".cs-other.xml").toPath(), "ea.Category=politics\n".getBytes(StandardCharsets.UTF_8));
    // These properties must be in place before server.start() below, and stop() clears them so
    // that other test classes are unaffected.
    System.setProperty("lscs.root", new File(root.getRoot(), "lscs").getPath());
    System.setProperty("livesite.sites.dir", site.getParent());

    server = new Server(0);
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    webapp.setParentLoaderPriority(true);
    // If the app fails to start, server.start() throws, so the setup fails instead of the pages
    // answering 503.
    webapp.setThrowUnavailableOnStartupException(true);
    server.setHandler(webapp);
    server.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
    System.clearProperty("livesite.sites.dir");
    System.clearProperty("lscs.root");
  }

  @Test
  public void ruleThatHoldsRunsItsAction() throws Exception
  {
    HttpURLConnection con = get("/sites/demo/home.page?campaign=spring");
    assertEquals(200, con.getResponseCode());
    // List.contains compares whole Set-Cookie values, so the header must be exactly promo=spring
    // with no attributes. The check below instead searches the joined text of all the headers.
    assertTrue(cookies(con).toString(), cookies(con).contains("promo=spring"));

    con = get("/sites/demo/home.page?campaign=winter");
    assertEquals(200, con.getResponseCode());
    assertFalse(cookies(con).toString(), cookies(con).toString().contains("promo"));
  }

  @Test
  public void contentRetrieverActionListsTheMatchingRecords() throws Exception
  {
    HttpURLConnection con = get("/sites/demo/home.page");
    assertEquals(200, con.getResponseCode());
    String html = IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
    // Only the sports record is listed, with its path relative to the branch, which shows that the
    // section condition filtered the index.
    assertTrue(html, html.contains("<li>templatedata/news/match.xml</li>"));
    assertFalse(html, html.contains("other.xml"));
  }

  @Test
  public void ruleEngineErrorStillRendersThePage() throws Exception
  {
    HttpURLConnection con = get("/sites/demo/broken.page");
    // The rule's error must not stop rendering: the status is still 200, and the stylesheet's
    // output after the rule appears.
    assertEquals(200, con.getResponseCode());
    assertTrue(IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8).contains("<p>after the rule</p>"));
  }

  static List<String> cookies(HttpURLConnection con)
  {
    // getHeaderFields has no Set-Cookie entry when the response sets no cookie, so null becomes an
    // empty list and callers can use contains and toString on it without a check.
    List<String> cookies = con.getHeaderFields().get("Set-Cookie");
    return cookies == null ? Collections.<String>emptyList() : cookies;
  }

  /**
   * Redirects are followed as by default, and nothing is sent until the caller asks for the
   * response code, a header or the body.
   */
  static HttpURLConnection get(String path) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
  }

  static void write(File f, String xml) throws Exception
  {
    // The prepended declaration names UTF-8, which matches the bytes written, so every file this
    // helper writes parses with the same encoding.
    Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
  }
}
