/*
 * Starts the authoring web app from src/main/iw-cc in an embedded Jetty server on a free port,
 * with a temporary folder as cssdk.root and another as the work directory. It then checks over
 * HTTP that a grid-size preference changed in one request is read back by a later request that
 * carries no session cookie. start() sets both system properties and adds annotation scanning
 * before the server starts. get() builds each URL from the port the connector actually bound.
 * stop() shuts the server and clears the properties so later test classes do not inherit them.
 */
package com.melvaza.livesite.web.user.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Changes one editor preference through the authoring web app's own web.xml and sitepub-servlet.xml;
 * the next session of the user reads it back from the content server stand-in.
 */
public class EditorPreferencesJobTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static Server server;

    @BeforeClass
    public static void start() throws Exception
    {
        File root = folder.newFolder("cs");
        new File(root, "iwadmin/main").mkdirs();
        System.setProperty("cssdk.root", root.getPath());
        System.setProperty("livesite.work.dir", folder.newFolder("work").getPath());
        // Port 0 lets the OS choose a free port; get() reads the bound port back from the first
        // connector.
        server = new Server(0);
        // Puts annotation scanning ahead of jetty-web.xml handling in the server's default
        // configuration list, so annotated classes are configured along with web.xml.
        Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
            AnnotationConfiguration.class.getName());
        WebAppContext webapp = new WebAppContext("src/main/iw-cc", "/iw-cc");
        // Parent-first loading makes the web app use the test classpath's classes.
        webapp.setParentLoaderPriority(true);
        // A failed deployment makes server.start() throw, so the class fails in setup instead of
        // in a later request.
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
        System.clearProperty("cssdk.root");
        System.clearProperty("livesite.work.dir");
    }

    static String get(String path) throws Exception
    {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/iw-cc" + path).openConnection();
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream())
        {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void changedPreferenceIsKeptForTheUsersNextSession() throws Exception
    {
        String before = get("/user/preferences/editorPreferencesForm.sitepub");
        // The form shows the preferences XML escaped; the default GridSize 10 must be present
        // before the update.
        assertTrue(before, before.contains("&lt;GridSize&gt;10&lt;/GridSize&gt;"));
        get("/user/preferences/updateSpecifiedPref.sitepub?prefXpath=/Preferences/PageEdit/GridSize&value=7");
        // a new request without the session cookie: a new session loads the stored preferences
        String after = get("/user/preferences/editorPreferencesForm.sitepub");
        assertTrue(after, after.contains("<title>User/EditorPreferencesForm</title>"));
        assertTrue(after, after.contains("&lt;GridSize&gt;7&lt;/GridSize&gt;"));
    }
}
