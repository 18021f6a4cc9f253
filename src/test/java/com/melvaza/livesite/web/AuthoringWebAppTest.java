/*
 * Boots the authoring web app from src/main/iw-cc once for the whole class, in an embedded Jetty
 * server on a free port, over a temporary content root set as cssdk.root. The tests then drive its
 * commands, controllers and Spring beans. Every test writes the files it needs under the shared
 * root, so files made by one test stay for the others, and most tests use a workarea folder of
 * their own. Most requests go through get, which fails on any status other than 200; tests that
 * expect an error open their own connection and read the error stream.
 */
package com.melvaza.livesite.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvaza.livesite.business.BusinessTask;
import com.melvaza.livesite.campaign.Lead;
import com.melvaza.livesite.campaign.LeadList;
import com.melvaza.livesite.campaign.service.LeadListService;
import com.melvaza.livesite.common.servlet.Startup;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.optimost.CounterDao;
import com.melvaza.livesite.optimost.model.Counter;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.spring.hibernate.OpenSessionsInViewHelper;
import com.melvaza.livesite.spring.hibernate.web.filter.OpenSessionsInViewFilter;
import com.melvaza.livesite.task.BaseCallableTask;
import com.melvaza.livesite.task.DefaultTaskStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Starts the authoring web app from src/main/iw-cc through its own web.xml, on a content server
 * stand-in folder made here, and runs its jobs over HTTP.
 */
public class AuthoringWebAppTest
{
    /**
     * This temporary content root is shared by all tests and is not deleted here.
     */
    static File root;
    /**
     * The web app's working folder, whose emptying on shutdown is checked in stop.
     */
    static File workDir;
    /**
     * The server is started on port 0; get and the other tests read the actual port from its first
     * connector.
     */
    static Server server;
    static WebAppContext webapp;

    @BeforeClass
    public static void start() throws Exception
    {
        root = Files.createTempDirectory("cssdk").toFile();
        // the store the backing store service makes its branches in, and a site page in a workarea
        new File(root, "iwadmin/main").mkdirs();
        File page = new File(root, "default/main/WORKAREA/wa/sites/demo/index.page");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<Page/>".getBytes(StandardCharsets.UTF_8));
        // This second workarea has the demo site folder but no page in it, so the edit link test
        // can check that it is left out.
        new File(root, "default/main/WORKAREA/other/sites/demo").mkdirs();
        // Resolved the same way stop expects the web app's working folder to be:
        // livesite.work.dir, or target/livesite when unset, plus iw-cc-work.
        workDir = new File(System.getProperty("livesite.work.dir", "target/livesite"), "iw-cc-work");
        // This is set before the server starts, because the boot test expects branches to be
        // created under this root during startup.
        System.setProperty("cssdk.root", root.getPath());

        // Port 0 lets the operating system pick a free port.
        server = new Server(0);
        // JSP views: the servlet container initializers (Jasper) run as in the jetty-maven-plugin
        Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
            AnnotationConfiguration.class.getName());
        webapp = new WebAppContext("src/main/iw-cc", "/iw-cc");
        // Parent-first loading makes the web app use the classes on the test classpath, the same
        // ones the tests cast beans to and query, such as Startup.
        webapp.setParentLoaderPriority(true);
        // If the web app fails to start, server.start throws, so the whole class fails at once
        // instead of every request returning errors.
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // This folder is made just before shutdown, so the checks after stop show that the working
        // folder was emptied but kept.
        File scratch = new File(workDir, "session");
        scratch.mkdirs();
        server.stop();
        System.clearProperty("cssdk.root");
        // ClearTempDirListener empties the working directory on shutdown but keeps it
        assertFalse(scratch.exists());
        assertTrue(workDir.isDirectory());
    }

    static String get(String path) throws Exception
    {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/iw-cc" + path).openConnection();
        // The status is asserted before reading, since HttpURLConnection.getInputStream throws on
        // error statuses.
        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream())
        {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void bootMakesTheLiveSiteBranchesAndServesTheStatusPage() throws Exception
    {
        assertTrue(Startup.isInitialized());
        assertTrue(new File(root, "iwadmin/main/livesite/templates").isDirectory());
        assertTrue(new File(root, "iwadmin/main/livesite/global/WORKAREA/shared").isDirectory());
        assertTrue(get("/startup").contains("Total memory(bytes)"));
    }

    /**
     * A minimal task: it declares two items and marks both as processed, so a finished status
     * reports itemsProcessed 2.
     */
    static class CountingTask extends BaseCallableTask<DefaultTaskStatus>
    {
        CountingTask()
        {
            super(new DefaultTaskStatus(), "counting");
        }

        protected void run() throws Exception
        {
            setTotalItems(2);
            mStatus.incrementItemsProcessed();
            mStatus.incrementItemsProcessed();
        }
    }

    @Test
    public void taskStatusAnswersForASubmittedTaskAndAnErrorForAnUnknownOne() throws Exception
    {
        // BusinessTask is built with null and used only to submit the task; the id it returns is
        // the one the status URL takes.
        long id = new BusinessTask(null).submitTask(new CountingTask());
        JSONObject status = null;
        // Polls up to 100 times with 20 ms pauses, about two seconds, and stops once endTime is
        // positive; status keeps the last answer either way.
        for (int i = 0; i < 100; i++)
        {
            JSONObject answer = new JSONObject(get("/site/task/status.sitepub?id=" + id));
            status = answer.getJSONObject("taskStatus");
            if (status.getLong("endTime") > 0)
            {
                break;
            }
            Thread.sleep(20);
        }
        assertEquals(id, status.getLong("ID"));
        assertEquals(2, status.getInt("itemsProcessed"));

        // An id 1000 above the submitted one is treated as unknown. The response still has status
        // 200, but its JSON status is error and it has no taskStatus.
        JSONObject unknown = new JSONObject(get("/site/task/status.sitepub?id=" + (id + 1000)));
        assertEquals("error", unknown.getString("status"));
        assertFalse(unknown.has("taskStatus"));
    }

    @Test
    public void editLinkOfTheRuntimeListsTheWorkareasHoldingThePage() throws Exception
    {
        // Asks for the page vpath index of site demo on branch /default/main; the answer names the
        // workareas whose sites/demo holds index.page.
        String html = get("/site/page/editLivePage.sitepub?method=editLivePage&vpath=index&siteName=demo&siteBranch=/default/main");
        assertTrue(html.contains("Site/Page/SelectWorkareaPageEditForm"));
        assertTrue(html.contains("mValue [/default/main/WORKAREA/wa/sites/demo/]"));
        assertFalse(html.contains("WORKAREA/other"));
    }

    /**
     * Builds an unsaved Lead with just an email and the active flag.
     */
    static Lead lead(String email, boolean active)
    {
        Lead lead = new Lead();
        lead.setEmail(email);
        lead.setActive(active);
        return lead;
    }

    @Test
    public void leadListsKeepTheirLeadsAndRefuseToLoseThemAll() throws Exception
    {
        // The service comes from the web app's Spring context, so the test works on the same
        // persistence the app uses.
        LeadListService service = (LeadListService) WebApplicationContextUtils
            .getRequiredWebApplicationContext(webapp.getServletContext()).getBean("campaign.LeadListService");
        LeadList list = service.create();
        list.setName("newsletter");
        // Two leads, a active and b inactive, passed as a resizable ArrayList rather than the
        // fixed-size Arrays.asList view.
        service.addLeads(new ArrayList<Lead>(Arrays.asList(lead("a@example.com", true), lead("b@example.com", false))), list);

        LeadList stored = service.findById(list.getLeadListId());
        List<Lead> found = service.getLeads(stored);
        assertEquals(2, found.size());
        for (Lead lead : found)
        {
            // the active flag is the one of the lead's link to this list
            assertEquals(lead.getEmail().startsWith("a"), lead.getActive());
        }
        // Removing every lead must throw a RuntimeException and leave both leads in place; the
        // count is checked inside the catch, so fail marks the other outcome.
        try
        {
            service.removeLeads(found, stored);
            fail("a saved lead list cannot lose all its leads");
        }
        catch (RuntimeException e)
        {
            assertEquals(2, service.getTotalCountLeads(stored).intValue());
        }
        // Removing just one of the two leads is allowed and leaves a count of 1.
        service.removeLeads(found.subList(0, 1), stored);
        assertEquals(1, service.getTotalCountLeads(stored).intValue());
    }

    @Test
    public void aLeadListLosesOneOfItsTwoLeadsWhenALeadOfAnotherListComesAlong() throws Exception
    {
        LeadListService service = (LeadListService) WebApplicationContextUtils
            .getRequiredWebApplicationContext(webapp.getServletContext()).getBean("campaign.LeadListService");
        LeadList list = service.create();
        list.setName("members");
        service.addLeads(new ArrayList<Lead>(Arrays.asList(lead("c@example.com", true), lead("d@example.com", true))), list);
        LeadList other = service.create();
        other.setName("others");
        service.addLeads(new ArrayList<Lead>(Arrays.asList(lead("e@example.com", true))), other);

        LeadList stored = service.findById(list.getLeadListId());
        // The first lead of the members list is copied into a new list, so adding the lead of
        // others leaves the list getLeads returned unchanged.
        List<Lead> leads = new ArrayList<Lead>(service.getLeads(stored).subList(0, 1));
        leads.addAll(service.getLeads(service.findById(other.getLeadListId())));
        // Of the two leads passed, only the one linked to members is removed and the lead of
        // others is ignored, so members goes from 2 leads to 1.
        service.removeLeads(leads, stored);
        assertEquals(1, service.getTotalCountLeads(stored).intValue());
    }

    @Test
    public void webTaskOfAJobRunsTheTaskBeanItNamesAndTakesItsTransition() throws Exception
    {
        // The job is a properties file. Task 1 is an active cgitask that names the bean
        // workflow.task.MessageTask and leads to task 2 on Success; task 2, an end task, starts
        // inactive.
        Properties job = new Properties();
        job.setProperty("name", "Notify");
        job.setProperty("active", "true");
        job.setProperty("tasks", "1,2");
        job.setProperty("task.1.name", "Show message");
        job.setProperty("task.1.kind", "cgitask");
        job.setProperty("task.1.area", "/default/main/WORKAREA/wa");
        job.setProperty("task.1.active", "true");
        job.setProperty("task.1.transitions", "Success");
        job.setProperty("task.1.successors.Success", "2");
        job.setProperty("task.1.variable.DelegateBeanId", "workflow.task.MessageTask");
        job.setProperty("task.2.name", "End");
        job.setProperty("task.2.kind", "endtask");
        job.setProperty("task.2.active", "false");
        // The job is written under .workflow in the content root, and the web task request below
        // addresses task 1 by its id.
        File file = new File(root, ".workflow/1.properties");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file))
        {
            job.store(out, null);
        }

        assertTrue(get("/workflow/webTask/execute.sitepub?taskid=1&method=completeTask").contains("<WebTaskResponse>"));
        job = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            job.load(in);
        }
        // Completing task 1 takes its only transition: task 1 becomes inactive and its successor,
        // task 2, becomes active, and both are written back to the same file.
        assertEquals("false", job.getProperty("task.1.active"));
        assertEquals("true", job.getProperty("task.2.active"));
    }

    @Test
    public void ruleEditorListsTheBrowsersAndOperatingSystemsOfTheUserAgentPatterns() throws Exception
    {
        // Provider definitions go under the livesite config branch's STAGING folder; each names
        // UserAgentProvider with a type parameter of os or browser.
        File providers = new File(root, "iwadmin/main/livesite/config/STAGING/rules/providers/impl");
        providers.mkdirs();
        for (String type : new String[] { "os", "browser" })
        {
            Files.write(new File(providers, type + ".xml").toPath(), ("<Provider ID='" + type + "' Version='1'><Object>"
                + "com.melvaza.livesite.rules.ui.provider.impl.UserAgentProvider</Object><Parameters><Parameter Name='type'>"
                + type + "</Parameter></Parameters></Provider>").getBytes(StandardCharsets.UTF_8));
        }
        // The name parameter picks the provider file; the answer is a JSON array of entries with
        // id and text.
        String oses = get("/rules/provider/get.sitepub?name=os.xml&vpath=/default/main/WORKAREA/wa");
        assertTrue(oses, oses.startsWith("[") && oses.contains("\"id\":\"windows\"") && oses.contains("\"text\":\"Mac OS X\""));
        String browsers = get("/rules/provider/get.sitepub?name=browser.xml&vpath=/default/main/WORKAREA/wa");
        // The browser list must not contain operating system entries such as windows.
        assertTrue(browsers, browsers.contains("\"id\":\"firefox\"") && !browsers.contains("windows"));
    }

    @Test
    public void ruleEditorsProviderThatIsNotThereAnswersAnErrorStatus() throws Exception
    {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port
            + "/iw-cc/rules/provider/get.sitepub?name=none.xml&vpath=/default/main/WORKAREA/wa").openConnection();
        // No none.xml exists, so the controller answers 500; get is not used here because it
        // requires 200.
        assertEquals(500, con.getResponseCode());
    }

    @Test
    public void visitorProfileStoresOfBothEnvironmentsAreValidInARequestsSessions() throws Exception
    {
        // what the (licensed) visitor profile commands ask once past the licence check, with the sessions a request opens
        org.springframework.context.ApplicationContext context = WebApplicationContextUtils
            .getRequiredWebApplicationContext(webapp.getServletContext());
        // Binds sessions for every session factory of the app's filter, as a request through that
        // filter would; the cleanup in finally releases them even when an assertion fails.
        OpenSessionsInViewHelper sessions = new OpenSessionsInViewHelper();
        sessions.setSessionFactories(context.getBean(OpenSessionsInViewFilter.class).getSessionFactories());
        sessions.setupSessionFactories();
        try
        {
            DataAccessObjectFactory daos = (DataAccessObjectFactory) context.getBean("dao.DataAccessObjectFactory");
            // Both the development and the production profile stores must be valid.
            assertTrue(daos.isValid(UserProfile.class, "development"));
            assertTrue(daos.isValid(UserProfile.class, "production"));
        }
        finally
        {
            sessions.cleanupSessionFactories();
        }
    }

    @Test
    public void deleteKeepsAPageWhoseOptimostCounterAnExperimentUses() throws Exception
    {
        String vpath = "/default/main/WORKAREA/wa/sites/demo/counted.page";
        File page = new File(root, vpath.substring(1));
        Files.write(page.toPath(), "<Page/>".getBytes(StandardCharsets.UTF_8));
        DataAccessObjectFactory daos = (DataAccessObjectFactory) WebApplicationContextUtils
            .getRequiredWebApplicationContext(webapp.getServletContext()).getBean("dao.DataAccessObjectFactory");
        // A counter on the page's vpath is persisted, then an experiment is saved with the
        // counters found by that vpath, which ties the page to the experiment.
        Counter counter = new Counter();
        counter.setName("visits");
        counter.getVpaths().add(vpath);
        CounterDao counters = (CounterDao) daos.getInstance(Counter.class);
        counters.makePersistent(counter);
        Experiment experiment = new Experiment();
        experiment.setName("layout");
        experiment.getCounters().addAll(counters.findByPageVpaths(Arrays.asList(vpath)));
        daos.getInstance(Experiment.class).makePersistent(experiment);

        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // The delete is sent with confirmation=true. The app refuses with 500, names the page in
        // the message, and the file stays on disk.
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port
            + "/iw-cc/command/iw.cmd.livesite.delete?confirmation=true&vpath=" + vpath).openConnection();
        assertEquals(500, con.getResponseCode());
        assertTrue(IOUtils.toString(con.getErrorStream(), StandardCharsets.UTF_8).contains("counted.page is part of an Optimost experiment"));
        assertTrue(page.exists());
    }

    /**
     * Drops the leading slash so the vpath resolves under root, creates the parent folders and
     * returns the written file.
     */
    static File write(String vpath, String text) throws Exception
    {
        File file = new File(root, vpath.substring(1));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * A site definition for directory shop with start page home on branch /default/main; no test
     * writes a home page file beside it.
     */
    static final String SITE = "<Site Version='7.2.0.0' ID='7'><Directory>shop</Directory><StartPage>home</StartPage><LoginPage/>"
        + "<ErrorPage/><Private>false</Private><AdminServer>http://localhost</AdminServer><ApplicationType>java</ApplicationType>"
        + "<InternalProperties/><Branch>/default/main</Branch><PageType><Id>html</Id><Layout>freestyle</Layout></PageType>"
        + "<Resources/><MetaTags/><Login/><Controllers><Pre/><Post/></Controllers><Description>Shop</Description>"
        + "<IsOptimostSecure>false</IsOptimostSecure><Deployment><TargetName>shop</TargetName></Deployment>"
        + "<Globalization><Locale/><MasterSite Id='7'/></Globalization></Site>";

    @Test
    public void siteDashboardShowsTheSiteFamilyAndItsLocales() throws Exception
    {
        // Each test that writes SITE uses its own workarea (dash, nostart, make, mig), so the
        // sites never share a folder.
        write("/default/main/WORKAREA/dash/sites/shop/default.site", SITE);
        String html = get("/command/iw.cmd.livesite.site.dashboard?vpath=/default/main/WORKAREA/dash/sites/shop");
        assertTrue(html, html.contains("<h1>Site/Dashboard/SiteDashboard</h1>"));
        // The views render model entries as dt/dd pairs with HTML-escaped values; [^<]* keeps the
        // match inside a single dd element.
        assertTrue(html, html.matches("(?s).*<dt>sitesJson</dt><dd>[^<]*&quot;name&quot;:&quot;shop&quot;.*"));
        assertTrue(html, html.matches("(?s).*<dt>localesJson</dt><dd>\\{&quot;allLocalesByContext&quot;:\\[\\{[^<]*shop.*"));
    }

    @Test
    public void segmentPreviewShowsTheSegmentAndTheSitesThatUseIt() throws Exception
    {
        String segment = "/default/main/WORKAREA/seg/iwov-resources/segments/returning.segment";
        write(segment, "<Rule Name='returning'/>");
        write("/default/main/WORKAREA/seg/sites/shop/default.sitemap", "<site-map Version='3.1.1.0'/>");
        // CREATE with APPEND adds this line to any existing .associations instead of replacing it.
        // The line ties the segment to the shop site's sitemap.
        Files.write(new File(root, ".associations").toPath(), (segment
            + "\tfalse\t/default/main/WORKAREA/seg/sites/shop/default.sitemap\tfalse\tSitepub.Deployable\tfalse\n")
            .getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        String html = get("/command/iw.cmd.livesite.preview.preview.segment.in.site?vpath=" + segment);
        assertTrue(html, html.contains("<h1>Rules/Preview</h1>"));
        // The site is reported by its name and by the default.site path in the sitemap's folder,
        // although no such file is written for this workarea.
        assertTrue(html, html.contains("<dt>segment.sites</dt><dd>[[&quot;shop&quot;,&quot;/default/main/WORKAREA/seg/sites/shop/default.site&quot;]]"));
        assertTrue(html, html.contains("&lt;Rule Name='returning'/&gt;"));
    }

    @Test
    public void sitePreviewWithoutTheStartPageFileSaysTheStartPageIsMissing() throws Exception
    {
        // The start page home named in SITE has no file here, so preview ends in a 500 carrying
        // this message.
        String site = "/default/main/WORKAREA/nostart/sites/shop/default.site";
        write(site, SITE);
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port
            + "/iw-cc/command/iw.cmd.livesite.preview.site.preview?vpath=" + site).openConnection();
        assertEquals(500, con.getResponseCode());
        String text = IOUtils.toString(con.getErrorStream(), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("The start page of the site is missing."));
    }

    @Test
    public void dcrListingKeepsOnlyTheRecordsAndFolders() throws Exception
    {
        String dir = "/default/main/WORKAREA/wa/templatedata/news/article/data";
        // The folder holds a record, its .cs- sidecar with a DCR type, a text file and a
        // subfolder; only the subfolder and the record are listed, in that order.
        write(dir + "/one", "<record/>");
        write(dir + "/.cs-one", "ea.TeamSite/Templating/DCR/Type=news/article\n");
        write(dir + "/notes.txt", "notes");
        new File(root, dir.substring(1) + "/archive").mkdirs();
        String html = get("/command/iw.cmd.livesite.get.directory.contents.d.c.rs?vpath=" + dir);
        assertTrue(html, html.contains("<dt>files</dt><dd>[" + dir + "/archive, " + dir + "/one]</dd>"));
    }

    @Test
    public void licensedTargetingFormAnalyticsAndProfileCommandsStopAtTheLicenceCheck() throws Exception
    {
        String rule = "/default/main/WORKAREA/wa/iwov-resources/rules/weekend.rule";
        write(rule, "<Rule/>");
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // Six commands covering rules, forms, analytics and visitor profiles; each must be refused
        // with 500 and "command not allowed". The command name is the assertion message, so a
        // failure shows which command it was.
        for (String command : new String[] { "iw.cmd.livesite.create.rule", "iw.livesite.edit.content_rule",
            "iw.cmd.livesite.list.rules.directory", "iw.cmd.livesite.edit.e.u.form", "iw.cmd.livesite.show.analytics",
            "iw.cmd.livesite.manage.development.visitor.profiles" })
        {
            HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/iw-cc/command/" + command
                + "?vpath=" + rule).openConnection();
            assertEquals(command, 500, con.getResponseCode());
            assertTrue(command, IOUtils.toString(con.getErrorStream(), StandardCharsets.UTF_8).contains("command not allowed"));
        }
    }

    @Test
    public void myWorkareaPortletListsTheWorkareasOfTheUser() throws Exception
    {
        String html = get("/command/iw.cmd.livesite.my.workarea");
        assertTrue(html, html.contains("<h1>portlet/MyWorkarea</h1>"));
        // The workarea must be followed by a comma or a closing bracket, so a longer name starting
        // with wa does not count.
        assertTrue(html, html.matches("(?s).*<dt>workareas</dt><dd>\\[[^<]*/default/main/WORKAREA/wa[,\\]].*"));
    }

    @Test
    public void formMessagesAreLocalizedIntoTheChosenLocale() throws Exception
    {
        // Gives /default/main a .cs-intl with master locale en and allowed locales en and fr; the
        // next test writes the same file.
        write("/default/main/.cs-intl", "g11n.masterLocale=en\ng11n.allowedLocales=en,fr\n");
        String messages = "/default/main/intl/WORKAREA/wa/iwov-resources/forms/contact/messages.properties";
        write(messages, "greeting=Hello\n");
        write("/default/main/intl/WORKAREA/wa/iwov-resources/forms/contact/.cs-messages.properties",
            "ea.TeamSite/LiveSite/IsEstudio=false\nea.TeamSite/LiveSite/Type=form-messages\nea.G11N/Locale=en\n");
        // Without locales the command first prompts for them; with locales=fr it writes a fr copy
        // in a subfolder beside the original.
        assertTrue(get("/command/iw.cmd.livesite.e.u.form.localize?vpath=" + messages).contains("<h1>Localize/PromptForLocales</h1>"));
        String html = get("/command/iw.cmd.livesite.e.u.form.localize?locales=fr&vpath=" + messages);
        assertTrue(html, html.contains("<dt>localized</dt><dd>[/default/main/intl/WORKAREA/wa/iwov-resources/forms/contact/fr/messages.properties]</dd>"));
        assertTrue(new File(root, "default/main/intl/WORKAREA/wa/iwov-resources/forms/contact/fr/messages.properties").isFile());
    }

    @Test
    public void localizedPageGetsTheThumbnailOfItsMasterInTheLocalizedSite() throws Exception
    {
        write("/default/main/.cs-intl", "g11n.masterLocale=en\ng11n.allowedLocales=en,fr\n");
        String page = "/default/main/intl/WORKAREA/wa/sites/shop/home.page";
        write(page, "<Page/>");
        // The sidecar marks the page as English and localizable; the png beside it shares the
        // page's base name.
        write("/default/main/intl/WORKAREA/wa/sites/shop/.cs-home.page", "ea.G11N/Locale=en\nea.G11N/Localizable=true\n");
        write("/default/main/intl/WORKAREA/wa/sites/shop/home.png", "png");
        String html = get("/command/iw.cmd.livesite.create.localized.page.thumbnails?locales=fr&vpath=" + page);
        // The fr site is the site folder name with _fr appended, and the thumbnail is copied there
        // under the same name.
        assertTrue(html, html.contains("<dt>localized</dt><dd>[/default/main/intl/WORKAREA/wa/sites/shop_fr/home.page]</dd>"));
        assertTrue(new File(root, "default/main/intl/WORKAREA/wa/sites/shop_fr/home.png").isFile());
    }

    @Test
    public void pageEditorWithoutLicenceShowsItsView() throws Exception
    {
        // No licence is set up, so the editor shows the NoLicense view, which still carries the
        // page's vpath.
        String html = get("/site/page/edit/pageEdit.sitepub?vpath=/default/main/WORKAREA/wa/sites/demo/index.page");
        assertTrue(html, html.contains("<h1>errors/NoLicense</h1>"));
        assertTrue(html, html.contains("mVpath [/default/main/WORKAREA/wa/sites/demo/index.page]"));
    }

    @Test
    public void pageCreationFormOpensWithTheSitesToCreateIn() throws Exception
    {
        write("/default/main/WORKAREA/make/sites/shop/default.site", SITE);
        // the user has signed in through a command of the UI before
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // A first command request opens the session whose JSESSIONID cookie the form request then
        // sends.
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/iw-cc/command/iw.cmd.livesite.my.workarea").openConnection();
        assertEquals(200, con.getResponseCode());
        String session = null;
        for (String cookie : con.getHeaderFields().get("Set-Cookie"))
        {
            // Keeps only the name=value part of the last JSESSIONID cookie, dropping the
            // attributes after the first semicolon.
            session = cookie.startsWith("JSESSIONID=") ? cookie.replaceFirst(";.*", "") : session;
        }
        con = (HttpURLConnection) new URL("http://localhost:" + port
            + "/iw-cc/site/page/createForm.sitepub?vpath=/default/main/WORKAREA/make/sites/shop").openConnection();
        con.setRequestProperty("Cookie", session);
        assertEquals(200, con.getResponseCode());
        String html = IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<h1>Site/Page/CreatePageForm</h1>"));
        assertTrue(html, html.contains("mValue [/default/main/WORKAREA/make/sites/shop]"));
        // the layouts of page-types.xml by their labels
        assertTrue(html, html.contains("Freestyle - Table"));
    }

    @Test
    public void migrationCheckCountsAPageSavedHereAsMigrated() throws Exception
    {
        String site = "/default/main/WORKAREA/mig/sites/shop";
        write(site + "/default.site", SITE);
        write(site + "/old.page", "<Page/>");
        // Creates new.page through the app's page creation, with page type html and layout
        // freestyle; old.page is only a file written directly.
        assertTrue(get("/site/page/createPage.sitepub?name=new&vpath=" + site + "&siteVpath=" + site
            + "&pageLayoutConfigInfo.pageTypeId=html&pageLayoutConfigInfo.layoutId=freestyle").contains("create-done"));
        // Job 2 has one active task, 20, over both pages of workarea mig, run by the bean
        // workflow.task.AssetMigrationStatusCheckTask.
        write("/.workflow/2.properties", "name=Check\nactive=true\ntasks=20\ntask.20.name=Check\ntask.20.kind=cgitask\ntask.20.active=true\n"
            + "task.20.area=/default/main/WORKAREA/mig\ntask.20.files=sites/shop/new.page,sites/shop/old.page\n"
            + "task.20.variable.DelegateBeanId=workflow.task.AssetMigrationStatusCheckTask\n");
        String answer = get("/workflow/webTask/execute.sitepub?taskid=20&method=checkNonMigratedAssets");
        // Only old.page, together with its folder sites/shop, is reported as not migrated.
        assertTrue(answer, answer.contains("<json>[[\"old.page\",\"sites/shop\"]]</json>"));
    }
}
