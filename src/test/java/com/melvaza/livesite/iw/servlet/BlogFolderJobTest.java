/*
 * Makes a blog home folder with two subfolders and a plain file in a temporary content root, boots
 * the authoring web app, and calls its /blog service over HTTP. get() asserts status 200 and
 * removes whitespace between tags, so the test can match exact XML fragments. The test lists the
 * blogs, asks for a new entry folder, and then checks that folder on disk.
 */
package com.melvaza.livesite.iw.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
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
 * The blog folder AJAX service (/blog of the authoring web app's own web.xml) on a blog home
 * folder of a workarea of the content server stand-in.
 */
public class BlogFolderJobTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * substring(1) of this vpath gives the matching path under root.
     */
    static final String HOME = "/default/main/WORKAREA/wa/blogs/data";
    static File root;
    static Server server;

    @BeforeClass
    public static void start() throws Exception
    {
        root = folder.newFolder("cs");
        new File(root, "iwadmin/main").mkdirs();
        new File(root, HOME.substring(1) + "/travel").mkdirs();
        new File(root, HOME.substring(1) + "/food").mkdirs();
        // readme.txt is a file, and the expected list holds only the two folders.
        Files.write(new File(root, HOME.substring(1) + "/readme.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        System.setProperty("cssdk.root", root.getPath());
        // The work folder also lives in the temporary folder, so the rule removes it.
        System.setProperty("livesite.work.dir", folder.newFolder("work").getPath());
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/iw-cc", "/iw-cc");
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

    static String get(String path) throws Exception
    {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/iw-cc" + path).openConnection();
        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream())
        {
            // Whitespace-only runs between tags are removed, so "</Blog>\n  <Blog>" becomes
            // "</Blog><Blog>".
            return IOUtils.toString(in, StandardCharsets.UTF_8).replaceAll(">\\s+<", "><");
        }
    }

    @Test
    public void listsTheBlogsOfTheHomeFolderAndMakesAnEntryFolder() throws Exception
    {
        String blogs = get("/blog?method=getAvailableBlogs&vpath=" + HOME);
        // The expected order is food, then travel.
        assertTrue(blogs, blogs.contains("<Blogs><Blog><Name>food</Name></Blog><Blog><Name>travel</Name></Blog></Blogs>"));

        // The 2024 folder does not exist before this call.
        String made = get("/blog?method=createBlogEntryDirectory&vpath=" + HOME + "/travel/2024");
        assertTrue(made, made.contains("<BlogEntryVpath>" + HOME + "/travel/2024</BlogEntryVpath>"));
        // The service must create the folder on disk, not only report its vpath.
        assertTrue(new File(root, HOME.substring(1) + "/travel/2024").isDirectory());
    }
}
