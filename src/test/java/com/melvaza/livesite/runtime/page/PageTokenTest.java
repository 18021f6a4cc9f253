/*
 * Checks, over real HTTP requests to an embedded Jetty server running the web app, how page tokens
 * inside component output are resolved: a page link token, a component token nested in another
 * component's output, and the sizing of the table layout. The class setup writes a demo site with
 * two pages, home.page with components 21, 22 and 23 and tabled.page with components 31 and 32. It
 * then points livesite.sites.dir at the sites folder and starts the server, and the tests only
 * read from it. The component helper builds each component's XML from an ID, an output template
 * and a label value.
 */
package com.melvaza.livesite.runtime.page;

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
 * Page tokens a component writes into its output, resolved when the runtime web app (its own
 * web.xml and Spring beans) renders the page.
 */
public class PageTokenTest
{
    /**
     * Created before BeforeClass and deleted after AfterClass, so the pages outlive every test
     * that requests them.
     */
    @ClassRule
    public static TemporaryFolder sites = new TemporaryFolder();

    static Server server;

    @BeforeClass
    public static void start() throws Exception
    {
        File site = sites.newFolder("sites", "demo");
        write(new File(site, "default.site"),
            "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>home</StartPage>"
          + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
          + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
          + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
          + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
        write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
        // Component 21's link token takes its argument from the target datum, about; component 22
        // writes $COMPONENT[23] before its own $MODEL, and 23 writes only its label.
        write(new File(site, "home.page"),
            "<Page Version='3.1.1.0' ID='home'><Page_Display_Properties><Title>Home</Title>"
          + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
          + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
          + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
          + "<Component ID='21'><Name>Links</Name><DisplayName>Links</DisplayName>"
          + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties>"
          + "<Segments><Segment ID='0'><Properties/><Data><Datum ID='target' Name='Target' Type='String'>about</Datum></Data></Segment></Segments>"
          + "<BaseComponent Version='1'>/components/links.component</BaseComponent><SelectedSkin>default</SelectedSkin>"
          + "<Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
          + "<xsl:template match='/'><a class='about' href=\"$PAGE_LINK[{/Properties/Data/Datum[@ID='target']}]\">About</a></xsl:template>"
          + "</xsl:stylesheet>]]></XSL></Stylesheet></Component>"
          + component("22", "<i class='outer'>$COMPONENT[23]<u>$MODEL{Data/Datum[@ID='label']}</u></i>", "outer")
          + component("23", "<s class='inner'>$MODEL{Data/Datum[@ID='label']}</s>", "inner")
          + "</Page_Content></Page>");
        // a page in the table layout: two components side by side, 40 apart, below a gap of 10
        write(new File(site, "tabled.page"),
            "<Page Version='3.1.1.0' ID='tabled'><Page_Display_Properties><Title>Tabled</Title>"
          + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
          + "<PageType><Id>html</Id><Layout>tabled</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
          + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
          + component("31", "<b>left</b>", "left").replace("<CacheTime>0</CacheTime>",
              "<CacheTime>0</CacheTime><Top>10</Top><Left>0</Left><Width>200</Width><Height>100</Height>")
          + component("32", "<b>right</b>", "right").replace("<CacheTime>0</CacheTime>",
              "<CacheTime>0</CacheTime><Top>10</Top><Left>240</Left><Width>300</Width><Height>150</Height>")
          + "</Page_Content></Page>");
        // Set before the server starts, so it is in place whenever the web app reads it;
        // site.getParent() is the sites folder.
        System.setProperty("livesite.sites.dir", site.getParent());

        // Port 0 lets the system choose a free port, read back from the connector in each test.
        server = new Server(0);
        // Resolved against the working directory, so the tests must run from the project root.
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Test class path first, so the web app runs the same classes the test was compiled
        // against.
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

    /**
     * The single segment holds one datum, label, set to the given value; the base component path
     * is built from the ID. The output sits inside the stylesheet's CDATA section, so its markup
     * and tokens need no escaping in the page XML. The result holds exactly one CacheTime element,
     * which the tabled page relies on when it splices in position and size.
     */
    static String component(String id, String output, String label)
    {
        return "<Component ID='" + id + "'><Name>C" + id + "</Name><DisplayName>C" + id + "</DisplayName>"
          + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties>"
          + "<Segments><Segment ID='0'><Properties/><Data><Datum ID='label' Name='Label' Type='String'>" + label + "</Datum></Data></Segment></Segments>"
          + "<BaseComponent Version='1'>/components/c" + id + ".component</BaseComponent><SelectedSkin>default</SelectedSkin>"
          + "<Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
          + "<xsl:template match='/'>" + output + "</xsl:template></xsl:stylesheet>]]></XSL></Stylesheet></Component>";
    }

    static void write(File f, String xml) throws Exception
    {
        Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void tokensInTheComponentOutputAreResolved() throws Exception
    {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/sites/demo/home.page").openConnection();
        assertEquals(200, con.getResponseCode());
        String html = IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
        // The datum value about becomes a link of the form /{site directory}/{page}.page, here
        // /demo/about.page.
        assertTrue(html, html.contains("href=\"/demo/about.page\""));
        // the markers around the component's output are tokens too, resolved to nothing
        assertTrue(html, html.matches("(?s).*<div id=\"21\"><a [^>]*>About</a>\\s*</div>.*"));
    }

    @Test
    public void componentTokenInsideAComponentRendersBothComponents() throws Exception
    {
        // The pattern below needs the inner component's s element inside the outer i element and
        // before the u element, in that order.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/sites/demo/home.page").openConnection();
        assertEquals(200, con.getResponseCode());
        String html = IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
        // the outer component's tokens after the inner component still read the outer component's model
        assertTrue(html, html.matches("(?s).*<i class=\"outer\">.*<s class=\"inner\">inner</s>.*<u>outer</u></i>.*"));
    }

    @Test
    public void tableLayoutSizesEachTableAndRowToItsComponents() throws Exception
    {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/sites/demo/tabled.page").openConnection();
        assertEquals(200, con.getResponseCode());
        String html = IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
        // Each component's output sits in a div whose id is its component ID, left before right.
        assertTrue(html, html.matches("(?s).*<div id=\"31\"><b>left</b>.*<div id=\"32\"><b>right</b>.*"));
        // the row is as tall as its tallest component, each table as wide as its component
        String css = html.replaceAll("\\s+", "");
        // Both components have Top 10, so they share one row, whose height is the larger of 100
        // and 150, that is 150. Left 0 with width 200 and left 240 with width 300 leave 40 between
        // them, and each table takes its component's width, 200 and 300, with a 1px height. The
        // checks use css, the HTML with all whitespace removed, so they hold however the style
        // rules are laid out; the unstripped HTML is the failure message.
        assertTrue(html, css.contains("#element1{height:150px;}"));
        assertTrue(html, css.contains("#element2{width:200px;height:1px;}"));
        assertTrue(html, css.contains("#element3{width:300px;height:1px;}"));
    }
}
