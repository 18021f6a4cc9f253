/*
 * Starts an in-memory LDAP directory on a loopback port, writes a site whose login configuration
 * points at that port, and starts the runtime web app on the site folder. The login page's
 * pre-controller is LdapLoginController.login, and user and password are sent as query parameters.
 * A 302 to the home page means the login worked, and a 200 means the login page was shown again.
 * The three users cover a clear password, a hashed password and no password at all.
 */
package com.melvaza.livesite.runtime.controller.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.Base64PasswordEncoderOutputFormatter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryPasswordEncoder;
import com.unboundid.ldap.listener.SaltedMessageDigestInMemoryPasswordEncoder;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ReadOnlyEntry;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Log in against a directory (LdapLoginController, named by the login page) whose address the site's login
 * configuration gives: an in-process LDAP server on localhost.
 */
public class LdapLoginControllerTest
{
  @ClassRule
  public static TemporaryFolder sites = new TemporaryFolder();

  static InMemoryDirectoryServer ldap;
  static Server server;

  @BeforeClass
  public static void start() throws Exception
  {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // Port 0 on the loopback address lets the system choose a free port, which getListenPort reads
    // later.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    // the directory also knows salted SHA-256 passwords (stored as such; clear ones stay clear)
    InMemoryPasswordEncoder ssha = new SaltedMessageDigestInMemoryPasswordEncoder("{SSHA256}",
        Base64PasswordEncoderOutputFormatter.getInstance(), MessageDigest.getInstance("SHA-256"), 8, true, true);
    // With a null primary encoder, clear values are kept as given. Listing the salted encoder as
    // secondary lets a bind check a value already encoded in its scheme, with an 8-byte salt
    // placed after the clear password when hashing and after the digest in the stored value.
    config.setPasswordEncoders(null, ssha);
    ldap = new InMemoryDirectoryServer(config);
    // The base and People entries are added first, since each entry's parent must already be in
    // the directory.
    ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
    ldap.add("dn: ou=People,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: People");
    ldap.add("dn: uid=carol,ou=People,dc=example,dc=com", "objectClass: top", "objectClass: inetOrgPerson",
        "uid: carol", "cn: Carol", "sn: Smith", "userPassword: secret");
    // This entry has no userPassword, so no password can bind as it.
    ldap.add("dn: uid=dave,ou=People,dc=example,dc=com", "objectClass: top", "objectClass: inetOrgPerson",
        "uid: dave", "cn: Dave", "sn: Jones");
    String erin = "uid=erin,ou=People,dc=example,dc=com";
    // The stored value comes from the same encoder the directory checks with, so the plain
    // password matches it only through the salted digest.
    ldap.add("dn: " + erin, "objectClass: top", "objectClass: inetOrgPerson", "uid: erin", "cn: Erin", "sn: Brown",
        "userPassword: " + ssha.encodePassword(new ASN1OctetString("secret"), new ReadOnlyEntry(new Entry(erin)), Collections.emptyList()).stringValue());
    // Listening starts before the site is written, because getListenPort below has a port only
    // once the listener is up.
    ldap.startListening();

    File site = sites.newFolder("club");
    write(new File(site, "default.site"),
        "<Site Version='7.2.0.0' ID='club'><Directory>club</Directory><StartPage>home</StartPage>"
      + "<LoginPage>login</LoginPage><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
      + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
      + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/>"
      + "<Login><Config>" + param("ldap.url", "ldap://localhost:" + ldap.getListenPort())
      + param("ldap.user.attr", "uid") + param("ldap.user.dn", "ou=People,dc=example,dc=com") + "</Config></Login>"
      + "<Controllers><Pre/><Post/></Controllers><Globalization><Locale/><MasterSite Id='club'/></Globalization></Site>");
    write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
    write(new File(site, "home.page"), LoginControllerTest.page("home", ""));
    write(new File(site, "login.page"), LoginControllerTest.page("login",
        "<Controller><Object>com.melvaza.livesite.runtime.controller.impl.LdapLoginController</Object><Method>login</Method></Controller>"));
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
    // Passing true also closes any connections still open to the directory.
    ldap.shutDown(true);
    System.clearProperty("livesite.sites.dir");
  }

  @Test
  public void directoryUserWithHerPasswordIsLoggedIn() throws Exception
  {
    HttpURLConnection con = get("/sites/club/login.page?user=carol&password=secret");
    // A successful login sends the visitor to the site's start page, home.
    assertEquals(302, con.getResponseCode());
    assertTrue(con.getHeaderField("Location"), con.getHeaderField("Location").endsWith("/club/home.page"));

    // A wrong password gives the login page again with status 200, not an error status.
    assertEquals(200, get("/sites/club/login.page?user=carol&password=wrong").getResponseCode());
  }

  @Test
  public void directoryUserWithAHashedPasswordIsLoggedIn() throws Exception
  {
    HttpURLConnection con = get("/sites/club/login.page?user=erin&password=secret");
    assertEquals(302, con.getResponseCode());
    assertTrue(con.getHeaderField("Location"), con.getHeaderField("Location").endsWith("/club/home.page"));
  }

  @Test
  public void noCredentialsUnknownUserOrEntryWithoutPasswordShowTheLoginPage() throws Exception
  {
    assertEquals(200, get("/sites/club/login.page").getResponseCode());
    assertEquals(200, get("/sites/club/login.page?user=nobody&password=secret").getResponseCode());
    // An empty password must not count as a login, even for an entry with no password to compare
    // against.
    assertEquals(200, get("/sites/club/login.page?user=dave&password=").getResponseCode());
  }

  /**
   * Builds one name/value Parameter element for the site's login Config.
   */
  static String param(String name, String value)
  {
    return "<Parameter><Name>" + name + "</Name><Value>" + value + "</Value></Parameter>";
  }

  static HttpURLConnection get(String path) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    // Redirects are not followed, so the 302 to the home page can be seen.
    con.setInstanceFollowRedirects(false);
    return con;
  }

  static void write(File f, String xml) throws Exception
  {
    Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
  }
}
