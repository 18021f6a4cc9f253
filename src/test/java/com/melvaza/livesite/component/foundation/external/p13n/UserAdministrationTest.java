/*
 * Starts the runtime web app in an embedded Jetty server over a temporary demo site whose admin
 * page holds one user-administration component. The test saves two visitor profiles directly into
 * the profile store, then reads the component's model through its ajax URL. A second request names
 * the delete controller with a user name, and the model returned by that same request must list
 * only the profile that remains.
 */
package com.melvaza.livesite.component.foundation.external.p13n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvaza.livesite.p13n.UserProfileService;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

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
 * The visitor-profile administration component (external UserAdministration.showProfileList, controller
 * doDeleteProfile) on a page of the runtime web app's own configuration.
 */
public class UserAdministrationTest
{
  @ClassRule
  public static TemporaryFolder sites = new TemporaryFolder();

  static Server server;

  @BeforeClass
  public static void start() throws Exception
  {
    File site = sites.newFolder("demo");
    write(new File(site, "default.site"),
        "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>admin</StartPage>"
      + "<LoginPage>login</LoginPage><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
    write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    // The controller is registered as delete, the value the test passes as iwPreActions to have
    // doDeleteProfile run.
    write(new File(site, "admin.page"),
        "<Page Version='3.1.1.0' ID='admin'><Page_Display_Properties><Title>admin</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + "<Component ID='3'><ContainerProperties><CacheTime>0</CacheTime><BGColor/></ContainerProperties>"
      + "<Segments><Segment ID='0'><Properties/><Data>"
      + "<External><Object Scope='local'>com.melvaza.livesite.component.foundation.external.p13n.UserAdministration</Object>"
      + "<Method>showProfileList</Method></External>"
      + "<Controllers><Controller Name='delete'><Object Scope='local'>com.melvaza.livesite.component.foundation.external.p13n.UserAdministration</Object>"
      + "<Method>doDeleteProfile</Method></Controller></Controllers>"
      + "</Data></Segment></Segments><BaseComponent Version='1'>components/UserAdministration.component</BaseComponent>"
      + "<Name>User Administration</Name><SelectedSkin>default</SelectedSkin></Component></Page_Content></Page>");
    // Names the temporary root that holds the demo folder. It is set before start and cleared in
    // stop so the setting does not outlive this class.
    System.setProperty("livesite.sites.dir", sites.getRoot().getPath());

    server = new Server(0);
    // Parent-first class loading gives the test and the web app one copy of
    // WebApplicationContextUtils, so the test reaches the web app's own beans.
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
  public void profilesAreListedAndDeletedByUserName() throws Exception
  {
    // The profiles are saved through the web app's service bean, which exists only once start()
    // has run the web app.
    UserProfileService profiles = (UserProfileService) WebApplicationContextUtils.getBean(UserProfileService.APP_CONTEXT_ID);
    profiles.save(profile("ann@example.com"));
    profiles.save(profile("ben@example.com"));

    // An empty query asks for a plain view with no controller, so both saved profiles are listed.
    String model = model("");
    assertTrue(model, model.contains("\"UserName\":\"ann@example.com\""));
    assertTrue(model, model.contains("\"UserName\":\"ben@example.com\""));

    // %40 decodes to @. The delete runs in the same request as the listing, so the model it
    // returns already lacks ben while ann stays.
    model = model("?submit=true&componentID=3&iwPreActions=delete&profileSelectorCtl=ben%40example.com");
    assertTrue(model, model.contains("\"UserName\":\"ann@example.com\""));
    assertFalse(model, model.contains("\"UserName\":\"ben@example.com\""));
  }

  /**
   * Builds an unsaved profile that has only a user name and a fixed password.
   */
  static UserProfile profile(String userName)
  {
    UserProfile profile = new UserProfile();
    profile.setUserName(userName);
    profile.setPassword("pw");
    return profile;
  }

  /**
   * The query is appended unchanged, so callers pass it with its leading question mark or as an
   * empty string. Any status other than 200 fails the test.
   */
  static String model(String query) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/demo/admin/3.ajax" + query).openConnection();
    assertEquals(200, con.getResponseCode());
    return IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
  }

  static void write(File f, String xml) throws Exception
  {
    Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
  }
}
