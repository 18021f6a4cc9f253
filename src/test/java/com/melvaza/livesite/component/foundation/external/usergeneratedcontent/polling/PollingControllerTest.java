package com.melvaza.livesite.component.foundation.external.usergeneratedcontent.polling;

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
    write(new File(site, "vote.page"),
        "<Page Version='3.1.1.0' ID='vote'><Page_Display_Properties><Title>vote</Title>"
      + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
      + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
      + poll("4", "lunch", System.currentTimeMillis() + 3600000L) + poll("5", "breakfast", 1L) + "</Page_Content></Page>");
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
  public void voteIsCountedAndRememberedForTheVoter() throws Exception
  {
    HttpURLConnection con = get("/demo/vote/4.ajax?submittedCandidateId=soup", null);
    String model = IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
    assertTrue(model, model.contains("\"Success\""));
    String cookie = con.getHeaderField("Set-Cookie");
    assertTrue(cookie, cookie.startsWith("poll_lunch_vote=soup"));

    model = IOUtils.toString(get("/demo/vote/4.ajax", cookie.split(";")[0]).getInputStream(), StandardCharsets.UTF_8);
    assertTrue(model, model.contains("\"totalVoteCount\":1"));
    assertTrue(model, model.contains("\"candidateId\":\"soup\""));
  }

  @Test
  public void closedPollTakesNoVote() throws Exception
  {
    String model = IOUtils.toString(get("/demo/vote/5.ajax?submittedCandidateId=soup", null).getInputStream(), StandardCharsets.UTF_8);
    assertTrue(model, model.contains("Polling is no longer open."));
  }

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
