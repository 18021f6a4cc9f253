/*
 * Starts the authoring web app from src/main/iw-cc in an embedded Jetty server on a free port,
 * over a temporary folder laid out as a content-server tree that holds one page, then asks its
 * /pageConversion service to convert that page. start() must run first: it writes the page, sets
 * the two system properties before the server starts, and then starts Jetty. stop() stops the
 * server and clears both properties, so later test classes in the same JVM do not inherit them.
 */
package com.melvaza.livesite.iw.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * The page conversion service (/pageConversion of the authoring web app's own web.xml) needs the
 * Site Publisher licence, which this installation does not hold: it refuses and writes nothing.
 */
public class PageConversionJobTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static final String SITE = "/default/main/WORKAREA/wa/sites/demo";
    static File root;
    static Server server;

    @BeforeClass
    public static void start() throws Exception
    {
        root = folder.newFolder("cs");
        new File(root, "iwadmin/main").mkdirs();
        // substring(1) drops the leading slash so the virtual path resolves under root:
        // "/default/main/WORKAREA/wa/sites/demo" becomes
        // root/default/main/WORKAREA/wa/sites/demo/home.page.
        File page = new File(root, SITE.substring(1) + "/home.page");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<Page/>".getBytes(StandardCharsets.UTF_8));
        System.setProperty("cssdk.root", root.getPath());
        System.setProperty("livesite.work.dir", folder.newFolder("work").getPath());
        // Port 0 lets Jetty pick a free port; the test reads the real one back from the first
        // connector.
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/iw-cc", "/iw-cc");
        // Parent-first loading makes the web app use the test classpath's classes; throwing on
        // startup failure makes start() fail the whole class instead of leaving an unavailable
        // context behind.
        webapp.setParentLoaderPriority(true);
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

    @Test
    public void conversionIsRefusedWithoutTheSitePublisherLicence() throws Exception
    {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/iw-cc/pageConversion?vpath="
            + SITE + "/home.page&destDir=html").openConnection();
        assertEquals(500, con.getResponseCode());
        // The body of a 500 response can only be read through getErrorStream; getInputStream would
        // throw.
        String error = IOUtils.toString(con.getErrorStream(), StandardCharsets.UTF_8);
        assertTrue(error, error.contains("without a SitePublisher license"));
        // A refused conversion must not even create the html folder in the workarea.
        assertFalse(new File(root, "default/main/WORKAREA/wa/html").exists());
    }
}
