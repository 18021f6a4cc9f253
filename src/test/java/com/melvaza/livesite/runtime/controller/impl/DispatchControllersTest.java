/*
 * Writes a one-site folder whose pages carry pre-controllers, starts the runtime web app on it,
 * and requests the pages with chosen User-Agent or Accept-Language headers. Redirect following is
 * off, so each test reads either a 302 and its Location, or a 200 when the controller lets the
 * page render. The page helper builds every page with empty content and puts the given markup
 * inside its Pre controllers.
 */
package com.melvaza.livesite.runtime.controller.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Page pre-controllers of the runtime web app's own configuration that send the visitor elsewhere:
 * MobileController.dispatchToMobilePage (handsets to the mobile/ copy of the page) and
 * LocaleController.dispatchToLocaleSite (to the URL the page names for the visitor's locale).
 */
public class DispatchControllersTest
{
  /**
   * The folder lasts from before start() until after stop(), and its root, not the site folder,
   * becomes livesite.sites.dir.
   */
  @ClassRule
  public static TemporaryFolder sites = new TemporaryFolder();

  static Server server;

  @BeforeClass
  public static void start() throws Exception
  {
    File site = sites.newFolder("demo");
    write(new File(site, "default.site"),
        "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>home</StartPage>"
      + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
    write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    // The filter parameter gives the agent word that marks a handset. The desktop agent in the
    // first test lacks this word and gets the page itself.
    write(new File(site, "home.page"), page("home", "<Controller><Object>" + MobileController.class.getName()
      + "</Object><Method>dispatchToMobilePage</Method><Param Name='mobile.agent.filter'>Android</Param></Controller>"));
    new File(site, "mobile").mkdir();
    // The mobile copy has no pre-controllers, so a handset that follows the redirect gets that
    // page without being sent on again.
    write(new File(site, "mobile/home.page"), page("home", ""));
    // Only a French URL is set here, so a visitor asking for de-DE finds no match and stays on the
    // page.
    write(new File(site, "intl.page"), page("intl", "<Controller><Object>" + LocaleController.class.getName()
      + "</Object><Method>dispatchToLocaleSite</Method><Param Name='localeUrl.fr'>http://localhost/fr/</Param></Controller>"));
    // This page gets the locale through the named determiner class from the lang query parameter,
    // then dispatches using its localeUrl entries for fr and de.
    write(new File(site, "lang.page"), page("lang", "<Controller><Object>" + LocaleController.class.getName()
      + "</Object><Method>siteSpecificLocaleDeterminer</Method><Param Name='determinerClass'>"
      + "com.melvaza.livesite.runtime.impl.locale.LocaleFromQueryParam</Param><Param Name='queryParam'>lang</Param>"
      + "<Param Name='dispatchToLocaleSite'>true</Param><Param Name='localeUrl.fr'>http://localhost/fr/</Param>"
      + "<Param Name='localeUrl.de'>http://localhost/de/</Param></Controller>"));
    System.setProperty("livesite.sites.dir", sites.getRoot().getPath());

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
  public void handsetIsSentToTheMobilePage() throws Exception
  {
    HttpURLConnection con = get("/sites/demo/home.page", "User-Agent", "Mozilla/5.0 (Linux; Android 12)");
    assertEquals(302, con.getResponseCode());
    // Only the end of Location is checked, so whatever comes before the site path does not matter.
    assertTrue(con.getHeaderField("Location"), con.getHeaderField("Location").endsWith("/demo/mobile/home.page"));
    assertEquals(200, get("/sites/demo/home.page", "User-Agent", "Mozilla/5.0 (X11; Linux x86_64)").getResponseCode());
  }

  @Test
  public void phoneWithCapitalMobileInItsAgentIsSentToTheMobilePage() throws Exception
  {
    HttpURLConnection con = get("/sites/demo/home.page", "User-Agent",
        "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) Mobile/15E148 Safari/604.1");
    assertEquals(302, con.getResponseCode());
    assertTrue(con.getHeaderField("Location"), con.getHeaderField("Location").endsWith("/demo/mobile/home.page"));
  }

  @Test
  public void visitorIsSentToTheUrlOfHisLocale() throws Exception
  {
    HttpURLConnection con = get("/sites/demo/intl.page", "Accept-Language", "fr-CA");
    assertEquals(302, con.getResponseCode());
    assertEquals("http://localhost/fr/", con.getHeaderField("Location"));
    assertEquals(200, get("/sites/demo/intl.page", "Accept-Language", "de-DE").getResponseCode());
  }

  @Test
  public void localeOfTheQueryParameterChoosesTheUrl() throws Exception
  {
    // The header asks for de-DE, which also has a URL, so the French redirect shows that the query
    // parameter wins over Accept-Language.
    HttpURLConnection con = get("/sites/demo/lang.page?lang=fr", "Accept-Language", "de-DE");
    assertEquals(302, con.getResponseCode());
    assertEquals("http://localhost/fr/", con.getHeaderField("Location"));
  }

  static String page(String id, String preControllers)
  {
    return "<Page Version='3.1.1.0' ID='" + id + "'><Page_Display_Properties><Title>" + id + "</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre>" + preControllers + "</Pre><Post/></Controllers></Page_Display_Properties><Page_Content/></Page>";
  }

  static HttpURLConnection get(String path, String header, String value) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    // Redirects are not followed, so the 302 and its Location reach the test, and the header is
    // set before any response call sends the request.
    con.setInstanceFollowRedirects(false);
    con.setRequestProperty(header, value);
    return con;
  }

  static void write(File f, String xml) throws Exception
  {
    Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
  }
}
