/*
 * Starts the runtime web app in an embedded Jetty server over a temporary work folder holding a
 * demo site. It puts two blog entries into the runtime database and drives two Blogs components on
 * one page through their ajax URLs. Component 1 lists the entries of a blog and component 2 adds
 * comments. The comment tests then check the stored rows with plain SQL through the web app's data
 * source. The server, the database rows and two system properties are set up once and shared by
 * both tests.
 */
package com.melvaza.livesite.external.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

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
 * A blog component (external Blogs) on a site page, through the runtime web app's own configuration and its
 * database: the entries of a blog listed, and a visitor's comment added to an entry.
 */
public class BlogsTest
{
  @ClassRule
  public static TemporaryFolder work = new TemporaryFolder();

  static Server server;

  @BeforeClass
  public static void start() throws Exception
  {
    // The site lies at sites/demo under the work root, and livesite.work.dir below names that
    // root.
    File site = work.newFolder("sites", "demo");
    write(new File(site, "default.site"),
        "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>home</StartPage>"
      + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
    write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    write(new File(site, "home.page"),
        "<Page Version='3.1.1.0' ID='home'><Page_Display_Properties><Title>blog</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + component("1", "getBlogEntries") + component("2", "handleBlogComments") + "</Page_Content></Page>");
    // Set before start so the web app sees it as it starts; stop() clears both properties.
    System.setProperty("livesite.work.dir", work.getRoot().getPath());
    // the content-server stand-in of the preview beans keeps its files apart from other test runs
    System.setProperty("cssdk.root", work.newFolder("cs").getPath());

    server = new Server(0);
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    // Parent-first class loading gives the test and the web app one copy of
    // WebApplicationContextUtils, so dataSource() returns the web app's own bean.
    webapp.setParentLoaderPriority(true);
    webapp.setThrowUnavailableOnStartupException(true);
    server.setHandler(webapp);
    server.start();

    // a blog entry as indexed from the content server, on the site's branch
    try (Connection con = dataSource().getConnection(); Statement st = con.createStatement())
    {
      // The data source is a bean of the web app, so rows go in only after start. Both entries
      // belong to the blog garden on /default/main, the branch named in default.site.
      st.executeUpdate("INSERT INTO LS_ASSET (ID, ASSET_TYPE, BRANCH, LOCALE, TITLE, BLOG_NAME, CREATION_DATE) "
        + "VALUES ('e1', 'blog-entry', '/default/main', 'en', 'First frost', 'garden', CURRENT_TIMESTAMP)");
      st.executeUpdate("INSERT INTO LS_ASSET (ID, ASSET_TYPE, BRANCH, LOCALE, TITLE, BLOG_NAME, CREATION_DATE) "
        + "VALUES ('e2', 'blog-entry', '/default/main', 'en', 'Late roses', 'garden', CURRENT_TIMESTAMP)");
    }
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
    System.clearProperty("cssdk.root");
    System.clearProperty("livesite.work.dir");
  }

  @Test
  public void listsTheEntriesOfABlogAndAddsAComment() throws Exception
  {
    // The blog name comes only from the request, since each component's Parameters element is
    // empty.
    String model = read(get("/demo/home/1.ajax?blog=garden"));
    assertTrue(model, model.contains("First frost"));

    // The encoded values decode to an email address and a URL, and the returned model must carry
    // the new comment text.
    model = read(get("/demo/home/2.ajax?action=add&entryId=e1&comment=Lovely&author=Ann&email=ann%40example.com&url=http%3A%2F%2Flocalhost%2Fann"));
    assertTrue(model, model.contains("Lovely"));
    // Only this test comments on e1, so the row found is this test's own, whatever order the tests
    // run in.
    try (Connection con = dataSource().getConnection(); Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("SELECT AUTHOR, COMMENT_TEXT FROM LS_BLOG_COMMENT WHERE BLOG_ENTRY_ID = 'e1'"))
    {
      assertTrue(rs.next());
      assertEquals("Ann", rs.getString(1));
      assertEquals("Lovely", rs.getString(2));
    }
  }

  @Test
  public void commentWithoutTheOptionalFieldsIsAdded() throws Exception
  {
    // Only the comment text is sent, with + decoding to a space; author, email and url are left
    // off.
    HttpURLConnection con = get("/demo/home/2.ajax?action=add&entryId=e2&comment=Anonymous+note");
    assertEquals(200, con.getResponseCode());
    try (Connection db = dataSource().getConnection(); Statement st = db.createStatement();
        ResultSet rs = st.executeQuery("SELECT AUTHOR, EMAIL, URL FROM LS_BLOG_COMMENT WHERE BLOG_ENTRY_ID = 'e2'"))
    {
      assertTrue(rs.next());
      // Fields left off are stored as SQL NULL, not as empty strings.
      assertEquals(null, rs.getString(1));
      assertEquals(null, rs.getString(2));
      assertEquals(null, rs.getString(3));
    }
  }

  static DataSource dataSource()
  {
    return (DataSource) WebApplicationContextUtils.getBean("runtime.DataSource");
  }

  /**
   * Builds a component whose external calls the given Blogs method. Its stylesheet template
   * renders nothing, so the tests read the component's model from the ajax URL.
   */
  static String component(String id, String method)
  {
    return "<Component ID='" + id + "'><Name>C" + id + "</Name><DisplayName>C" + id + "</DisplayName>"
      + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties><Segments><Segment ID='0'><Properties/><Data><External>"
      + "<Parameters/><Object Scope='local'>com.melvaza.livesite.external.impl.Blogs</Object><Method>" + method
      + "</Method></External></Data></Segment></Segments><BaseComponent Version='1'>/components/c" + id + ".component</BaseComponent>"
      + "<SelectedSkin>default</SelectedSkin><Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' "
      + "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'/></xsl:stylesheet>]]></XSL></Stylesheet></Component>";
  }

  /**
   * Returns an unsent request and checks no status, so the caller reads or asserts the response.
   */
  static HttpURLConnection get(String path) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
  }

  /**
   * For statuses of 400 and up, getInputStream throws, so the error stream is read instead and the
   * failing body reaches the assertion message.
   */
  static String read(HttpURLConnection con) throws Exception
  {
    return IOUtils.toString(con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream(), StandardCharsets.UTF_8);
  }

  static void write(File f, String xml) throws Exception
  {
    Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
  }
}
