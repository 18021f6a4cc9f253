/*
 * Starts Jetty once for the whole class and requests three JSPs over HTTP to check what the ls:
 * tags print. The server serves the runtime web app's src/main/webapp together with a temporary
 * host folder that holds those JSPs. start first writes a demo site (site file, sitemap and one
 * page) under a temporary sites folder and sets livesite.sites.dir to that folder, all before
 * server.start. The JSP container is wired in by hand through a Jasper initializer and an instance
 * manager. Every test goes through get, which reads the port the server was given; stop shuts the
 * server and clears the property.
 */
package com.melvaza.livesite.runtime.rendering.embedded.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A JSP of another application embeds a site page with the ls: tags of WEB-INF/livesite-embedded.tld, rendered
 * through the bean embedded.rendering.RenderingConfig of the runtime web app's own configuration.
 */
public class EmbeddedPageTagTest
{
  /**
   * As a class rule, the folder is made before start and deleted after stop, so the site and JSP
   * files last for all three tests.
   */
  @ClassRule
  public static TemporaryFolder dirs = new TemporaryFolder();

  static Server server;

  @BeforeClass
  public static void start() throws Exception
  {
    // newFolder with two names makes sites/demo under the temporary root; the sites folder above
    // it is the one livesite.sites.dir names, and the JSPs refer to the page as
    // sites/demo/home.page.
    File site = dirs.newFolder("sites", "demo");
    write(new File(site, "default.site"),
        "<?xml version='1.0' encoding='UTF-8'?><Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>home</StartPage>"
      + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
    write(new File(site, "default.sitemap"), "<?xml version='1.0' encoding='UTF-8'?><site-map Version='3.1.1.0'/>");
    // The Description and Keywords here are exactly the values the tests expect the tags to print;
    // Page_Content is left empty.
    write(new File(site, "home.page"),
        "<?xml version='1.0' encoding='UTF-8'?><Page Version='3.1.1.0' ID='home'><Page_Display_Properties><Title>Welcome</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Description>A page shown inside another site</Description>"
      + "<Keywords>demo</Keywords><Resources/><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content/></Page>");
    System.setProperty("livesite.sites.dir", new File(dirs.getRoot(), "sites").getPath());

    File host = dirs.newFolder("host");
    // Each tag's output is framed in brackets or braces so the test can find it: description
    // first, then keywords, then the body inside braces.
    write(new File(host, "embed.jsp"),
        "<%@ taglib uri=\"livesite-embedded\" prefix=\"ls\" %><ls:page src=\"sites/demo/home.page\"/>"
      + "[<ls:metaContent name=\"description\"/>][<ls:metaContent name=\"keywords\"/>]{<ls:body/>}");
    // The D( ) and K( ) markers let the test find the printed description and keywords elements.
    write(new File(host, "head.jsp"),
        "<%@ taglib uri=\"livesite-embedded\" prefix=\"ls\" %><ls:page src=\"sites/demo/home.page\"/>"
      + "D(<ls:meta-description/>)K(<ls:meta-keywords/>)");
    // This JSP names a page that is never written and asks for its description with
    // required=false, so the expected output is an empty bracket pair.
    write(new File(host, "nopage.jsp"),
        "<%@ taglib uri=\"livesite-embedded\" prefix=\"ls\" %><ls:page src=\"sites/demo/nowhere.page\"/>[<ls:metaContent name=\"description\" required=\"false\"/>]");

    // Port 0 lets the system pick a free port, which get reads back from the first connector.
    server = new Server(0);
    WebAppContext webapp = new WebAppContext();
    webapp.setContextPath("/");
    // Both folders form one web root, so the web app's own files and the host JSPs are served side
    // by side.
    webapp.setBaseResource(new ResourceCollection(Resource.newResource("src/main/webapp"), Resource.newResource(host)));
    // The test classpath is searched first, so the web app runs on the same classes as the test.
    webapp.setParentLoaderPriority(true);
    // A startup failure in the web app is thrown out of server.start, which fails the whole class
    // instead of leaving an unavailable context behind.
    webapp.setThrowUnavailableOnStartupException(true);
    // The Jasper initializer lets the context compile JSPs; the
    // ServletContainerInitializersStarter added below runs it when the context starts.
    webapp.setAttribute("org.eclipse.jetty.containerInitializers",
        Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
    // Jasper reads an InstanceManager from this context attribute to create servlet and tag
    // instances.
    webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
    webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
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
  public void jspShowsTheEmbeddedPagesMetadata() throws Exception
  {
    HttpURLConnection con = get("/embed.jsp");
    assertEquals(200, con.getResponseCode());
    String html = IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
    // The two bracketed values are the page's Description and Keywords, in that order, with
    // nothing else inside the brackets.
    assertTrue(html, html.contains("[A page shown inside another site][demo]"));
    // the page's body section, without the page's own body element
    assertTrue(html, html.matches("(?s).*\\{\\s*<div id=\"element1\"></div>\\s*\\}.*"));
  }

  @Test
  public void metaTagsPrintThePagesDescriptionAndKeywords() throws Exception
  {
    String html = IOUtils.toString(get("/head.jsp").getInputStream(), StandardCharsets.UTF_8);
    // The regex allows whitespace around each printed meta element, but the attribute order,
    // content before name, must match exactly.
    assertTrue(html, html.matches("(?s).*D\\(\\s*<meta content=\"A page shown inside another site\" name=\"description\">\\s*\\).*"));
    assertTrue(html, html.matches("(?s).*K\\(\\s*<meta content=\"demo\" name=\"keywords\">\\s*\\).*"));
  }

  @Test
  public void missingPageLeavesTheHostPageStanding() throws Exception
  {
    HttpURLConnection con = get("/nopage.jsp");
    assertEquals(200, con.getResponseCode());
    // The missing page leaves the description empty and still lets the host page answer 200.
    assertTrue(IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8).contains("[]"));
  }

  /**
   * Only opens the connection; the request is sent when the caller first reads the status code or
   * the body.
   */
  static HttpURLConnection get(String path) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
  }

  /**
   * Files.write with no options creates the file or truncates an existing one.
   */
  static void write(File f, String text) throws Exception
  {
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
