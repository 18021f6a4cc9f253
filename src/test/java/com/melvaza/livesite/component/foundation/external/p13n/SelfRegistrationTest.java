/*
 * Starts the runtime web app in an embedded Jetty server over a temporary demo site whose register
 * page holds one self-registration component. The test then drives that component through its ajax
 * URL. Each submission names the save controller, so doSaveProfile handles the form fields, and
 * the model returned by the request comes back as the body. The test then reads the profile store
 * from the web app's Spring context to confirm what was saved.
 */
package com.melvaza.livesite.component.foundation.external.p13n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvaza.livesite.p13n.UserProfileService;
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
 * The self-registration component (external SelfRegistration.showProfile, controller doSaveProfile) on a page
 * of the runtime web app's own configuration: a submitted form is checked field by field and saved.
 */
public class SelfRegistrationTest
{
  @ClassRule
  public static TemporaryFolder sites = new TemporaryFolder();

  static Server server;

  @BeforeClass
  public static void start() throws Exception
  {
    // The demo folder sits directly under the temporary root, which is the folder the property
    // below names.
    File site = sites.newFolder("demo");
    write(new File(site, "default.site"),
        "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>register</StartPage>"
      + "<LoginPage>login</LoginPage><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
    write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    // The controller is registered under the name save, the value the requests pass as
    // iwPreActions.
    write(new File(site, "register.page"),
        "<Page Version='3.1.1.0' ID='register'><Page_Display_Properties><Title>register</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + "<Component ID='3'><ContainerProperties><CacheTime>0</CacheTime><BGColor/></ContainerProperties>"
      + "<Segments><Segment ID='0'><Properties/><Data>"
      + "<External><Object Scope='local'>com.melvaza.livesite.component.foundation.external.p13n.SelfRegistration</Object>"
      + "<Method>showProfile</Method></External>"
      + "<Controllers><Controller Name='save'><Object Scope='local'>com.melvaza.livesite.component.foundation.external.p13n.SelfRegistration</Object>"
      + "<Method>doSaveProfile</Method></Controller></Controllers>"
      + "</Data></Segment></Segments><BaseComponent Version='1'>components/SelfRegistration.component</BaseComponent>"
      + "<Name>Self Registration</Name><SelectedSkin>default</SelectedSkin></Component></Page_Content></Page>");
    System.setProperty("livesite.sites.dir", sites.getRoot().getPath());

    // Port 0 asks for any free port; submit() reads the bound port from the first connector.
    server = new Server(0);
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    // Parent-first class loading gives the test and the web app the same classes. As a result,
    // WebApplicationContextUtils called from the test sees the context that the web app started.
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
  public void invalidFormIsRefusedFieldByFieldAndValidOneIsSaved() throws Exception
  {
    // Each checked field is wrong in its own way: FirstName is empty, user is not an email
    // address, month 13 and day 40 make no date, and the two passwords differ. LastName is valid.
    String model = submit("FirstName=&LastName=Doe&user=not-an-email&Gender=M&password=a&RetypePassword=b"
        + "&DateOfBirthMonth=13&DateOfBirthDay=40&DateOfBirthYear=1980");
    assertTrue(model, model.contains("\"Field\":\"FirstName\",\"Type\":\"required\""));
    assertTrue(model, model.contains("Username must be a valid email address."));
    assertTrue(model, model.contains("Date of Birth is not a valid date."));
    assertTrue(model, model.contains("\"Field\":\"RetypePassword\",\"Type\":\"nomatch\""));
    // A valid field must not show up among the errors, so the checks are made field by field
    // rather than as one failure for the whole form.
    assertFalse(model, model.contains("\"Field\":\"LastName\""));

    submit("FirstName=Jane&LastName=Doe&user=jane%40example.com&Gender=F&password=pw&RetypePassword=pw"
        + "&DateOfBirthMonth=3&DateOfBirthDay=7&DateOfBirthYear=1980");
    UserProfileService profiles = (UserProfileService) WebApplicationContextUtils.getBean(UserProfileService.APP_CONTEXT_ID);
    // The lookup with the password shows the password was stored with the login, and the lookup by
    // login alone checks a stored field.
    assertNotNull(profiles.findByLogin("jane@example.com", "pw"));
    assertEquals("Jane", profiles.findByLogin("jane@example.com").getFirstName());
  }

  /**
   * Sends the form as query parameters on the component's ajax URL. submit=true and componentID=3
   * aim it at component 3, and iwPreActions=save picks its controller. Any status other than 200
   * fails the test before the body is read.
   */
  static String submit(String form) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port
        + "/demo/register/3.ajax?submit=true&componentID=3&iwPreActions=save&" + form).openConnection();
    assertEquals(200, con.getResponseCode());
    return IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
  }

  static void write(File f, String xml) throws Exception
  {
    Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
  }
}
