/*
 * Runs two registry commands through CommandServlet, mounted alone in a Jetty servlet context
 * whose resource base is src/main/iw-cc. start() makes a temporary content root with a users file,
 * sets the signed-in user to author through ui.user, and starts the server. job() and store()
 * write workflow jobs as properties files, which the client later reads. One test checks that
 * removing jobs ends the job of author and leaves the job of editor. The other checks that
 * deleting a store answers 500 with a message and leaves the folder in place.
 */
package com.melvaza.livesite.iw.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.cssdk.workflow.CSWorkflow;
import com.melvaza.ui.base.impl.command.CommandServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs a UI command of this part through the command servlet and the authoring web app's
 * registry, src/main/iw-cc/WEB-INF/commands.xml, on jobs kept by the content server stand-in.
 */
public class CommandRegistryTest
{
    static File root;
    static Server server;

    @BeforeClass
    public static void start() throws Exception
    {
        root = Files.createTempDirectory("cssdk").toFile();
        System.setProperty("cssdk.root", root.getPath());
        // The commands act for author, so the remove test expects only job 1, owned by author, to
        // end.
        System.setProperty("ui.user", "author");
        Properties users = new Properties();
        // Each user gets a key of the form user.<name>.password.
        users.setProperty("user.author.password", "secret");
        users.setProperty("user.editor.password", "secret");
        store(users, new File(root, "users.properties"));

        server = new Server(0);
        // SESSIONS gives the context HTTP sessions. No web.xml is used; only the command servlet
        // is mounted.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/iw-cc");
        context.setResourceBase("src/main/iw-cc");
        // The path segment after /command/ names the command to run.
        context.addServlet(CommandServlet.class, "/command/*");
        server.setHandler(context);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
        System.clearProperty("cssdk.root");
        System.clearProperty("ui.user");
    }

    @Test
    public void removeJobsEndsOnlyTheJobsOfTheSignedInUser() throws Exception
    {
        // Job 1 belongs to author and job 2 to editor, and both start active.
        job(1, "author");
        job(2, "editor");
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port
            + "/iw-cc/command/iw.cmd.livesite.remove.jobs").openConnection();
        assertEquals(200, con.getResponseCode());

        // The client reads job state back from the same root.
        CSClient client = CSFactory.getFactory(new Properties()).getClientForTrustedUser("author", null, Locale.ENGLISH, "test", null);
        assertFalse(new CSWorkflow(client, 1).isActive());
        assertTrue(new CSWorkflow(client, 2).isActive());
    }

    @Test
    public void deletingAStoreIsRefusedWithTheMessageOfTheFileSystemBundle() throws Exception
    {
        // This creates root/default, so the vpath /default exists as a folder.
        new File(root, "default/main").mkdirs();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port
            + "/iw-cc/command/iw.cmd.livesite.team.site.delete?vpath=/default").openConnection();
        // The refusal comes back as status 500.
        assertEquals(500, con.getResponseCode());
        assertTrue(IOUtils.toString(con.getErrorStream(), StandardCharsets.UTF_8).contains("info: default is a store and cannot be deleted."));
        // The folder is still on disk after the refused delete.
        assertTrue(new File(root, "default").isDirectory());
    }

    /**
     * The tasks key holds the single task id, id * 10, so job 2 gets task 20 with keys
     * task.20.name, task.20.kind and task.20.active. The file is .workflow/<id>.properties.
     */
    static void job(int id, String owner) throws Exception
    {
        Properties job = new Properties();
        job.setProperty("name", "Job " + id);
        job.setProperty("owner", owner);
        job.setProperty("active", "true");
        job.setProperty("tasks", Integer.toString(id * 10));
        job.setProperty("task." + (id * 10) + ".name", "Review");
        job.setProperty("task." + (id * 10) + ".kind", "usertask");
        job.setProperty("task." + (id * 10) + ".active", "true");
        store(job, new File(root, ".workflow/" + id + ".properties"));
    }

    static void store(Properties props, File file) throws Exception
    {
        // The parent folders are created, since .workflow does not exist before the first job.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try
        {
            props.store(out, null);
        }
        finally
        {
            // The stream is closed even when store throws.
            out.close();
        }
    }
}
