/*
 * Checks that posting a record's dependent paths to the authoring web app stores them on the
 * record as one extended attribute, and that the dependency processor turns that attribute back
 * into files. start() makes a temporary content root holding one data record and two images under
 * a workarea, and points cssdk.root at it. It then boots src/main/iw-cc in Jetty with annotation
 * scanning added. The test calls setURIs.sitepub, opens the record with a client from CSFactory,
 * and passes it to ExtendedAttributeDependencyProcessor.
 */
package com.melvaza.livesite.formspub.web.dependency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.dependency.impl.ExtendedAttributeDependencyProcessor;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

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
 * The FormsPublisher call that records the files a data content record depends on, through the authoring
 * web app's own web.xml on a content server stand-in folder made here.
 */
public class DependentURIsJobTest
{
    /**
     * AREA is the workarea vpath, and substring(1) drops its leading slash to make a path relative
     * to root.
     */
    static final String AREA = "/default/main/WORKAREA/wa";
    static File root;
    static Server server;

    @BeforeClass
    public static void start() throws Exception
    {
        root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        for (String path : new String[] { "templatedata/news/item/data/first", "images/a.gif", "images/b.gif" })
        {
            // Each vpath maps to a file under the temporary root holding a single byte.
            File file = new File(root, AREA.substring(1) + "/" + path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        }
        // The property is set before Jetty starts.
        System.setProperty("cssdk.root", root.getPath());

        server = new Server(0);
        // AnnotationConfiguration is inserted before JettyWebXmlConfiguration in the server's
        // default list, so annotated classes are scanned at startup.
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

    @Test
    public void dependentURIsAreStoredOnTheRecordAndFoundAsItsDependencies() throws Exception
    {
        String dcr = AREA + "/templatedata/news/item/data/first";
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // dependentURIs is repeated, giving the call two values.
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/iw-cc/formsPub/dependency/setURIs.sitepub?fileVPath="
            + dcr + "&dependentURIs=images/a.gif&dependentURIs=images/b.gif").openConnection();
        assertEquals(200, con.getResponseCode());

        CSClient client = CSFactory.getFactory(new Properties()).getClientForTrustedUser(System.getProperty("user.name"), null,
            Locale.ENGLISH, "test", null);
        CSSimpleFile file = (CSSimpleFile) client.getFile(new CSVPath(dcr));
        // Both values are stored in request order and joined by a semicolon.
        assertEquals("images/a.gif;images/b.gif", file.getExtendedAttribute("TeamSite/LiveSite/DependentURIs").getValue());

        ExtendedAttributeDependencyProcessor processor = new ExtendedAttributeDependencyProcessor();
        processor.setExtendedAttributes(Arrays.asList("TeamSite/LiveSite/DependentURIs"));
        processor.setModifiedFilesOnly(false);
        // Each stored path yields one file, giving 2.
        assertEquals(2, processor.process(file, client).size());
        // A file returned by the processor must equal the one fetched again by its vpath.
        assertTrue(processor.process(file, client).contains(client.getFile(new CSVPath(AREA + "/images/b.gif"))));
    }
}
