/*
 * Starts the runtime web app in an embedded Jetty server over a temporary demo site with a vote
 * page of three poll components and a login page, then votes through each component's ajax URL.
 * The polls differ only in component id, poll id, closing time and whether login is needed. Poll 4
 * is open for an hour, poll 5 closed long ago, and poll 6 is open but needs login. After start, a
 * site record and a profile named ann linked to it are stored through the web app's own beans, so
 * the login page can sign ann in and give a session for poll 6.
 */
package com.melvaza.livesite.component.foundation.external.usergeneratedcontent.polling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvaza.livesite.component.foundation.external.usergeneratedcontent.DuplicateSubmissionException;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.model.content.Site;
import com.melvaza.livesite.p13n.UserProfileService;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.controller.impl.LoginController;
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
 * A poll component (PollingController over DefaultPollingService and the runtime's database) on a page of the
 * runtime web app's own configuration.
 */
public class PollingControllerTest
{
  @ClassRule
  public static TemporaryFolder sites = new TemporaryFolder();

  static Server server;

  @BeforeClass
  public static void start() throws Exception
  {
    File site = sites.newFolder("demo");
    write(new File(site, "default.site"),
        "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>vote</StartPage>"
      + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
      + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
    write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    // Each component has its own poll id, so votes cast by one test never change the counts
    // another test reads, in any order. Poll 6 is poll() with its RequireLogin datum text replaced
    // by true; the replacement matches because datum() writes the value straight after the opening
    // tag.
    write(new File(site, "vote.page"),
        "<Page Version='3.1.1.0' ID='vote'><Page_Display_Properties><Title>vote</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + poll("4", "lunch", System.currentTimeMillis() + 3600000L) + poll("5", "breakfast", 1L)
      + poll("6", "dinner", System.currentTimeMillis() + 3600000L).replace("<Datum Name='RequireLogin' Type='String'>false", "<Datum Name='RequireLogin' Type='String'>true")
      + "</Page_Content></Page>");
    // The login page has no content; its LoginController pre-controller does the work when called
    // with user and password parameters.
    write(new File(site, "login.page"), "<Page Version='3.1.1.0' ID='login'><Page_Display_Properties><Title>login</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre><Controller><Object>" + LoginController.class.getName() + "</Object><Method>login</Method></Controller>"
      + "</Pre><Post/></Controllers></Page_Display_Properties><Page_Content/></Page>");
    System.setProperty("livesite.sites.dir", sites.getRoot().getPath());

    server = new Server(0);
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    // Parent-first class loading gives the test and the web app the same classes, so the beans
    // fetched below through WebApplicationContextUtils are the web app's own.
    webapp.setParentLoaderPriority(true);
    webapp.setThrowUnavailableOnStartupException(true);
    server.setHandler(webapp);
    server.start();

    // a signed-in voter: a profile allowed on the site
    Site demo = new Site();
    demo.setId("demo");
    demo.setName("demo");
    ((DataAccessObjectFactory) WebApplicationContextUtils.getBean("dao.DataAccessObjectFactory")).getInstance(Site.class).makePersistent(demo);
    // The demo site is persisted first so that the profile's site list refers to a stored record.
    UserProfile ann = new UserProfile();
    ann.setUserName("ann");
    ann.setPassword("secret");
    ann.setSites(new ArrayList<Site>(Collections.singletonList(demo)));
    ((UserProfileService) WebApplicationContextUtils.getBean(UserProfileService.APP_CONTEXT_ID)).save(ann);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
    System.clearProperty("livesite.sites.dir");
  }

  @Test
  public void voteIsCountedAndRememberedForTheVoter() throws Exception
  {
    // A first, anonymous vote for soup on the lunch poll; no cookie is sent.
    HttpURLConnection con = get("/demo/vote/4.ajax?submittedCandidateId=soup", null);
    String model = IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
    assertTrue(model, model.contains("\"Success\""));
    String cookie = con.getHeaderField("Set-Cookie");
    // The vote is remembered in a cookie whose name comes from the poll id lunch and whose value
    // is the chosen candidate.
    assertTrue(cookie, cookie.startsWith("poll_lunch_vote=soup"));

    // Sending back only the cookie's name=value part on a plain view shows one vote counted and
    // soup as this voter's choice.
    model = IOUtils.toString(get("/demo/vote/4.ajax", cookie.split(";")[0]).getInputStream(), StandardCharsets.UTF_8);
    assertTrue(model, model.contains("\"totalVoteCount\":1"));
    assertTrue(model, model.contains("\"candidateId\":\"soup\""));
  }

  @Test
  public void closedPollTakesNoVote() throws Exception
  {
    String model = IOUtils.toString(get("/demo/vote/5.ajax?submittedCandidateId=soup", null).getInputStream(), StandardCharsets.UTF_8);
    // Poll 5 closes 1 ms after the epoch, so any vote is refused with this message.
    assertTrue(model, model.contains("Polling is no longer open."));
  }

  @Test
  public void signedInVotersSecondVoteGivesTheError() throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/sites/demo/login.page?user=ann&password=secret").openConnection();
    // Redirects are not followed, so the login response itself, with its 302 status and session
    // cookie, can be read.
    con.setInstanceFollowRedirects(false);
    assertEquals(302, con.getResponseCode());
    String session = con.getHeaderField("Set-Cookie").split(";")[0];

    String model = IOUtils.toString(get("/demo/vote/6.ajax?submittedCandidateId=soup", session).getInputStream(), StandardCharsets.UTF_8);
    assertTrue(model, model.contains("\"Success\""));
    // A second vote in the same signed-in session is refused even for another candidate. The
    // model's Error names DuplicateSubmissionException, and the status is still 200.
    model = IOUtils.toString(get("/demo/vote/6.ajax?submittedCandidateId=salad", session).getInputStream(), StandardCharsets.UTF_8);
    assertTrue(model, model.contains("\"Error\":{\"class\":\"" + DuplicateSubmissionException.class.getName()));
  }

  /**
   * Builds a poll component whose external is PollingController.handleRequest. Its parameters give
   * the poll id, the polling service class, the closing time in epoch milliseconds, whether login
   * is needed, and the candidates soup and salad with their labels.
   */
  static String poll(String id, String pollId, long openThrough)
  {
    return "<Component ID='" + id + "'><ContainerProperties><CacheTime>0</CacheTime><BGColor/></ContainerProperties>"
      + "<Segments><Segment ID='0'><Properties/><Data><External><Object Scope='local'>"
      + PollingController.class.getName() + "</Object><Method>handleRequest</Method><Parameters>"
      + datum("PollId", pollId) + datum("PollingService", DefaultPollingService.class.getName())
      + datum("PollsOpenThrough", String.valueOf(openThrough)) + datum("RequireLogin", "false")
      + datum("Candidate ID", "soup") + datum("Candidate ID", "salad")
      + datum("Candidate Label", "Soup") + datum("Candidate Label", "Salad")
      + "</Parameters></External></Data></Segment></Segments><BaseComponent Version='1'>components/Poll.component</BaseComponent>"
      + "<Name>Poll</Name><SelectedSkin>default</SelectedSkin></Component>";
  }

  static String datum(String name, String value)
  {
    return "<Datum Name='" + name + "' Type='String'>" + value + "</Datum>";
  }

  /**
   * Adds the cookie header only when one is given and fails unless the status is 200. The returned
   * connection has already been sent, so no more headers can be set on it.
   */
  static HttpURLConnection get(String path, String cookie) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    if (cookie != null)
    {
      con.setRequestProperty("Cookie", cookie);
    }
    assertEquals(200, con.getResponseCode());
    return con;
  }

  static void write(File f, String xml) throws Exception
  {
    Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
  }
}
