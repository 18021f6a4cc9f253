/*
 * Builds a content-server tree in a temporary folder with a demo site, a plain page and a page
 * with a leads pre-controller; one test adds a form later. It then serves the runtime web app from
 * src/main/webapp at "/", beside a context at /iw-teamsite that holds only CreateListServlet. Each
 * test calls seed() to write a seed for a fresh session, which returns the session and the seed's
 * preview URL. get() opens a connection to the server's real port, and the test sets the session
 * as the auth cookie before reading the response. The lead tests read saved lists back with a GET
 * on the createList path.
 */
package com.melvaza.livesite.iw.servlet.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.livesite.iw.servlet.preview.seed.Seed;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.model.Site;

import com.melvaza.teamsite.action.CreateListServlet;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Previews a page of a workarea of the content server stand-in through the runtime web app's own web.xml
 * (filter preview.filter.PreviewFilter on /iw-preview/*, beans of WEB-INF/applicationContext-preview.xml): a seed
 * written as the authoring side's SeedDal writes it, requested at its URL with the seed's session as IWAUTH cookie.
 * The content server web app's lead list action (/iw-teamsite, its stand-in) runs beside it for the Leads controller.
 */
public class PreviewFilterTest
{
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  static Server server;

  @BeforeClass
  public static void start() throws Exception
  {
    // The class rule creates this folder before start() and deletes it after stop().
    File cs = folder.newFolder("cs");
    File site = new File(cs, "default/main/WORKAREA/wa/sites/demo");
    site.mkdirs();
    // This file's content is what seed() reads for every seed, whatever page the seed points at.
    write(new File(site, "default.site"),
        "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>home</StartPage>"
      + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers><Description>Demo</Description><IsOptimostSecure>false</IsOptimostSecure>"
      + "<Deployment><TargetName>demo</TargetName></Deployment><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
    write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    // Component 12's XSL prints its message datum inside <p class='greeting'>, which the first
    // test expects to find inside <div id="12">.
    write(new File(site, "home.page"),
        "<Page Version='3.1.1.0' ID='home'><Page_Display_Properties><Title>Draft home</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + "<Component ID='12'><Name>Greeting</Name><DisplayName>Greeting</DisplayName>"
      + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties>"
      + "<Segments><Segment ID='0'><Properties/><Data><Datum ID='message' Name='Message' Type='String'>Not yet published</Datum></Data></Segment></Segments>"
      + "<BaseComponent Version='1'>/components/greeting.component</BaseComponent><SelectedSkin>default</SelectedSkin>"
      + "<Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:template match='/'><p class='greeting'><xsl:value-of select=\"/Properties/Data/Datum[@ID='message']\"/></p></xsl:template>"
      + "</xsl:stylesheet>]]></XSL></Stylesheet></Component></Page_Content></Page>");
    // A page with no content; it exists to run the save method of LeadsController as a
    // pre-controller.
    write(new File(site, "leads.page"),
        "<Page Version='3.1.1.0' ID='leads'><Page_Display_Properties><Title>Join us</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre><Controller><Object>com.melvaza.livesite.runtime.controller.LeadsController</Object>"
      + "<Method>save</Method></Controller></Pre><Post/></Controllers></Page_Display_Properties><Page_Content/></Page>");
    // Set before start() so the web app sees the tree and the work folder from its first request.
    System.setProperty("cssdk.root", cs.getPath());
    System.setProperty("livesite.work.dir", folder.newFolder("work").getPath());

    server = new Server(0);
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    webapp.setParentLoaderPriority(true);
    webapp.setThrowUnavailableOnStartupException(true);
    // A bare servlet context, without a web.xml, that mounts only CreateListServlet; both contexts
    // share the server's single port.
    ServletContextHandler teamsite = new ServletContextHandler(null, "/iw-teamsite");
    teamsite.addServlet(CreateListServlet.class, "/action/createList");
    server.setHandler(new ContextHandlerCollection(webapp, teamsite));
    server.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
    System.clearProperty("cssdk.root");
    System.clearProperty("livesite.work.dir");
  }

  @Test
  public void rendersTheSeededWorkareaPageForItsSessionOnly() throws Exception
  {
    String[] seeded = seed("/default/main/WORKAREA/wa/sites/demo/home.page");
    String session = seeded[0];
    String url = seeded[1];

    HttpURLConnection con = get(url);
    // The cookie must be set before getResponseCode(), which sends the request; after that,
    // setRequestProperty would throw.
    con.setRequestProperty("Cookie", PreviewClient.IWAUTH_COOKIE_KEY + "=" + session);
    assertEquals(200, con.getResponseCode());
    String html = IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
    assertTrue(html, html.contains("<title>Draft home</title>"));
    // (?s) lets .* span lines, and matches() must cover the whole page.
    assertTrue(html, html.matches("(?s).*<div id=\"12\">.*<p class=\"greeting\">Not yet published</p>.*"));

    // without the session's cookie nothing is rendered: the browser goes to the authoring side's preview command
    con = get(url);
    // Turned off so the test sees the 302 itself rather than the page it points to.
    con.setInstanceFollowRedirects(false);
    assertEquals(302, con.getResponseCode());
    String location = con.getHeaderField("Location");
    // \\d+ accepts any port, so only the path and a vpath ending in home.page are pinned down.
    assertTrue(location, location.matches("http://localhost:\\d+/iw-cc/command/iw\\.group\\.preview_file\\?vpath=.*home\\.page"));
  }

  @Test
  public void leadsControllerSavesTheVisitorsLeadListWithTheContentServer() throws Exception
  {
    String[] seeded = seed("/default/main/WORKAREA/wa/sites/demo/leads.page");
    // The query fields fill the lead list and its lead; %40 is the URL-encoded @ and arrives
    // decoded, as the assertions on email and twitter show.
    HttpURLConnection con = get(seeded[1] + "?Name=Fair&Description=Visitors&FirstName=Ada&LastName=Lovelace"
        + "&DOB=1815-12-10&Email=ada%40example.com&Twitter=%40ada");
    con.setRequestProperty("Cookie", PreviewClient.IWAUTH_COOKIE_KEY + "=" + seeded[0]);
    assertEquals(200, con.getResponseCode());

    // A GET on the servlet returns the saved lists as a JSON array. The count of one relies on no
    // other test in this class saving a list.
    JSONArray lists = new JSONArray(IOUtils.toString(get("/iw-teamsite/action/createList").getInputStream(), StandardCharsets.UTF_8));
    assertEquals(1, lists.length());
    JSONObject list = lists.getJSONObject(0);
    assertEquals("Fair", list.getString("name"));
    assertEquals("Visitors", list.getString("description"));
    assertTrue(list.getBoolean("active"));
    // The creator is the OS user that seed() made the client for.
    assertEquals(System.getProperty("user.name"), list.getString("creator"));
    JSONObject lead = list.getJSONArray("leads").getJSONObject(0);
    assertEquals("ada@example.com", lead.getString("email"));
    assertEquals("@ada", lead.getString("twitter"));
  }

  /** A form's seed: its component in the preview's default layout embedded-layout, skinned from the config's enduserforms. */
  @Test
  public void formPreviewShowsTheFormInTheDefaultLayout() throws Exception
  {
    // Finds the tree that start() built again, through the property start() set.
    File cs = new File(System.getProperty("cssdk.root"));
    File skins = new File(cs, "iwadmin/main/livesite/config/STAGING/enduserforms");
    skins.mkdirs();
    // The skin's XSL prints the message datum of the component inside a form element with class
    // contact.
    write(new File(skins, "grid.xsl"), "<stylesheet RequiredPageLayout='embedded-layout' PageType='html5'>"
      + "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:template match='/'><form class='contact'><xsl:value-of select=\"//Datum[@ID='message']\"/></form></xsl:template>"
      + "</xsl:stylesheet></stylesheet>");
    new File(cs, "default/main/WORKAREA/wa/forms").mkdirs();
    write(new File(cs, "default/main/WORKAREA/wa/forms/contact.form"),
        "<form-container><form-definition><base-form scope='project' version='1'>/default/main/WORKAREA/wa/forms/contact.form</base-form>"
      + "<ruleset><root-container/></ruleset></form-definition>"
      + "<Component ID='30'><Name>Contact</Name><DisplayName>Contact</DisplayName>"
      + "<ContainerProperties><CacheTime>0</CacheTime><BGColor/></ContainerProperties>"
      + "<Segments><Segment ID='0'><Properties/><Data><Datum ID='message' Name='Message' Type='String'>Write to us</Datum></Data></Segment></Segments>"
      + "<BaseComponent Version='1'>/components/contact.component</BaseComponent><SelectedSkin>default</SelectedSkin><Locks><ContainerProperties/><Properties/><Data/></Locks></Component></form-container>");
    // The seed's site is still the demo site, which seed() always uses, while its vpath is the
    // form.
    String[] seeded = seed("/default/main/WORKAREA/wa/forms/contact.form", PreviewModes.EUFORM);
    HttpURLConnection con = get(seeded[1]);
    con.setRequestProperty("Cookie", PreviewClient.IWAUTH_COOKIE_KEY + "=" + seeded[0]);
    assertEquals(200, con.getResponseCode());
    String html = IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
    // Expects the form markup inside a component div with a numbered id, after the begin marker
    // and a style block; [^<]* keeps the style block free of tags.
    assertTrue(html, html.matches("(?s).*<div class=\"iw_component\" id=\"iw_comp\\d+\">\\s*<!--ls:begin\\[component-\\d+\\]-->"
        + "<style>[^<]*</style><form class=\"contact\"[^>]*>Write to us</form>.*"));
  }

  @Test
  public void aLeadListWithoutANameIsRefused() throws Exception
  {
    String[] seeded = seed("/default/main/WORKAREA/wa/sites/demo/leads.page");
    // The same leads page, requested without the Name field.
    HttpURLConnection con = get(seeded[1] + "?Description=Nameless&FirstName=Ada");
    con.setRequestProperty("Cookie", PreviewClient.IWAUTH_COOKIE_KEY + "=" + seeded[0]);
    assertEquals(200, con.getResponseCode());
    String lists = IOUtils.toString(get("/iw-teamsite/action/createList").getInputStream(), StandardCharsets.UTF_8);
    // Checked on the raw text: no saved list mentions the description Nameless.
    assertTrue(lists, !lists.contains("Nameless"));
  }

  static String[] seed(String vpath) throws Exception
  {
    // Uses PAGE mode unless a caller passes another mode.
    return seed(vpath, PreviewModes.PAGE);
  }

  /** Writes the seed of a workarea page for a new session of the content server stand-in: {session, seed URL}. */
  static String[] seed(String vpath, PreviewModes mode) throws Exception
  {
    // A trusted-user client for the OS user. Its session string serves as the seed's session and,
    // in the tests, as the cookie value.
    CSClient client = CSFactory.getFactory(new Properties())
        .getClientForTrustedUser(System.getProperty("user.name"), "master", Locale.getDefault(), "livesite", null);
    String session = client.getContext().getSessionString();
    Seed seed = new Seed();
    seed.setCSClientSession(session);
    seed.setCSUserName(client.getCurrentUser().getName());
    seed.setVPath(vpath);
    // The site's ID and path always come from the demo site, even for a vpath outside it, such as
    // the form.
    Site site = new Site("demo", new String(Files.readAllBytes(new File(System.getProperty("cssdk.root"),
        "default/main/WORKAREA/wa/sites/demo/default.site").toPath()), StandardCharsets.UTF_8));
    site.setPath("/default/main/WORKAREA/wa/sites/demo");
    seed.setSite(site);
    seed.setMode(mode);
    SeedDal.getInstance().write(seed);
    // The seed is written before its URL is returned. For session s and seed id n, the URL is
    // /iw-preview/s/n followed by SEED_SUFFIX.
    return new String[] {session, "/iw-preview/" + session + "/" + seed.getId() + SeedDal.SEED_SUFFIX};
  }

  /**
   * Only opens the connection: nothing is sent until a response method is called, so callers can
   * still set headers.
   */
  static HttpURLConnection get(String path) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
  }

  /**
   * Prefixes an XML declaration and writes the result as UTF-8; the parent folder must already
   * exist.
   */
  static void write(File f, String xml) throws Exception
  {
    Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
  }
}
