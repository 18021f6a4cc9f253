/*
 * Runs workflow task beans inside the authoring web app hosted by embedded Jetty, against a
 * temporary cssdk.root, a GreenMail SMTP server and a local HTTP endpoint that records posted
 * status updates. start() writes users.properties, starts the mail and HTTP servers, and points
 * the SMTP host and status-update URL system properties at them before it starts the web app.
 * makeJob() builds a fresh three-task job before each test. run() stores that job as
 * .workflow/1.properties, takes the delegating proxy bean from the web app's Spring context,
 * executes one task and reloads the file. Assertions therefore see the job as it was written back
 * after the task. Two tests instead call the web app's command URLs over HTTP.
 */
package com.melvaza.livesite.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.cssdk.workflow.CSExternalTask;
import com.melvaza.cssdk.workflow.CSURLExternalTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The dependency, page version, thumbnail, validation, error-resolving, e-mail and Twitter URL tasks of a job, run in the authoring web app
 * (src/main/iw-cc, its own web.xml) through the task beans of WEB-INF/applicationContext-workflow.xml
 * and the proxy that finds them by the task's TaskBeanId variable.
 */
public class HeadlessWorkflowTasksTest
{
    /**
     * Used both as the task area and, under root, as the folder the tests write files into.
     */
    static final String WORKAREA = "/default/main/WORKAREA/wa";

    static File root;
    static Server server;
    static WebAppContext webapp;
    static GreenMail smtp;
    static HttpServer twitter;
    /**
     * Request body of the last status update, set on the HTTP server's thread and read by the
     * status-update test.
     */
    static String tweet;
    /**
     * client and job are instance fields, so JUnit's new instance per test method and makeJob()
     * give each test its own.
     */
    CSClient client;
    Properties job;

    @BeforeClass
    public static void start() throws Exception
    {
        root = Files.createTempDirectory("cssdk").toFile();
        System.setProperty("cssdk.root", root.getPath());
        new File(root, "iwadmin/main").mkdirs();
        // The OS user running the tests is made master and is the creator and owner used in
        // makeJob(). editor has an e-mail address and is named as a recipient by the e-mail tests.
        // ann, bob and carl serve the roles data source test.
        write("/users.properties", "user." + System.getProperty("user.name") + ".master=true\nuser.editor.email=editor@example.com\n"
            + "user.ann.roles=editor\nuser.ann.fullName=Ann Lee\nuser.bob.roles=author,reviewer\nuser.carl.roles=author\n");
        int port;
        // GreenMail takes a fixed port, so a free one is found by binding a ServerSocket to port 0
        // and closing it before GreenMail binds.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        smtp = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        System.setProperty("mail.smtp.host", "localhost:" + port);
        twitter = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Stores the form-encoded body and answers 200 with -1, meaning no response body, then
        // closes the exchange.
        twitter.createContext("/statuses/update", exchange -> {
            tweet = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        twitter.start();
        // Built from the port the HTTP server actually bound, since it was created on port 0.
        System.setProperty("livesite.twitter.url", "http://localhost:" + twitter.getAddress().getPort() + "/statuses/update");
        server = new Server(0);
        webapp = new WebAppContext("src/main/iw-cc", "/iw-cc");
        // Parent-first loading keeps CSURLExternalTask the same class for the web app and the
        // test, which getBean with that type in run() relies on.
        webapp.setParentLoaderPriority(true);
        // A failed deployment makes start() throw, so the whole class fails in setup.
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // Each system property set in start() is cleared so later test classes start without them.
        server.stop();
        smtp.stop();
        twitter.stop(0);
        System.clearProperty("cssdk.root");
        System.clearProperty("mail.smtp.host");
        System.clearProperty("livesite.twitter.url");
    }

    @Before
    public void makeJob() throws Exception
    {
        // A trusted client for the OS user, matching the creator, owner and task owners set below.
        client = CSFactory.getFactory(new Properties()).getClientForTrustedUser(System.getProperty("user.name"), null, Locale.ENGLISH, "test", null);
        job = new Properties();
        job.setProperty("name", "Publish");
        job.setProperty("creator", System.getProperty("user.name"));
        job.setProperty("owner", System.getProperty("user.name"));
        job.setProperty("active", "true");
        // Task 1 is an external task whose Success leads to 2 (Review) and Failure to 3 (Fix). 2
        // and 3 start inactive, so whichever becomes active shows the transition taken.
        job.setProperty("tasks", "1,2,3");
        task(1, "Check", "Success,Failure");
        job.setProperty("task.1.successors.Success", "2");
        job.setProperty("task.1.successors.Failure", "3");
        job.setProperty("task.2.name", "Review");
        job.setProperty("task.2.kind", "usertask");
        job.setProperty("task.2.active", "false");
        job.setProperty("task.3.name", "Fix");
        job.setProperty("task.3.kind", "usertask");
        job.setProperty("task.3.active", "false");
    }

    /**
     * Makes task id an active external task in WORKAREA, run by the delegating proxy class and
     * owned by the OS user. transitions is a comma-separated list; the caller sets each successor
     * separately.
     */
    void task(int id, String name, String transitions)
    {
        job.setProperty("task." + id + ".name", name);
        job.setProperty("task." + id + ".kind", "externaltask");
        job.setProperty("task." + id + ".command", "com.melvaza.livesite.spring.workflow.task.DelegatingUrlExternalTaskProxy");
        job.setProperty("task." + id + ".owner", System.getProperty("user.name"));
        job.setProperty("task." + id + ".area", WORKAREA);
        job.setProperty("task." + id + ".active", "true");
        job.setProperty("task." + id + ".transitions", transitions);
    }

    /** Runs task id of the job with the bean beanId and gives back the job as the content server keeps it. */
    Properties run(int id, String beanId) throws Exception
    {
        // The proxy chooses the bean by this task variable, so it is set before the job is
        // written.
        job.setProperty("task." + id + ".variable.TaskBeanId", beanId);
        // Always job 1: each run overwrites this file with the current job field.
        File file = new File(root, ".workflow/1.properties");
        store(job, file);
        // The bean comes from the Spring context the web app built at startup, so it uses the web
        // app's own configuration.
        CSURLExternalTask proxy = WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext()).getBean("workflow.urltask.DelegatingUrlExternalTaskProxy", CSURLExternalTask.class);
        // Only task id is looked up; the third argument is an empty Hashtable.
        proxy.execute(client, (CSExternalTask) client.getTask(id), new Hashtable<String, Object>());
        // The job is reloaded from the file rather than read from the job field, so the result is
        // what the task wrote back.
        Properties after = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            after.load(in);
        }
        return after;
    }

    static void write(String path, String text) throws Exception
    {
        // The leading slash is dropped and the rest resolves under root, e.g. /users.properties
        // becomes root/users.properties.
        File f = new File(root, path.substring(1));
        // Parent folders are created so nested paths like manual/more/b.txt can be written
        // directly.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void dependencyTaskAttachesTheFilesOfAnAttachedFolderInsteadOfIt() throws Exception
    {
        write(WORKAREA + "/manual/a.txt", "a");
        write(WORKAREA + "/manual/more/b.txt", "b");
        // The folder manual is attached; it is expected to be replaced by both files, the nested
        // one included.
        job.setProperty("task.1.files", "manual");
        Properties after = run(1, "workflow.urltask.DependencyTask");
        // Compared as sets because the order of the written file list is not asserted.
        assertEquals(new java.util.TreeSet<String>(java.util.Arrays.asList("manual/a.txt", "manual/more/b.txt")),
            new java.util.TreeSet<String>(java.util.Arrays.asList(after.getProperty("task.1.files").split(","))));
        // Task 2 active means task 1 took its Success transition.
        assertEquals("true", after.getProperty("task.2.active"));
    }

    @Test
    public void setVersionIdTaskGivesEachPageItsNextRevision() throws Exception
    {
        // A site definition and site map beside home.page put the page inside site v.
        write(WORKAREA + "/sites/v/default.site", "<Site Version='7.2.0.0' ID='v'><Directory>v</Directory><StartPage>home</StartPage>"
            + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
            + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
            + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Resources/><MetaTags/><Login/>"
            + "<Controllers><Pre/><Post/></Controllers><Description>V</Description><IsOptimostSecure>false</IsOptimostSecure>"
            + "<Deployment><TargetName>v</TargetName></Deployment><Globalization><Locale/><MasterSite Id='v'/></Globalization></Site>");
        write(WORKAREA + "/sites/v/default.sitemap", "<site-map Version='3.1.1.0'/>");
        write(WORKAREA + "/sites/v/home.page", "<Page Version='3.1.1.0' ID='p1'><Page_Display_Properties><Title>Home</Title>"
            + "<PageType><Id>html</Id><Layout>none</Layout></PageType></Page_Display_Properties><Page_Content/></Page>");
        // The .cs- file beside the page holds its attributes. With revision=4 the page is expected
        // to get Version 5, one past the stored revision.
        write(WORKAREA + "/sites/v/.cs-home.page", "revision=4\ncreator=" + System.getProperty("user.name") + "\n");
        job.setProperty("task.1.files", "sites/v/home.page");
        Properties after = run(1, "workflow.task.SetVersionIdTask");
        String page = new String(Files.readAllBytes(new File(root, WORKAREA + "/sites/v/home.page").toPath()), "UTF-8");
        assertTrue(page, page.contains("<Version>5</Version>"));
        assertEquals("true", after.getProperty("task.2.active"));
    }

    @Test
    public void thumbnailTaskAttachesTheImagesOfThePages() throws Exception
    {
        write(WORKAREA + "/sites/demo/home.page", "<Page/>");
        write(WORKAREA + "/sites/demo/home.png", "png");
        write(WORKAREA + "/sites/demo/plain.page", "<Page/>");
        // home.page has home.png beside it and plain.page has none, so only home.png should join
        // the attached files.
        job.setProperty("task.1.files", "sites/demo/home.page,sites/demo/plain.page");
        Properties after = run(1, "workflow.urltask.ThumbnailTask");
        assertTrue(after.getProperty("task.1.files").contains("sites/demo/home.png"));
        assertFalse(after.getProperty("task.1.files").contains("plain.png"));
        assertEquals("true", after.getProperty("task.2.active"));
    }

    @Test
    public void validationTaskDetachesPrivateAndCollidingFiles() throws Exception
    {
        write(WORKAREA + "/sites/demo/ok.page", "<Page/>");
        write("/default/main/STAGING/sites/demo/ok.page", "<Page/>");
        write(WORKAREA + "/sites/demo/overlap.page", "<Page/>");
        // overlap.page carries the page-collision attribute and also exists in STAGING. ok.page
        // exists in STAGING without that attribute, and docs/new.txt has no STAGING copy.
        write(WORKAREA + "/sites/demo/.cs-overlap.page", "ea.TeamSite/LiveSite/PageCollisions=true\n");
        write("/default/main/STAGING/sites/demo/overlap.page", "<Page/>");
        write(WORKAREA + "/docs/new.txt", "new");
        job.setProperty("task.1.files", "sites/demo/ok.page,sites/demo/overlap.page,docs/new.txt");
        // The files to deploy, keyed by site id as JSON. Only ok.page is expected to remain here
        // and in the task's files.
        job.setProperty("variable.deployable.files_0", "{\"demo\":[\"sites/demo/ok.page\",\"sites/demo/overlap.page\",\"docs/new.txt\"]}");
        Properties after = run(1, "workflow.urltask.ValidationTask");
        assertEquals("sites/demo/ok.page", after.getProperty("task.1.files"));
        // Spaces are removed before comparing, so the JSON writer's spacing does not matter.
        assertEquals("{\"demo\":[\"sites/demo/ok.page\"]}", after.getProperty("variable.deployable.files_0").replace(" ", ""));
        assertEquals("true", after.getProperty("task.2.active"));
    }

    @Test
    public void resolveErrorTaskSendsTheJobBackToTheTaskThatFailed() throws Exception
    {
        // Task 3 becomes an external Resolve task whose single transition, Retry Check, leads back
        // to task 1.
        task(3, "Resolve", "Retry Check");
        job.setProperty("task.3.active", "false");
        job.setProperty("task.3.successors.Retry Check", "1");
        // The job history line recording that task 1, Check, went active.
        job.setProperty("event.0", "TaskGoActive|0|1|Check");
        // No bean has this id, so task 1 fails and its Failure transition activates task 3.
        Properties after = run(1, "no.such.task");
        assertEquals("true", after.getProperty("task.3.active"));
        // with the fault mended, the content server runs the task again when the retry activates it
        job = after;
        write(WORKAREA + "/docs/r.txt", "r");
        // Task 1 now names a bean that runs. Once Retry Check reactivates it, it succeeds: task 2
        // becomes active and tasks 1 and 3 end inactive.
        job.setProperty("task.1.variable.TaskBeanId", "workflow.urltask.DependencyTask");
        after = run(3, "workflow.urltask.ResolveErrorTask");
        assertEquals("false", after.getProperty("task.3.active"));
        assertEquals("false", after.getProperty("task.1.active"));
        assertEquals("true", after.getProperty("task.2.active"));
    }

    @Test
    public void emailTaskMailsTheRecipientsTheJobThroughTheStylesheet() throws Exception
    {
        // The stylesheet sits in the shared e-mail config folder; BodyStylesheet names it by file
        // name only and renders the job name into the body.
        write("/iwadmin/main/livesite/config/WORKAREA/shared/email/notify.xsl", "<xsl:stylesheet version=\"1.0\" "
            + "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\">"
            + "<p>Job <xsl:value-of select=\"/EmailTask/Job/Name\"/></p></xsl:template></xsl:stylesheet>");
        job.setProperty("task.1.variable.Sender", "workflow@example.com");
        // ${jobName} and ${jobId} expand to Publish and 1, giving the subject Publish job 1.
        job.setProperty("task.1.variable.Subject", "${jobName} job ${jobId}");
        // Three recipients: an address, the user editor and an unknown name. The test expects two
        // messages.
        job.setProperty("task.1.variable.Recipients", "a@example.com,editor,nobody");
        job.setProperty("task.1.variable.BodyStylesheet", "notify.xsl");
        Properties after = run(1, "workflow.urltask.EmailTask");
        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(2, mails.length);
        assertEquals("Publish job 1", mails[0].getSubject());
        // The message content is cast to String and must contain the job name rendered by the
        // stylesheet.
        assertTrue(((String) mails[0].getContent()).contains("<p>Job Publish</p>"));
        assertEquals("true", after.getProperty("task.2.active"));
    }

    @Test
    public void emailTaskMailsTheUsersOfARecipientListWithSpacesAfterItsCommas() throws Exception
    {
        write("/iwadmin/main/livesite/config/WORKAREA/shared/email/notify.xsl", "<xsl:stylesheet version=\"1.0\" "
            + "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\">"
            + "<p>Job <xsl:value-of select=\"/EmailTask/Job/Name\"/></p></xsl:template></xsl:stylesheet>");
        job.setProperty("task.1.variable.Sender", "workflow@example.com");
        job.setProperty("task.1.variable.Subject", "${jobName} job ${jobId}");
        // A space follows the comma; both the address and the user editor are still expected to
        // get mail.
        job.setProperty("task.1.variable.Recipients", "a@example.com, editor");
        job.setProperty("task.1.variable.BodyStylesheet", "notify.xsl");
        // GreenMail keeps messages from earlier tests, so only the increase is counted.
        int before = smtp.getReceivedMessages().length;
        try
        {
            run(1, "workflow.urltask.EmailTask");
            assertEquals(2, smtp.getReceivedMessages().length - before);
        }
        finally
        {
            // Purging even when the assertion fails keeps the absolute count in the other e-mail
            // test valid when it runs after this one.
            smtp.purgeEmailFromAllMailboxes();
        }
    }

    @Test
    public void twitterTaskPostsTheSocialUpdate() throws Exception
    {
        job.setProperty("task.1.variable.socialUpdate", "New page & more");
        Properties after = run(1, "workflow.urltask.TwitterPublishTask");
        // The body is form-encoded: spaces become + and & becomes %26.
        assertEquals("status=New+page+%26+more", tweet);
        // the task moves on through its Success transition
        assertEquals("false", after.getProperty("task.1.active"));
        // Task 1 inactive and task 2 active show the Success transition was taken.
        assertEquals("true", after.getProperty("task.2.active"));
    }

    @Test
    public void setMetaTagsTaskGivesEachAttachedFileAnId() throws Exception
    {
        write(WORKAREA + "/tagged/a.txt", "a");
        job.setProperty("task.1.files", "tagged/a.txt");
        // No TaskBeanId is set beforehand; run() sets it for task 1 before storing the job.
        Properties after = run(1, "workflow.urltask.SetMetaTagsTask");
        Properties attributes = new Properties();
        try (InputStream in = new FileInputStream(new File(root, WORKAREA + "/tagged/.cs-a.txt")))
        {
            attributes.load(in);
        }
        // The .cs- attribute file beside a.txt is read back, and its Id attribute must be all
        // digits.
        assertTrue(attributes.toString(), attributes.getProperty("ea.TeamSite/LiveSite/Id", "").matches("\\d+"));
        assertEquals("true", after.getProperty("task.2.active"));
    }

    /** A site of the workarea whose files deploy to the target LiveSiteRuntime, with a page home.page. */
    static void deployableSite(String id) throws Exception
    {
        // TargetName LiveSiteRuntime matches the TargetNodes variable the deployment tests set on
        // task 1.
        write(WORKAREA + "/sites/" + id + "/default.site", "<Site Version='7.2.0.0' ID='" + id + "'><Directory>" + id + "</Directory><StartPage>home</StartPage>"
            + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
            + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
            + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Resources/><MetaTags/><Login/>"
            + "<Controllers><Pre/><Post/></Controllers><Description>" + id.toUpperCase() + "</Description><IsOptimostSecure>false</IsOptimostSecure>"
            + "<Deployment><TargetName>LiveSiteRuntime</TargetName></Deployment><Globalization><Locale/><MasterSite Id='" + id + "'/></Globalization></Site>");
        write(WORKAREA + "/sites/" + id + "/home.page", "<Page/>");
    }

    @Test
    public void deploymentTaskCopiesTheSitesFilesAndTheirCacheListToTheTarget() throws Exception
    {
        deployableSite("d");
        job.setProperty("task.1.files", "sites/d/home.page");
        job.setProperty("task.1.variable.TargetNodes", "LiveSiteRuntime");
        // the files to deploy by target name, as the job starts with it; the task adds its files under their site's target
        job.setProperty("variable.deployable.files_0", "{}");
        // opendeploy.target is read from the system properties and is not set in this class, so it
        // must already be present. Its livesite folder is deleted first so only this run's output
        // is checked.
        File target = new File(System.getProperty("opendeploy.target"), "livesite");
        org.apache.commons.io.FileUtils.deleteDirectory(target);
        Properties after = run(1, "workflow.urltask.DeploymentTask");
        assertEquals("<Page/>", new String(Files.readAllBytes(new File(target, "sites/d/home.page").toPath()), "UTF-8"));
        // Exactly one cache list named cache.LiveSite.* must exist, holding just the deployed
        // page's path.
        File[] cacheLists = target.listFiles((dir, name) -> name.startsWith("cache.LiveSite."));
        assertEquals(1, cacheLists.length);
        assertEquals("sites/d/home.page", new String(Files.readAllBytes(cacheLists[0].toPath()), "UTF-8").trim());
        assertEquals("true", after.getProperty("task.2.active"));
    }

    @Test
    public void aJobsUrlTasksRunFromTheHostsEntryThroughTheirTransitions() throws Exception
    {
        deployableSite("e");
        job.setProperty("tasks", "1,2,3");
        job.setProperty("variable.deployable.files_0", "{}");
        job.setProperty("task.1.files", "sites/e/home.page");
        job.setProperty("task.1.variable.TargetNodes", "LiveSiteRuntime");
        // Success leads to task 3 (Tag) and Failure to task 2 (Review). Task 3's own Success also
        // leads to 2, so the deployed file and the Id attribute show both tasks ran.
        job.setProperty("task.1.successors.Success", "3");
        job.setProperty("task.1.successors.Failure", "2");
        job.setProperty("task.1.variable.TaskBeanId", "workflow.urltask.DeploymentTask");
        task(3, "Tag", "Success");
        job.setProperty("task.3.active", "false");
        job.setProperty("task.3.files", "sites/e/home.page");
        job.setProperty("task.3.successors.Success", "2");
        job.setProperty("task.3.variable.TaskBeanId", "workflow.urltask.SetMetaTagsTask");
        File file = new File(root, ".workflow/1.properties");
        // The job is stored directly rather than through run(), since the command URL below runs
        // the task inside the web app.
        store(job, file);
        File target = new File(System.getProperty("opendeploy.target"), "livesite");
        org.apache.commons.io.FileUtils.deleteDirectory(target);

        int port = ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
        // Runs task 1 through the web app's command entry; the response text is expected to report
        // 2 Review active after the tasks have run.
        String out = IOUtils.toString(new java.net.URL("http://localhost:" + port
            + "/iw-cc/command/iw.workflow.run_external_task?taskid=1").openStream(), "UTF-8");
        assertTrue(out, out.contains("2 Review active"));
        assertEquals("<Page/>", new String(Files.readAllBytes(new File(target, "sites/e/home.page").toPath()), "UTF-8"));
        Properties attributes = new Properties();
        try (InputStream in = new FileInputStream(new File(root, WORKAREA + "/sites/e/.cs-home.page")))
        {
            attributes.load(in);
        }
        assertTrue(attributes.toString(), attributes.getProperty("ea.TeamSite/LiveSite/Id", "").matches("\\d+"));
    }

    @Test
    public void theWorkflowModelersDataSourceAnswersTheUsersOfTheRolesThroughTheHostsEntry() throws Exception
    {
        // The workarea folder must exist for the vpath given to the data source.
        new File(root, WORKAREA).mkdirs();
        int port = ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
        // %7C is the URL-encoded |, so Roles arrives as editor|reviewer and Delimiter as |.
        String out = IOUtils.toString(new java.net.URL("http://localhost:" + port + "/iw-cc/command/iw.datasource"
            + "?class=com.melvaza.livesite.workflow.modeler.UsersWithRolesDataSource&vpath=" + WORKAREA
            + "&Roles=editor%7Creviewer&Delimiter=%7C").openStream(), "UTF-8");
        // The same two users as in the direct data source test, answered as a JSON object with ann
        // before bob.
        assertEquals("{\"ann\":\"Ann Lee\",\"bob\":\"bob\"}", out);
    }

    static void store(Properties props, File file) throws Exception
    {
        // Creates .workflow on first use, since only the root folder exists after start().
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file))
        {
            props.store(out, null);
        }
    }
}
