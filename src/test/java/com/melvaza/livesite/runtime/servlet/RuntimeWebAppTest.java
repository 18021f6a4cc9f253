/*
 * Starts the runtime web app from src/main/webapp in Jetty, alongside a small JDK HttpServer that
 * records every message posted to it. start works in a fixed order: a work folder holding a demo
 * site and a tracker map, the livesite.work.dir property, the recording server, then a properties
 * file carrying that server's port, which ECRuntimeUtil.getClientProperties reads, and only then
 * Jetty. The properties file can only be written once the recording server is bound, and it must
 * be read before any tracking request arrives. Tests share the static messages list, so the
 * tracking test's count of one holds only while no other test posts a message. stop shuts down
 * both servers and clears the property.
 */
package com.melvaza.livesite.runtime.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvaza.livesite.runtime.experiencecenter.utils.ECRuntimeUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.web.context.WebApplicationContext;

/**
 * Starts the runtime web app from src/main/webapp through its own web.xml; its experience-center tracking servlet
 * (WEB-INF/ectracker-servlet.xml) posts to a messaging service on this machine.
 */
public class RuntimeWebAppTest
{
  /**
   * As a class rule, the folder is made before start and deleted after stop, so the work and
   * webroot folders last for all tests.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  static Server server;
  static WebAppContext webapp;
  static HttpServer messaging;
  /**
   * Each request to the messaging context adds one entry: the Authorization header, a space, then
   * the request body.
   */
  static List<String> messages = new ArrayList<String>();

  @BeforeClass
  public static void start() throws Exception
  {
    // a site whose tracker map (<livesite.work.dir>/ectracker, named by its branch) gives its entities
    File work = folder.newFolder("work");
    File site = new File(work, "sites/demo");
    site.mkdirs();
    write(new File(site, "default.site"), "<?xml version='1.0' encoding='UTF-8'?>"
      + "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>home</StartPage>"
      + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
    write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    write(new File(site, "home.page"), "<?xml version='1.0' encoding='UTF-8'?><Page Version='3.1.1.0' ID='home'>"
      + "<Page_Display_Properties><Title>Home</Title><PageType><Id>html</Id><Layout>none</Layout></PageType>"
      + "</Page_Display_Properties><Page_Content/></Page>");
    new File(work, "ectracker").mkdirs();
    // The map ties the site file to entity e-site and describes e-site and e-home; e-home's
    // attributes are themselves a JSON string holding campaign=spring, which the tracking test
    // expects as a top-level field of the posted message.
    write(new File(work, "ectracker/mainectracking_.trackermap"), "{\"sites/demo/default.site\":\"e-site\","
      + "\"e-site\":{\"eventType\":8,\"sourceType\":\"site\",\"sourceName\":\"Demo site\",\"fileName\":\"sites/demo/default.site\"},"
      + "\"e-home\":{\"eventType\":8,\"sourceType\":\"page\",\"sourceName\":\"Demo site\",\"fileName\":\"sites/demo/home.page\","
      + "\"attributes\":\"{\\\"campaign\\\":\\\"spring\\\"}\"}}");
    // Set before Jetty starts so the runtime can find the work folder.
    System.setProperty("livesite.work.dir", work.getPath());

    // Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system default.
    messaging = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // Records the request and answers 201; a length of -1 tells HttpServer the response has no
    // body.
    messaging.createContext("/delivery-management-service/receptor/message", exchange -> {
      messages.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
          + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
      exchange.sendResponseHeaders(201, -1);
      exchange.close();
    });
    messaging.start();
    // the messaging service's settings, read once for the whole runtime
    File config = folder.newFolder("webroot", "iwov-resources", "covisintconfig");
    // The base URL carries the recording server's actual port, which is only known once
    // HttpServer.create has bound it.
    write(new File(config, "covisint.properties"), "covisintforec.baseurl=http://localhost:" + messaging.getAddress().getPort()
      + "\ncovisintforec.clientid=client\ncovisintforec.secret=secret\ncovisintforec.tenantid=tenant\ncovisintforec.counter=1\n");
    // Loads the properties from the webroot folder written above before Jetty serves any request.
    ECRuntimeUtil.getClientProperties(new File(folder.getRoot(), "webroot").getPath());

    server = new Server(0);
    // The web app is set up by its own web.xml and served at the root context, with no extra JSP
    // wiring here.
    webapp = new WebAppContext("src/main/webapp", "/");
    webapp.setParentLoaderPriority(true);
    webapp.setThrowUnavailableOnStartupException(true);
    server.setHandler(webapp);
    server.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
    messaging.stop(0);
    System.clearProperty("livesite.work.dir");
  }

  @Test
  public void listenersStartTheRuntime() throws Exception
  {
    // The pid system property is expected to have been set while the web app started.
    assertNotNull(System.getProperty("pid"));
    // The root Spring context being stored in the servlet context shows that the context loader
    // ran at startup.
    assertTrue(webapp.getServletContext().getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE) instanceof WebApplicationContext);
    // Any HTTP status passes; the check is only that the app answers at /.
    assertTrue(get("/").getResponseCode() > 0);
  }

  @Test
  public void trackingEventOfASitesEntityIsPostedToTheMessagingService() throws Exception
  {
    // Entity e-home of site demo is tracked, so exactly one message must reach the recorder.
    assertEquals(200, get("/ectracker/trackingEvent/processEC?entityid=e-home&ecsid=demo&siteUrl=http://localhost/sites/demo/home.page").getResponseCode());
    assertEquals(1, messages.size());
    String message = messages.get(0);
    // The header is Basic followed by base64 of clientid:secret from the properties file, then the
    // space the recorder inserts.
    assertTrue(message, message.startsWith("Basic " + Base64.getEncoder().encodeToString("client:secret".getBytes()) + " "));
    // The body starts after the second space: "Basic " is six characters, so indexOf(' ', 6) finds
    // the space after the encoded credentials.
    JSONObject json = new JSONObject(message.substring(message.indexOf(' ', 6) + 1));
    assertEquals("demo", json.getString("site"));
    assertEquals("sites/demo/home.page", json.getString("file"));
    assertEquals("spring", json.getString("campaign"));
    // schemaSource matches e-home's sourceName, and tenant comes from the properties file.
    assertEquals("page.view", json.getJSONObject("expctr").getString("schemaType"));
    assertEquals("Demo site", json.getJSONObject("expctr").getString("schemaSource"));
    assertEquals("tenant", json.getJSONObject("expctr").getString("tenant"));

    // a site the runtime does not serve, or none, has no tracked entities
    assertEquals(200, get("/ectracker/trackingEvent/processEC?entityid=e-home&ecsid=other").getResponseCode());
    assertEquals(200, get("/ectracker/trackingEvent/processEC?entityid=e-home").getResponseCode());
    // Still one message: neither of the last two requests posted anything, although both answered
    // 200.
    assertEquals(1, messages.size());
  }

  static HttpURLConnection get(String path) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
  }

  static void write(File f, String text) throws Exception
  {
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
