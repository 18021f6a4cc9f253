/*
 * Builds a temporary site folder with one page per external, starts two servers, and checks each
 * component's model over HTTP. start() writes the site, page, form and messages files into a
 * class-wide temporary folder and points the sites-dir and content-root system properties at them.
 * It then opens a JDK HttpServer with XML and SOAP endpoints for the fetching externals, and boots
 * the web app from src/main/webapp in Jetty on a free port. Each test asks for a component's .ajax
 * model or a whole page and checks substrings of the reply. get() and read() share the Jetty port
 * and never follow redirects, and stop() shuts both servers and clears the properties.
 */
package com.melvaza.livesite.external.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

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
 * The runtime component externals (SQL, Web, SOAPMessage, XML, TestState, Debugging, AnalyticsInfo, the end-user form)
 * and the debug, test-state and form-submission controllers, run
 * from a site's page through the runtime web app's own web.xml and Spring XML, their models asked for as .ajax.
 */
public class ComponentExternalsTest
{
  /**
   * The rule creates this folder before start() and deletes it after stop(), so every file written
   * here lasts for the whole class.
   */
  @ClassRule
  public static TemporaryFolder sites = new TemporaryFolder();

  /**
   * Jetty hosts the web app; get() reads its bound port from the first connector.
   */
  static Server server;
  /**
   * The feed is bound to an ephemeral port, so tests build their URLs from
   * feed.getAddress().getPort().
   */
  static HttpServer feed;

  /**
   * Every file and both system properties are in place before Jetty is started last.
   */
  @BeforeClass
  public static void start() throws Exception
  {
    // The site's folder and its ID are both demo, matching the demo segment in every request path.
    File site = sites.newFolder("sites", "demo");
    write(new File(site, "default.site"),
        "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>home</StartPage>"
      + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
    // The site map is empty.
    write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    // catalog.xml lies at the temporary root, outside the site folder, and component 3 is given
    // its absolute path.
    write(sites.newFile("catalog.xml"), "<catalog><item>Blue kettle</item></catalog>");
    // The last segment of /demo/home/<id>.ajax picks a component by ID, so these IDs must match
    // the tests. The SOAP message is XML-escaped because it sits inside the page XML. Its CITY
    // placeholder is filled from the request's city parameter, which the SOAP test checks through
    // the echoed result. SYSTEM_RANGE(7, 8) yields the two rows X=7 and X=8.
    write(new File(site, "home.page"), page("home", "",
        component("1", "SQL", "executeSqlQuery", "<Datum ID='p' Name='Pool' Type='String'>livesite</Datum>"
          + "<Datum ID='s' Name='SQLStatement' Type='String'>SELECT X FROM SYSTEM_RANGE(7, 8)</Datum>")
      + component("2", "Web", "urlGet", "")
      + component("3", "XML", "getFile",
          "<Datum ID='f' Name='file' Type='String'>" + new File(sites.getRoot(), "catalog.xml").getPath() + "</Datum>")
      + component("4", "TestState", "parameters", "")
      + component("5", "Debugging", "helloWorld", "")
      + component("7", "SOAPMessage", "getSOAPXML", "<Datum ID='m' Name='Message' Type='String'>"
          + "&lt;getWeather xmlns='urn:weather'&gt;&lt;city&gt;CITY&lt;/city&gt;&lt;/getWeather&gt;</Datum>"
          + "<Datum ID='sp' Name='SoapParams' Type='String'>city:CITY</Datum>"
          + "<Datum ID='ns' Name='NameSpaceURI' Type='String'>urn:weather</Datum>")
      + component("8", "AnalyticsInfo", "getAnalyticsData", "")
      + component("9", "SOAPMessage", "getSOAPOptions", "<Datum ID='m' Name='Message' Type='String'>&lt;getCities xmlns='urn:cities'/&gt;</Datum>"
          + "<Datum ID='ns' Name='NameSpaceURI' Type='String'>urn:cities</Datum>")
      + component("10", "SQL", "executeSqlQuery", "<Datum ID='p' Name='Pool' Type='String'>livesite</Datum>"
          + "<Datum ID='s' Name='SQLStatement' Type='String'>SELECT TIMESTAMP '2020-01-02 03:04:05' AS T</Datum>")));
    // state.page has no components and runs only TestStateController as a pre-controller.
    write(new File(site, "state.page"), page("state",
        "<Controller><Object>com.melvaza.livesite.runtime.controller.impl.TestStateController</Object>"
      + "<Method>process</Method></Controller>", ""));
    // jump.page runs only the redirect method of DebugController before rendering.
    write(new File(site, "jump.page"), page("jump",
        "<Controller><Object>com.melvaza.livesite.runtime.controller.impl.DebugController</Object>"
      + "<Method>controllerUrlRedirect</Method></Controller>", ""));
    // a form on a page, its labels localised from the form's messages file under the content root
    write(new File(site, "form.page"), page("form", "", component("6", "FormComponentExternal", "getFormContent", ""))
      .replace("</External>", "</External><Controllers><Controller Name='EUFormSubmissionController'><Object Scope='local'>"
        + "com.melvaza.livesite.runtime.controller.EUFormSubmissionController</Object><Method>handleRequest</Method>"
        + "<Parameters/></Controller></Controllers>")
      .replace("</Page>", "<Forms><form-definition initComponentId='6'><base-form scope='local' version='2'/><ruleset>"
        + "<root-container name='contact' novalidate='false'><item type='text' pathid='t1' name='email' required='true'>"
        + "<label>Email</label><text hinttext=''/></item></root-container></ruleset></form-definition></Forms></Page>"));
    // thanks.page is the target of $PAGE_LINK[thanks] in the submit tests, and its title
    // identifies it in the returned HTML.
    write(new File(site, "thanks.page"), page("thanks", "", ""));
    // The form's root container name contact and its base-form version 2 give this folder path
    // under the content root.
    File messages = new File(sites.getRoot(), "iwov-resources/forms/contact/contact_iwformdata_v2");
    // mkdirs creates every missing folder along the path.
    messages.mkdirs();
    // Keys take the form type.pathid.attribute, so text.t1 matches the text item with pathid t1.
    Files.write(new File(messages, "contact.messages").toPath(),
        "text.t1.label=Your e-mail\ntext.t1.hinttext=name@host\n".getBytes(StandardCharsets.ISO_8859_1));
    // site.getParent() is the sites folder that holds demo.
    System.setProperty("livesite.sites.dir", site.getParent());
    // the content-server stand-in of the preview beans keeps its files apart from other test runs
    System.setProperty("cssdk.root", sites.newFolder("cs").getPath());

    // an HTTP server on this machine for the Web external to fetch from
    feed = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // This endpoint returns a fixed body with Content-Type text/xml, and the Web test expects that
    // header back in the model.
    feed.createContext("/feed.xml", ex -> {
      byte[] body = "<feed><entry>Spring sale</entry></feed>".getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().add("Content-Type", "text/xml");
      // The headers must be sent with the exact body length before any byte of the body is
      // written.
      ex.sendResponseHeaders(200, body.length);
      // Closing the body stream ends the exchange.
      try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    });
    // a SOAP endpoint answering with the city sent in the message body
    feed.createContext("/soap", ex -> {
      // The whole SOAP request body is read into one string.
      String request = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
      // (?s) lets .* cross line breaks, and the lazy group takes the first city element, so
      // "...<city>Oslo</city>..." gives Oslo. Without a city element nothing matches, and city is
      // the whole request.
      String city = request.replaceFirst("(?s).*<city>(.*?)</city>.*", "$1");
      byte[] body = ("<?xml version='1.0' encoding='UTF-8'?><SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'>"
        + "<SOAP-ENV:Body><w:getWeatherResponse xmlns:w='urn:weather'><Result>Sunny in " + city + "</Result>"
        + "</w:getWeatherResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
      // This is the same fixed-length reply pattern as the feed, with the city placed in the
      // Result element.
      ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    });
    // SOAP endpoints answering an option list, and one that is no option list
    for (String list : new String[] {"options", "notoptions"})
    {
      // Each handler captures its own loop value. /options answers one selected Option with
      // Display Oslo and Value osl, and /notoptions answers a Choice element that is no option
      // list.
      feed.createContext("/" + list, ex -> {
        // The ternary picks the content of the Options element for this path.
        String options = list.equals("options") ? "<Option Selected='true'><Display>Oslo</Display><Value>osl</Value></Option>" : "<Choice/>";
        byte[] body = ("<?xml version='1.0' encoding='UTF-8'?><SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'>"
          + "<SOAP-ENV:Body><Options>" + options + "</Options></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
      });
    }
    // The feed is running before Jetty starts.
    feed.start();

    // Port 0 makes Jetty bind a free port.
    server = new Server(0);
    // src/main/webapp is resolved against the working directory, so the tests must run from the
    // project root.
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    // Classes are looked up in the test's class path before the web app's own, so the web app uses
    // the project's compiled classes on that path.
    webapp.setParentLoaderPriority(true);
    // A failed startup makes server.start() throw, which fails the class at once.
    webapp.setThrowUnavailableOnStartupException(true);
    server.setHandler(webapp);
    server.start();
  }

  /**
   * Both servers are stopped and the properties that start() set are cleared.
   */
  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
    System.clearProperty("cssdk.root");
    feed.stop(0);
    System.clearProperty("livesite.sites.dir");
  }

  @Test
  public void sqlExternalGivesTheRowsOfTheNamedPool() throws Exception
  {
    // The model is JSON, and each SQL value appears as a string, so the two rows show as "X":"7"
    // and "X":"8".
    String model = read(get("/demo/home/1.ajax"));
    assertTrue(model, model.contains("\"X\":\"7\"") && model.contains("\"X\":\"8\""));
  }

  @Test
  public void sqlExternalGivesATimestampAsADate() throws Exception
  {
    String model = read(get("/demo/home/10.ajax"));
    // The expected timestamp text keeps a trailing .0 fraction.
    assertTrue(model, model.contains("\"T\":\"2020-01-02 03:04:05.0\""));
  }

  @Test
  public void webExternalGivesTheFetchedDocument() throws Exception
  {
    String url = "http://localhost:" + feed.getAddress().getPort() + "/feed.xml";
    // The target address is URL-encoded into the URL request parameter.
    String model = read(get("/demo/home/2.ajax?URL=" + URLEncoder.encode(url, "UTF-8")));
    assertTrue(model, model.contains("\"entry\":\"Spring sale\"") && model.contains("\"Content-Type\":\"text/xml\""));
  }

  @Test
  public void soapMessageExternalSendsTheFilledMessageAndGivesTheResult() throws Exception
  {
    String url = "http://localhost:" + feed.getAddress().getPort() + "/soap";
    // The city=Oslo parameter fills CITY, and the endpoint echoes it as "Sunny in Oslo".
    String model = read(get("/demo/home/7.ajax?city=Oslo&URL=" + URLEncoder.encode(url, "UTF-8")));
    assertTrue(model, model.contains("Sunny in Oslo"));
  }

  @Test
  public void soapOptionsExternalGivesOnlyAValidOptionList() throws Exception
  {
    // This is the feed's base address; each call appends one of the two option paths.
    String url = "http://localhost:" + feed.getAddress().getPort();
    String model = read(get("/demo/home/9.ajax?URL=" + URLEncoder.encode(url + "/options", "UTF-8")));
    assertTrue(model, model.contains("\"Display\":\"Oslo\"") && model.contains("\"Value\":\"osl\""));
    model = read(get("/demo/home/9.ajax?URL=" + URLEncoder.encode(url + "/notoptions", "UTF-8")));
    // A reply with no Option list must not surface its Choice element in the model.
    assertFalse(model, model.contains("Choice"));
  }

  @Test
  public void analyticsDataGivesTheVisitorsSegmentAndUser() throws Exception
  {
    String model = read(get("/demo/home/8.ajax"));
    // The visitor has not signed in, so the expected values are segment Primary and userid NoUser.
    assertTrue(model, model.contains("\"segment\":\"Primary\"") && model.contains("\"userid\":\"NoUser\""));
  }

  @Test
  public void xmlExternalGivesTheFile() throws Exception
  {
    String model = read(get("/demo/home/3.ajax"));
    // The item element of catalog.xml appears as a JSON field.
    assertTrue(model, model.contains("\"item\":\"Blue kettle\""));
  }

  @Test
  public void testStateDumpsParametersAndItsControllerSetsAHeader() throws Exception
  {
    String model = read(get("/demo/home/4.ajax?colour=teal"));
    // Each request parameter is dumped as a Name and Value pair.
    assertTrue(model, model.contains("\"Name\":\"colour\"") && model.contains("\"Value\":\"teal\""));

    // The key and value parameters give the header name and value that TestStateController sets on
    // the page response.
    HttpURLConnection con = get("/sites/demo/state.page?key=IWOV-HEADER&value=ok");
    assertEquals(200, con.getResponseCode());
    assertEquals("ok", con.getHeaderField("IWOV-HEADER"));
  }

  @Test
  public void debuggingExternalAndRedirectController() throws Exception
  {
    String model = read(get("/demo/home/5.ajax?addOn=there"));
    assertTrue(model, model.contains("Hello World + there"));

    // get() turns off redirect following, so the 302 and its Location header stay visible.
    HttpURLConnection con = get("/sites/demo/jump.page?URL=" + URLEncoder.encode("http://localhost/elsewhere", "UTF-8"));
    assertEquals(302, con.getResponseCode());
    assertEquals("http://localhost/elsewhere", con.getHeaderField("Location"));
  }

  @Test
  public void formExternalGivesTheFormWithLocalisedLabelsAndTheVisitorsValue() throws Exception
  {
    // %40 decodes to @, and the model must carry the visitor's value beside the labels from
    // contact.messages.
    String model = read(get("/demo/form/6.ajax?email=ann%40example.com"));
    assertTrue(model, model.contains("\"label\":\"Your e-mail\"") && model.contains("\"hinttext\":\"name@host\"")
      && model.contains("\"value\":\"ann@example.com\""));
  }

  @Test
  public void formSubmitGoesToTheRedirectPageOnlyWhenValid() throws Exception
  {
    // iwPreActions names the submission controller, and componentID 6 is the form component.
    // RedirectPage decodes to $PAGE_LINK[thanks].
    String submit = "/sites/demo/form.page?submit=1&componentID=6&iwPreActions=EUFormSubmissionController&iw-ls-page-name=form"
      + "&RedirectPage=%24PAGE_LINK%5Bthanks%5D";
    // A valid email sends the visitor to the thanks page.
    String html = read(get(submit + "&email=ann%40example.com"));
    assertTrue(html, html.contains("<title>thanks</title>"));
    // Without the required email the form page is served again.
    html = read(get(submit));
    assertTrue(html, html.contains("<title>form</title>"));
  }

  @Test
  public void formWithoutNovalidateIsCheckedOnSubmit() throws Exception
  {
    // the form of form.page with its root container lacking the novalidate attribute
    File site = new File(sites.getRoot(), "sites/demo");
    // This copies form.page without the novalidate attribute and retitles it plainform. Its Page
    // ID attribute stays form.
    String form = new String(Files.readAllBytes(new File(site, "form.page").toPath()), StandardCharsets.UTF_8)
      .replace(" novalidate='false'", "").replace("<Title>form</Title>", "<Title>plainform</Title>");
    // The page is written after Jetty has started, and the test expects it to be served.
    Files.write(new File(site, "plainform.page").toPath(), form.getBytes(StandardCharsets.UTF_8));
    String submit = "/sites/demo/plainform.page?submit=1&componentID=6&iwPreActions=EUFormSubmissionController"
      + "&iw-ls-page-name=plainform&RedirectPage=%24PAGE_LINK%5Bthanks%5D";
    // Validation still passes with an email, and the visitor reaches thanks.
    String html = read(get(submit + "&email=ann%40example.com"));
    assertTrue(html, html.contains("<title>thanks</title>"));
    // Without novalidate the missing required email is caught, and plainform is shown again.
    html = read(get(submit));
    assertTrue(html, html.contains("<title>plainform</title>"));
  }

  /**
   * The page title equals the id, which the form tests look for in the rendered <title>.
   * preControllers goes inside the Pre element.
   */
  static String page(String id, String preControllers, String components)
  {
    return "<Page Version='3.1.1.0' ID='" + id + "'><Page_Display_Properties><Title>" + id + "</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre>" + preControllers + "</Pre><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + components + "</Page_Content></Page>";
  }

  /**
   * The external class is the runtime externals package plus type. CacheTime 0 and an XSL with one
   * empty root template go with every component.
   */
  static String component(String id, String type, String method, String params)
  {
    return "<Component ID='" + id + "'><Name>C" + id + "</Name><DisplayName>C" + id + "</DisplayName>"
      + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties><Segments><Segment ID='0'><Properties/><Data><External>"
      + "<Parameters>" + params + "</Parameters>"
      + "<Object Scope='local'>com.melvaza.livesite.external.runtime." + type + "</Object><Method>" + method
      + "</Method></External></Data></Segment></Segments><BaseComponent Version='1'>/components/c" + id + ".component</BaseComponent>"
      + "<SelectedSkin>default</SelectedSkin><Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' "
      + "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'/></xsl:stylesheet>]]></XSL></Stylesheet></Component>";
  }

  /**
   * Opening the connection sends no request; it goes out at the first getResponseCode or stream
   * call.
   */
  static HttpURLConnection get(String path) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    // Turning off redirect following lets the tests assert 302 responses themselves.
    con.setInstanceFollowRedirects(false);
    return con;
  }

  /**
   * For status 400 or more the error stream is read, so the body of a failed reply can still be
   * asserted.
   */
  static String read(HttpURLConnection con) throws Exception
  {
    return IOUtils.toString(con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream(), StandardCharsets.UTF_8);
  }

  static void write(File f, String xml) throws Exception
  {
    // Every file gets the same XML declaration, and its bytes are UTF-8 to match it.
    Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
  }
}
