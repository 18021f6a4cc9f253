package com.melvaza.livesite.workflow.web.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Web (CGI) tasks of a job, run over HTTP through the authoring web app's web task controller
 * (/workflow/webTask/execute.sitepub) and the task beans of WEB-INF/applicationContext-workflow.xml.
 */
public class WebTasksTest
{
    static final String WORKAREA = "default/main/WORKAREA/wa/";

    static File root;
    static Server server;

    @BeforeClass
    public static void start() throws Exception
    {
        root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        System.setProperty("cssdk.root", root.getPath());
        server = new Server(0);
        Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
            AnnotationConfiguration.class.getName());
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
    }

    /** Writes job 1 whose CGI task 1 runs the task bean beanId with the given variables (name, value pairs). */
    static void job(String beanId, String files, String... variables) throws Exception
    {
        Properties job = new Properties();
        job.setProperty("name", "Translate");
        job.setProperty("active", "true");
        job.setProperty("tasks", "1");
        job.setProperty("task.1.name", "Check");
        job.setProperty("task.1.kind", "cgitask");
        job.setProperty("task.1.area", "/" + WORKAREA.substring(0, WORKAREA.length() - 1));
        job.setProperty("task.1.files", files);
        job.setProperty("task.1.active", "true");
        job.setProperty("task.1.variable.DelegateBeanId", beanId);
        for (int i = 0; i < variables.length; i += 2)
        {
            job.setProperty("task.1.variable." + variables[i], variables[i + 1]);
        }
        File file = new File(root, ".workflow/1.properties");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file))
        {
            job.store(out, null);
        }
    }

    static String get(String path) throws Exception
    {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/iw-cc" + path).openConnection();
        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream())
        {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    static void write(String path, String text) throws Exception
    {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void messageTaskShowsTheJobsHeadingAndMessage() throws Exception
    {
        job("workflow.task.MessageTask", "", "Heading", "Review done", "Message", "Please publish");
        String view = get("/workflow/webTask/execute.sitepub?taskid=1");
        assertTrue(view, view.contains("<h1>workflow/MessageTask</h1>"));
        assertTrue(view, view.contains("<dt>MessageWebTask.Heading</dt><dd>Review done</dd>"));
        assertTrue(view, view.contains("<dt>MessageWebTask.Message</dt><dd>Please publish</dd>"));
    }

    @Test
    public void translationCheckListsTheAssetsNotYetTranslated() throws Exception
    {
        write(WORKAREA + "sites/demo/fr/a.page", "<Page/>");
        write(WORKAREA + "sites/demo/fr/.cs-a.page", "ea.G11N/TranslationStatus=IN_PROGRESS\n");
        write(WORKAREA + "sites/demo/fr/b.page", "<Page/>");
        write(WORKAREA + "sites/demo/fr/.cs-b.page", "ea.G11N/TranslationStatus=TRANSLATION_NEEDED\n");
        write(WORKAREA + "sites/demo/fr/c.page", "<Page/>");
        job("workflow.task.AssetTranslateStatusCheckTask", "sites/demo/fr/a.page,sites/demo/fr/b.page,sites/demo/fr/c.page");
        String answer = get("/workflow/webTask/execute.sitepub?taskid=1&method=checkUntranslatedAssets");
        assertTrue(answer, answer.contains("<WebTaskResponse>"));
        String json = answer.replaceAll("(?s).*<json>(.*)</json>.*", "$1").replace("&quot;", "\"");
        assertTrue(json, json.contains("\"IN_PROGRESS\":[[\"a.page\",\"sites/demo/fr\"]]"));
        assertTrue(json, json.contains("\"TRANSLATION_NEEDED\":[[\"b.page\",\"sites/demo/fr\"]]"));
    }

    @Test
    public void transformationTaskWritesAndAttachesTheTransformedFiles() throws Exception
    {
        write(WORKAREA + "data/news.xml", "<news><title>Launch</title></news>");
        write(WORKAREA + "xsl/feed.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:template match=\"/\"><item><xsl:value-of select=\"/news/title\"/></item></xsl:template></xsl:stylesheet>");
        job("workflow.task.TransformationTask", "data/news.xml", "InputFilePattern", "data/(.*)\\.xml",
            "OutputFilePattern", "feed/$1.rss", "StyleSheetLocation", "xsl/feed.xsl");
        assertTrue(get("/workflow/webTask/execute.sitepub?taskid=1&method=transformFiles").contains("<WebTaskResponse>"));
        String out = new String(Files.readAllBytes(new File(root, WORKAREA + "feed/news.rss").toPath()), StandardCharsets.UTF_8);
        assertTrue(out, out.contains("<item>Launch</item>"));
        Properties after = new Properties();
        try (InputStream in = Files.newInputStream(new File(root, ".workflow/1.properties").toPath()))
        {
            after.load(in);
        }
        assertEquals("data/news.xml,feed/news.rss", after.getProperty("task.1.files"));
    }

    static String id(String path) throws Exception
    {
        Properties attributes = new Properties();
        File side = new File(root, WORKAREA + path.replaceAll("([^/]+)$", ".cs-$1"));
        if (side.exists())
        {
            try (InputStream in = Files.newInputStream(side.toPath()))
            {
                attributes.load(in);
            }
        }
        return attributes.getProperty("ea.TeamSite/LiveSite/Id");
    }

    @Test
    public void setMetaTagsTaskGivesTheFilesWithoutAnIdANewOne() throws Exception
    {
        write(WORKAREA + "tags/a.txt", "a");
        write(WORKAREA + "tags/b.txt", "b");
        write(WORKAREA + "tags/.cs-b.txt", "ea.TeamSite/LiveSite/Id=b1\n");
        job("workflow.task.SetMetaTagsTask", "tags/a.txt,tags/b.txt");
        assertTrue(get("/workflow/webTask/execute.sitepub?taskid=1&method=setTags").contains("<WebTaskResponse>"));
        assertTrue(id("tags/a.txt"), id("tags/a.txt").matches("\\d+"));
        assertEquals("b1", id("tags/b.txt"));
    }

    @Test
    public void setMetaTagsCommandTagsTheFilesOfTheTask() throws Exception
    {
        write(WORKAREA + "cmd/c.txt", "c");
        job("workflow.task.MessageTask", "cmd/c.txt");
        assertEquals("forward: success", get("/command/iw.cmd.livesite.set.meta.tags?vpath=/" + WORKAREA + "cmd&taskid=1").trim());
        assertTrue(id("cmd/c.txt"), id("cmd/c.txt").matches("\\d+"));
    }
}
