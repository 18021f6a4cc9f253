/*
 * Writes a small site named demo into a temporary sites folder: a site file, a site map, and a
 * home page with two components whose data names an external class and method. It then starts the
 * runtime web app from src/main/webapp on a free port, with livesite.sites.dir pointing at that
 * folder. Each test requests a component's model by its id with an .ajax path and looks for JSON
 * fragments. The user info controller must report no login and the login page URL. The edit link
 * must point at the authoring app on the site's AdminServer.
 */
package com.melvaza.livesite.component.foundation.external;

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
 * Page components whose externals are the foundation UserInfoController and PageEditLink, asked for their
 * models (.ajax) through the runtime web app's own configuration.
 */
public class PageElementsTest
{
  @ClassRule
  public static TemporaryFolder sites = new TemporaryFolder();

  static Server server;

  @BeforeClass
  public static void start() throws Exception
  {
    File site = sites.newFolder("demo");
    // LoginPage login becomes the loginUrl /demo/login.page, and AdminServer localhost:8080 is the
    // host the edit link is built on.
    write(new File(site, "default.site"),
        "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>home</StartPage>"
      + "<LoginPage>login</LoginPage><ErrorPage/><Private>false</Private><AdminServer>localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
    write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    write(new File(site, "home.page"),
        "<Page Version='3.1.1.0' ID='home'><Page_Display_Properties><Title>home</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + component("7", "com.melvaza.livesite.component.foundation.external.p13n.UserInfoController", "handleRequest")
      + component("8", "com.melvaza.livesite.component.foundation.external.pageelement.PageEditLink", "getLivePageEditLink")
      + "</Page_Content></Page>");
    // Set before the server starts and cleared after it stops.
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
  public void anonymousVisitorGetsTheLoginLink() throws Exception
  {
    // The request sends no session or cookie, so the visitor is anonymous.
    String model = model("/demo/home/7.ajax");
    assertTrue(model, model.contains("\"loginUrl\":\"/demo/login.page\""));
    assertTrue(model, model.contains("\"isLoggedIn\":false"));
  }

  @Test
  public void editLinkLeadsToThePageEditorOfTheAuthoringApp() throws Exception
  {
    String model = model("/demo/home/8.ajax");
    // vpath is the page id home, and siteName is the site directory demo.
    assertTrue(model, model.contains("http://localhost:8080/iw-cc/site/page/editLivePage.sitepub?method=editLivePage&vpath=home&siteName=demo"));
    assertTrue(model, model.contains("\"IsRuntime\":true"));
  }

  /**
   * Builds a Component with a single segment whose External names the class and method to call,
   * with CacheTime 0. The id given here is the one the .ajax path uses.
   */
  static String component(String id, String object, String method)
  {
    return "<Component ID='" + id + "'><ContainerProperties><CacheTime>0</CacheTime><BGColor/></ContainerProperties>"
      + "<Segments><Segment ID='0'><Properties/><Data><External><Object Scope='local'>" + object + "</Object>"
      + "<Method>" + method + "</Method></External></Data></Segment></Segments>"
      + "<BaseComponent Version='1'>components/" + id + ".component</BaseComponent><Name>" + id + "</Name>"
      + "<SelectedSkin>default</SelectedSkin></Component>";
  }

  /**
   * Fails on any status other than 200 and reads the response body as UTF-8.
   */
  static String model(String path) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    assertEquals(200, con.getResponseCode());
    return IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
  }

  static void write(File f, String xml) throws Exception
  {
    // Prefixes each file with an XML declaration naming UTF-8, the encoding the bytes are written
    // in.
    Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
  }
}
