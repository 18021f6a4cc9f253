/*
 * Writes a site named shop into a temporary sites folder and starts the runtime web app from
 * src/main/webapp on an embedded Jetty server. It then stores a Site row and three user profiles
 * through the app's own Spring beans. Each test sends plain HTTP GETs with redirects not followed,
 * so login and logout results show as status codes and Location headers. Session and login cookies
 * are copied by hand from one response's Set-Cookie into the next request's Cookie header. The
 * helpers page, controller and write build the XML files the runtime reads, and
 * TargetingSetupControllerTest reuses them.
 */
package com.melvaza.livesite.runtime.controller.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.model.content.Site;
import com.melvaza.livesite.p13n.UserProfileService;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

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
 * The login and logout page controllers (LoginController over LoginControllerBase) that a site's pages name,
 * run by the runtime web app's own configuration against the profiles of its database.
 */
public class LoginControllerTest
{
  /**
   * As a class rule the folder exists before start runs and is deleted after stop, so all tests
   * share one set of site files.
   */
  @ClassRule
  public static TemporaryFolder sites = new TemporaryFolder();

  /**
   * The server is shared by every test; get reads its first connector's port, so start must have
   * run first.
   */
  static Server server;

  @BeforeClass
  public static void start() throws Exception
  {
    // This creates sites/shop under the temporary root; its parent, the sites folder, is what
    // livesite.sites.dir names below.
    File site = sites.newFolder("sites", "shop");
    // LoginPage names the login page, which is the page shown when a private page is requested
    // without a login; StartPage home is where a successful login or logout is expected to
    // redirect.
    write(new File(site, "default.site"),
        "<Site Version='7.2.0.0' ID='shop'><Directory>shop</Directory><StartPage>home</StartPage>"
      + "<LoginPage>login</LoginPage><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/>"
      // the site keeps a visitor's login in a cookie (login.cookie) and logs him in from it with the login controller
      + "<Login><Config>" + LdapLoginControllerTest.param("login.cookie", "1")
      + LdapLoginControllerTest.param("login.cookie.object", LoginController.class.getName())
      + LdapLoginControllerTest.param("login.cookie.method", "login") + "</Config></Login>"
      + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='shop'/></Globalization></Site>");
    write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    write(new File(site, "home.page"), page("home", ""));
    // The login and logout pages each run the LoginController method of the same name as a pre
    // controller.
    write(new File(site, "login.page"), page("login", controller("login")));
    write(new File(site, "logout.page"), page("logout", controller("logout")));
    // The replace adds Private='true' to the Page element, which is the only difference from the
    // home page.
    write(new File(site, "private.page"), page("private", "").replace("ID='private'", "ID='private' Private='true'"));
    // The property is set before the server starts, so the web app can read it as it comes up.
    System.setProperty("livesite.sites.dir", site.getParent());

    // Port 0 lets the operating system pick a free port; get asks the connector which one it got.
    server = new Server(0);
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    // With parent-first loading, the web app and the test share the same classes, so the test's
    // static WebApplicationContextUtils.getBean calls reach the app's beans.
    webapp.setParentLoaderPriority(true);
    // A failure while the web app starts is thrown from server.start, failing the class at once
    // instead of each test seeing an unavailable app.
    webapp.setThrowUnavailableOnStartupException(true);
    server.setHandler(webapp);
    server.start();

    // The Site is saved only after start, because the beans it needs exist only once the web app
    // is running.
    Site shop = new Site();
    shop.setId("shop");
    shop.setName("shop");
    DataAccessObjectFactory daos = (DataAccessObjectFactory) WebApplicationContextUtils.getBean("dao.DataAccessObjectFactory");
    daos.getInstance(Site.class).makePersistent(shop);
    UserProfileService profiles = (UserProfileService) WebApplicationContextUtils.getBean(UserProfileService.APP_CONTEXT_ID);
    // bob belongs to shop and eve to no site, which is the case
    // wrongPasswordOrAnotherSitesUserStaysOnTheLoginPage needs.
    profiles.save(profile("bob", new ArrayList<Site>(Collections.singletonList(shop))));
    profiles.save(profile("eve", new ArrayList<Site>()));
    // ann gets the 200-character password used by
    // unreadableLoginCookieShowsThePageAndExpiresTheCookie.
    UserProfile ann = profile("ann", new ArrayList<Site>(Collections.singletonList(shop)));
    ann.setPassword(LONG_PASSWORD);
    profiles.save(ann);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
    // Clearing the property keeps later test classes in the same JVM from inheriting this folder.
    System.clearProperty("livesite.sites.dir");
  }

  @Test
  public void loginRedirectsToTheStartPageAndLogoutRedirectsAway() throws Exception
  {
    // Credentials come as query parameters, and a good pair is expected to give a 302 to the start
    // page.
    HttpURLConnection con = get("/sites/shop/login.page?user=bob&password=secret");
    assertEquals(302, con.getResponseCode());
    assertTrue(con.getHeaderField("Location"), con.getHeaderField("Location").endsWith("/shop/home.page"));

    // This is a fresh connection with no session cookie, and logout is still expected to redirect
    // to home.
    con = get("/sites/shop/logout.page");
    assertEquals(302, con.getResponseCode());
    assertTrue(con.getHeaderField("Location"), con.getHeaderField("Location").endsWith("/shop/home.page"));
  }

  @Test
  public void wrongPasswordOrAnotherSitesUserStaysOnTheLoginPage() throws Exception
  {
    // A 200 means the login page was rendered again instead of a redirect. eve's password is
    // right, but her profile lists no sites.
    assertEquals(200, get("/sites/shop/login.page?user=bob&password=wrong").getResponseCode());
    assertEquals(200, get("/sites/shop/login.page?user=eve&password=secret").getResponseCode());
  }

  @Test
  public void loginPageWithoutCredentialsShowsTheForm() throws Exception
  {
    assertEquals(200, get("/sites/shop/login.page").getResponseCode());
    // Without a session, the private page is expected to answer 200 with the login page's content
    // rather than redirecting.
    HttpURLConnection con = get("/sites/shop/private.page");
    assertEquals(200, con.getResponseCode());
    assertTrue(IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8).contains("<title>login</title>"));
  }

  @Test
  public void loginReturnsToThePrivatePageWithItsQueryString() throws Exception
  {
    // The first request stores the requested page and its query in the session, and its JSESSIONID
    // is then carried into the login request.
    HttpURLConnection con = get("/sites/shop/private.page?item=7");
    assertEquals(200, con.getResponseCode());
    String session = cookie(con, "JSESSIONID");
    con = get("/sites/shop/login.page?user=bob&password=secret");
    // Headers must be set before getResponseCode, because that call is what sends the request.
    con.setRequestProperty("Cookie", session);
    assertEquals(302, con.getResponseCode());
    assertTrue(con.getHeaderField("Location"), con.getHeaderField("Location").endsWith("/shop/private.page?item=7"));
  }

  @Test
  public void visitorLogsInAgainInANewSession() throws Exception
  {
    // Two connections without cookies are two separate sessions, and each login is expected to
    // succeed.
    assertEquals(302, get("/sites/shop/login.page?user=bob&password=secret").getResponseCode());
    assertEquals(302, get("/sites/shop/login.page?user=bob&password=secret").getResponseCode());
  }

  @Test
  public void rememberedLoginCookieLogsTheVisitorIn() throws Exception
  {
    // rmc=on asks for the login to be remembered in the cau cookie.
    HttpURLConnection con = get("/sites/shop/login.page?user=bob&password=secret&rmc=on");
    assertEquals(302, con.getResponseCode());
    String auth = cookie(con, "cau");
    // The length check requires a value after "cau=". String.valueOf keeps the failure message
    // readable when the cookie is missing.
    assertTrue(String.valueOf(auth), auth != null && auth.length() > "cau=".length());

    // a new session with the saved cookie only: logged in, then sent back to the private page
    con = get("/sites/shop/private.page");
    // Only the login cookie is sent, with no session. It is expected to log the visitor in and
    // redirect with a new JSESSIONID.
    con.setRequestProperty("Cookie", auth);
    assertEquals(302, con.getResponseCode());
    String session = cookie(con, "JSESSIONID");
    // With that session alone, the private page's own title shows that the session is logged in.
    con = get("/sites/shop/private.page");
    con.setRequestProperty("Cookie", session);
    assertTrue(IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8).contains("<title>private</title>"));

    con = get("/sites/shop/logout.page");
    // Logout receives both cookies and is expected to expire the login cookie with Max-Age=0.
    con.setRequestProperty("Cookie", session + "; " + auth);
    assertEquals(302, con.getResponseCode());
    assertTrue(con.getHeaderFields().get("Set-Cookie").toString(), con.getHeaderFields().get("Set-Cookie").toString().contains("Max-Age=0"));
  }

  @Test
  public void rememberedLoginCookieKeepsAPasswordWithAnAccent() throws Exception
  {
    UserProfileService profiles = (UserProfileService) WebApplicationContextUtils.getBean(UserProfileService.APP_CONTEXT_ID);
    // zoe gets a copy of bob's site list so that she may log in to shop.
    UserProfile zoe = profile("zoe", new ArrayList<Site>(profiles.findByLogin("bob").getSites()));
    zoe.setPassword("s\u00e9same");
    profiles.save(zoe);
    // %C3%A9 is the UTF-8 percent-encoding of é. The 302 that follows shows that the cookie kept
    // that password intact.
    String auth = cookie(get("/sites/shop/login.page?user=zoe&password=s%C3%A9same&rmc=on"), "cau");
    HttpURLConnection con = get("/sites/shop/private.page");
    con.setRequestProperty("Cookie", auth);
    assertEquals(302, con.getResponseCode());
  }

  /** 200 characters: its length does not fit in a signed byte of the login cookie. */
  static final String LONG_PASSWORD = new String(new char[200]).replace('\0', 'p');

  @Test
  public void unreadableLoginCookieShowsThePageAndExpiresTheCookie() throws Exception
  {
    // Even with the 200-character password, the issued cookie is expected to log ann in.
    String auth = cookie(get("/sites/shop/login.page?user=ann&password=" + LONG_PASSWORD + "&rmc=on"), "cau");
    HttpURLConnection con = get("/sites/shop/private.page");
    con.setRequestProperty("Cookie", auth);
    assertEquals(302, con.getResponseCode());

    // empty, not Base64, cut short
    for (String bad : new String[] { "cau=", "cau=not*base64", auth.substring(0, 24) })
    {
      con = get("/sites/shop/home.page");
      con.setRequestProperty("Cookie", bad);
      // A bad cookie does not block the page. The response is expected to reset cau to an empty
      // value with Max-Age=0.
      assertEquals(bad, 200, con.getResponseCode());
      assertTrue(bad, cookie(con, "cau").equals("cau=") && con.getHeaderFields().get("Set-Cookie").toString().contains("Max-Age=0"));
    }
  }

  /**
   * The helper returns the name=value part of the first Set-Cookie starting with name=, or null if
   * there is none. For example, "cau=abc; Path=/; Max-Age=0" gives "cau=abc". getOrDefault covers
   * responses that have no Set-Cookie header at all.
   */
  static String cookie(HttpURLConnection con, String name)
  {
    for (String c : con.getHeaderFields().getOrDefault("Set-Cookie", Collections.<String>emptyList()))
    {
      if (c.startsWith(name + "="))
      {
        return c.split(";")[0];
      }
    }
    return null;
  }

  /**
   * Every profile built here has the password "secret". Callers pass a fresh ArrayList of sites.
   */
  static UserProfile profile(String name, java.util.List<Site> sites)
  {
    UserProfile profile = new UserProfile();
    profile.setUserName(name);
    profile.setPassword("secret");
    profile.setSites(sites);
    return profile;
  }

  static String controller(String method)
  {
    return "<Controller><Object>com.melvaza.livesite.runtime.controller.impl.LoginController</Object><Method>" + method
        + "</Method></Controller>";
  }

  /**
   * The id becomes both the page ID and its title, which is what tests match, e.g.
   * "<title>login</title>".
   */
  static String page(String id, String preControllers)
  {
    return "<Page Version='3.1.1.0' ID='" + id + "'><Page_Display_Properties><Title>" + id + "</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre>" + preControllers + "</Pre><Post/></Controllers></Page_Display_Properties><Page_Content/></Page>";
  }

  static HttpURLConnection get(String path) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    // Redirects stay unfollowed so a 302 and its Location can be checked. The returned connection
    // is not yet sent, so callers can still add headers.
    con.setInstanceFollowRedirects(false);
    return con;
  }

  static void write(File f, String xml) throws Exception
  {
    // The XML declaration says UTF-8 and the bytes are written in UTF-8, so both agree.
    Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
  }
}
