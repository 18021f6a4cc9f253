/*
 * Starts the authoring web app from src/main/iw-cc in Jetty over two temporary folders: a content
 * server root that holds the connector's registry properties, and an account folder for the
 * testing service. It then drives the app's admin, counter and reporting actions over HTTP. The
 * tests read back the files these actions write (the registry, the session map, the counter XML)
 * to check effects that go beyond the responses.
 */
package com.melvaza.livesite.optimost.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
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
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Optimost connector settings, counters and wave report of the authoring web app (its own web.xml), on a content
 * server stand-in folder (with its connector registry) and an Optimost stand-in account made here.
 */
public class OptimostJobsTest
{
    static File root;
    static File registry;
    static File optimost;
    static Server server;

    @BeforeClass
    public static void start() throws Exception
    {
        root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        registry = new File(root, "iwovregistry/TeamSite@localhost/optimost.properties");
        registry.getParentFile().mkdirs();
        // The key and secret here match those of account K1 in accounts.properties below, which
        // lets the connector test reach that account and record its id 501.
        Files.write(registry.toPath(), "serviceUrl=http://localhost:8103/optimost\naccount.key=K1\naccount.secret=S1\nservice.enabled=true\n"
            .getBytes(StandardCharsets.UTF_8));
        optimost = Files.createTempDirectory("optimost").toFile();
        Files.write(new File(optimost, "accounts.properties").toPath(), "account.K1.secret=S1\naccount.K1.id=501\nuser.ann.secret=pw\n"
            .getBytes(StandardCharsets.UTF_8));
        // Both roots are set as system properties before server.start(), and stop() clears them so
        // that later test classes do not inherit them.
        System.setProperty("cssdk.root", root.getPath());
        System.setProperty("optimost.root", optimost.getPath());

        server = new Server(0);
        // Adding AnnotationConfiguration ahead of JettyWebXmlConfiguration makes Jetty scan the
        // app for annotated servlets and container initializers as well as reading its web.xml.
        Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
            AnnotationConfiguration.class.getName());
        WebAppContext webapp = new WebAppContext("src/main/iw-cc", "/iw-cc");
        // Parent-first loading makes the app use the classes on the test classpath. Because
        // startup exceptions are thrown, an app that fails to start stops server.start() and the
        // class setup, rather than answering 503 later.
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
        System.clearProperty("optimost.root");
    }

    static String get(String path) throws Exception
    {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/iw-cc" + path).openConnection();
        // Every call through this helper must answer 200, so an error status fails the test here,
        // before the body is read.
        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream())
        {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void testedConnectorSavesTheAccountItReached() throws Exception
    {
        assertTrue(get("/optimostAdmin/reloadConfig.sitepub").contains("status=\"0\""));
        // testConfig must answer status 1 and, as it does so, write the account id it found into
        // the registry file that is read below.
        assertTrue(get("/optimostAdmin/testConfig.sitepub?connectorId=optimost").contains("status=\"1\""));
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(registry))
        {
            saved.load(in);
        }
        assertEquals("501", saved.getProperty("account.id"));
        assertEquals("true", get("/optimostAdmin/login.sitepub?username=ann&password=pw"));
        assertEquals("false", get("/optimostAdmin/login.sitepub?username=ann&password=wrong"));
    }

    @Test
    public void sessionStringIsTheSignedInUsersContentServerSession() throws Exception
    {
        String session = get("/optimostAdmin/returnSessionString.sitepub");
        assertTrue(session, session.matches("\\w+"));
        Properties sessions = new Properties();
        try (InputStream in = new FileInputStream(new File(root, ".sessions.properties")))
        {
            sessions.load(in);
        }
        // The session string is a key in .sessions.properties under the root, and its value must
        // be the JVM's user.name.
        assertEquals(System.getProperty("user.name"), sessions.getProperty(session));
    }

    @Test
    public void savedCounterIsListedOnceAndRemoved() throws Exception
    {
        String saved = get("/optimostCounter/saveCounter.sitepub?counter.name=visits&counter.description=all+visits");
        assertTrue(saved, saved.startsWith("<success>"));
        assertEquals("<error>Optimost.Counter.Error.Duplicate</error>", get("/optimostCounter/saveCounter.sitepub?counter.name=visits"));

        String dialogPath = "/optimostCounter/manageCountersDialog.sitepub?cwd.vpath=/default/main/WORKAREA/wa/sites/demo/index.page";
        String dialog = get(dialogPath);
        // The model is the text between the dd that opens after the dataModel dt and the next
        // closing dd. 22 is the length of the opening text (4 + 9 + 5 + 4 characters), so the
        // start index lands on the first character of the value.
        String model = dialog.substring(dialog.indexOf("<dt>dataModel</dt><dd>") + 22, dialog.indexOf("</dd>", dialog.indexOf("<dt>dataModel</dt>")));
        // The page escapes the model for HTML, so each &quot; is turned back into a quote before
        // the text is parsed as JSON.
        JSONObject counter = new JSONObject(model.replace("&quot;", "\"")).getJSONArray("counters").getJSONObject(0);
        assertEquals("visits", counter.getString("name"));
        // The first counter saved is stored as counter-1.xml in the folder named after account id
        // 501.
        assertTrue(new File(optimost, "501/counter-1.xml").isFile());

        get("/optimostCounter/removeCounter.sitepub?counterId=" + counter.getString("id"));
        assertTrue(get(dialogPath).contains("&quot;counters&quot;:[]"));
        assertFalse(new File(optimost, "501/counter-1.xml").exists());
    }

    @Test
    public void waveReportRedirectsToTheReportOfThatWave() throws Exception
    {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/iw-cc/optimost/reporting/waveReport.sitepub?id=7")
            .openConnection();
        con.setInstanceFollowRedirects(false);
        assertEquals(302, con.getResponseCode());
        // The target is the registry's serviceUrl followed by the wave summary path, with the id
        // passed on as waveId, 7.
        assertEquals("http://localhost:8103/optimost/reporting/waveSummary?waveId=7", con.getHeaderField("Location"));
    }
}
