/*
 * Starts the runtime web app from src/main/webapp in Jetty and takes the profile service bean from
 * its Spring context, then saves a profile and looks it up by login with and without a password.
 */
package com.melvaza.livesite.p13n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Visitor profiles as the runtime web app's own configuration wires them: bean p13n.UserProfileService over
 * the DAO factory, Hibernate and the H2 database.
 */
public class UserProfileServiceTest
{
  static Server server;

  @BeforeClass
  public static void start() throws Exception
  {
    server = new Server(0);
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    webapp.setParentLoaderPriority(true);
    webapp.setThrowUnavailableOnStartupException(true);
    server.setHandler(webapp);
    // The bean lookup in the test works only after this call has built the app's context, and a
    // failing app makes this call throw before any lookup is tried.
    server.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
  }

  @Test
  public void savedProfileIsFoundByLoginOnlyWithItsPassword() throws Exception
  {
    UserProfileService service = (UserProfileService) WebApplicationContextUtils.getBean(UserProfileService.APP_CONTEXT_ID);
    UserProfile profile = new UserProfile();
    profile.setUserName("ann");
    profile.setPassword("secret");
    profile.setFirstName("Ann");
    // every visitor's profile starts in the default segment (SpringUserProfileFactory)
    profile.getSegments().add(Segment.DEFAULT);
    service.save(profile);

    // The two-argument lookup needs the stored password. The one-argument lookup finds the profile
    // by user name alone, and is used here to read the saved segment name.
    assertEquals("Ann", service.findByLogin("ann", "secret").getFirstName());
    assertEquals(Segment.DEFAULT.getName(), service.findByLogin("ann").getSegmentName());
    // A wrong password gives null rather than an exception.
    assertNull(service.findByLogin("ann", "wrong"));
  }
}
