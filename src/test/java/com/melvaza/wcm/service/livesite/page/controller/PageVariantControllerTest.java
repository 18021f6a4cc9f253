/*
 * Starts Jetty on a free port with only the authoring web app at /iw-cc, over a temporary content
 * root given by cssdk.root and a work folder named by livesite.workDir, then calls the page
 * variant REST endpoints with plain HttpURLConnection. The project, site and page parts of each
 * URL are the Base64 of a path, built by id. One test asks for the variants of a page under a
 * project where nothing was written and expects a JSON error. The other writes a site, site map,
 * segment rule and page into the workarea, posts a new variant, and checks both the JSON answer
 * and the page file rewritten on disk. The server and root are static and shared by both tests.
 */
package com.melvaza.wcm.service.livesite.page.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The page variant REST API in the authoring web app, started from src/main/iw-cc through its
 * own web.xml on a content server stand-in folder made here.
 */
public class PageVariantControllerTest
{
    static Server server;
    static File root;

    @BeforeClass
    public static void start() throws Exception
    {
        root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        System.setProperty("cssdk.root", root.getPath());
        // The work folder is a sibling of root, its path with "-work" appended, not a folder
        // inside it.
        System.setProperty("livesite.workDir", root.getPath() + "-work");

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
        System.clearProperty("livesite.workDir");
    }

    /**
     * Standard Base64 with padding of the path's UTF-8 bytes, used for each path segment of the
     * REST URLs.
     */
    static String id(String path)
    {
        return Base64.getEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void variantsOfAMissingPageAnswerPageNotFound() throws Exception
    {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // The project path points at a shared workarea where no file was written, so the page
        // cannot be found.
        URL url = new URL("http://localhost:" + port + "/iw-cc/projects/" + id("/iwadmin/main/livesite/global/WORKAREA/shared")
                + "/sites/" + id("sites/demo") + "/pages/" + id("sites/demo/home.page") + "/variants.sitepub");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        // The failure comes back as status 500 with a JSON body, read through getErrorStream
        // because getInputStream throws for error statuses.
        assertEquals(500, con.getResponseCode());
        try (InputStream in = con.getErrorStream())
        {
            JSONObject answer = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            assertEquals("ERROR", answer.getString("status"));
            assertEquals("PageVariantService.pageNotFound", answer.getJSONArray("messages").getString(0));
        }
    }

    static void write(String path, String text) throws Exception
    {
        // Every path is relative to the workarea default/main/WORKAREA/wa that the second test's
        // project id names.
        File f = new File(root, "default/main/WORKAREA/wa/" + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void addedVariantIsSavedIntoThePageWithItsComponent() throws Exception
    {
        // a site whose site map has its id, the default segment and one segment of a rule file in the workarea
        write("sites/demo/default.site", "<Site Version='7.2.0.0' ID='1234'><Directory>demo</Directory><StartPage>home</StartPage>"
            + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
            + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
            + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Resources/><MetaTags/><Login/><Controllers><Pre/><Post/></Controllers>"
            + "<Description/><IsOptimostSecure>false</IsOptimostSecure><Deployment><TargetName>demo</TargetName></Deployment>"
            + "<Globalization><Locale/><MasterSite Id='1234'/></Globalization></Site>");
        // Segment 0 is the default; segment 1 names the rule file written next, and the variant
        // request refers to it by id 1.
        write("sites/demo/default.sitemap", "<site-map id='ya' Version='3.1.1.0'><segment id='0' priority='-1' enabled='true' default='true'"
            + " rule-name='Primary'/><segment id='1' priority='1' enabled='true' rule-name='Morning.segment'/></site-map>");
        write("iwov-resources/segments/Morning.segment", "<Rule Name='Morning'/>");
        write("sites/demo/home.page", "<Page Version='3.1.1.0' ID='5678'><Page_Display_Properties><Title>Home</Title><BackgroundColor/>"
            + "<Background/><Center>false</Center><Width/><PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/>"
            + "<Resources/><MetaTags/><Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content><Component ID='12'>"
            + "<Name>Greeting</Name><ContainerProperties><CacheTime>0</CacheTime></ContainerProperties><Segments><Segment ID='0'>"
            + "<Properties/><Data/></Segment></Segments><BaseComponent Version='1'>/components/greeting.component</BaseComponent>"
            + "<SelectedSkin>default</SelectedSkin><Stylesheet Default='true'><Name>default</Name><XSL>x</XSL></Stylesheet><Locks><ContainerProperties/><Properties/><Data/></Locks>"
            + "</Component>"
            + "</Page_Content></Page>");
        write("sites/demo/.cs-home.page", "creator=author\n");
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // The project id is the same workarea the files were written to, unlike the first test.
        URL url = new URL("http://localhost:" + port + "/iw-cc/projects/" + id("/default/main/WORKAREA/wa")
                + "/sites/" + id("sites/demo") + "/pages/" + id("sites/demo/home.page") + "/variant.sitepub");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // With output enabled, HttpURLConnection sends the JSON body as a POST.
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = con.getOutputStream())
        {
            out.write("{\"name\":\"Morning\",\"segments\":[{\"id\":\"1\",\"name\":\"Morning.segment\"}]}".getBytes(StandardCharsets.UTF_8));
        }

        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream())
        {
            JSONObject variant = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            assertEquals("Morning", variant.getString("name"));
            // Expected false with segment 1 present in both the site map and the segments folder.
            assertEquals(false, variant.getBoolean("hasInvalidSegment"));
        }
        String page = new String(Files.readAllBytes(new File(root, "default/main/WORKAREA/wa/sites/demo/home.page").toPath()), StandardCharsets.UTF_8);
        // The variant is saved into home.page on disk, and the file's content must also hold
        // RenderingEngine="xsl".
        assertTrue(page, page.contains("<name>Morning</name>") && page.contains("RenderingEngine=\"xsl\""));
    }
}
