/*
 * Starts one embedded Jetty server on a free port, with the authoring web app at /iw-cc and the
 * runtime web app at /, over a temporary content root whose path is passed in the cssdk.root
 * system property. Tests then call workflow task beans with HTTP GETs to the web task execute
 * endpoint. Each test first writes workarea files, then writes the job file .workflow/1.properties
 * with job and changes it with editJob, so every test drives job 1 and task 1. The helpers get,
 * kept and id read results back from the responses and from files under root. The static root,
 * server and webapp are set once in start and shared by all tests, so files one test writes stay
 * in place for the tests after it.
 */
package com.melvaza.livesite.workflow.web.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvaza.livesite.campaign.Campaign;
import com.melvaza.livesite.campaign.CampaignChannel;
import com.melvaza.livesite.campaign.CampaignCollateral;
import com.melvaza.livesite.campaign.EmailCollateral;
import com.melvaza.livesite.campaign.Lead;
import com.melvaza.livesite.campaign.LeadList;
import com.melvaza.livesite.campaign.service.CampaignService;
import com.melvaza.livesite.campaign.service.ChannelService;
import com.melvaza.livesite.campaign.service.LeadListService;
import com.melvaza.livesite.mail.impl.BaseMailService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Web (CGI) tasks of a job, run over HTTP through the authoring web app's web task controller
 * (/workflow/webTask/execute.sitepub) and the task beans of WEB-INF/applicationContext-workflow.xml.
 */
public class WebTasksTest
{
    /**
     * Workarea path relative to root, with a trailing slash so callers can append file paths
     * directly; job strips the slash and adds a leading "/" to form the task area, giving
     * "/default/main/WORKAREA/wa".
     */
    static final String WORKAREA = "default/main/WORKAREA/wa/";

    /**
     * Temporary folder made in start, under which every test writes workarea files, job files and
     * registry settings.
     */
    static File root;
    /**
     * Created with port 0, so the operating system picks a free port; get and iwConfigs read the
     * real port back from the first connector.
     */
    static Server server;
    /**
     * Kept so the campaign test can reach the web app's Spring context through its servlet
     * context.
     */
    static WebAppContext webapp;

    @BeforeClass
    public static void start() throws Exception
    {
        root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        // Set before server.start, so the web apps already see the content root while they start
        // up.
        System.setProperty("cssdk.root", root.getPath());
        server = new Server(0);
        // the runtime beside it (page generation for the Optimost creatives), on its own classes as mvn jetty:run loads it
        WebAppContext runtime = new WebAppContext("src/main/webapp", "/");
        runtime.setExtraClasspath("target/classes/;target/iw-cc-lib/*");
        // Gives the runtime the server's default configuration list as it stands now, before the
        // next statement adds AnnotationConfiguration to that default, so only the /iw-cc context
        // created afterwards gets annotation scanning.
        runtime.setConfigurationClasses(Configuration.ClassList.serverDefault(server));
        // A context that fails to start throws, so start fails and no test runs against a
        // half-started app.
        runtime.setThrowUnavailableOnStartupException(true);
        // Inserts AnnotationConfiguration ahead of JettyWebXmlConfiguration in the server's
        // default list, which the /iw-cc context created next picks up.
        Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
            AnnotationConfiguration.class.getName());
        webapp = new WebAppContext("src/main/iw-cc", "/iw-cc");
        // Classes load from the test's own class path first, so the campaign test can cast the web
        // app's Spring beans to the service types it imports.
        webapp.setParentLoaderPriority(true);
        webapp.setThrowUnavailableOnStartupException(true);
        // Requests under /iw-cc go to the authoring app and all other paths to the runtime at /.
        server.setHandler(new ContextHandlerCollection(webapp, runtime));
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
        // Each call builds a fresh job and overwrites any previous file, so no task variables from
        // an earlier test carry over.
        Properties job = new Properties();
        job.setProperty("name", "Translate");
        job.setProperty("active", "true");
        job.setProperty("tasks", "1");
        job.setProperty("task.1.name", "Check");
        job.setProperty("task.1.kind", "cgitask");
        // For the default WORKAREA this gives "/default/main/WORKAREA/wa".
        job.setProperty("task.1.area", "/" + WORKAREA.substring(0, WORKAREA.length() - 1));
        job.setProperty("task.1.files", files);
        job.setProperty("task.1.active", "true");
        // Always set first, so a variables pair named DelegateBeanId would replace it.
        job.setProperty("task.1.variable.DelegateBeanId", beanId);
        // Variables are read as name, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < variables.length; i += 2)
        {
            job.setProperty("task.1.variable." + variables[i], variables[i + 1]);
        }
        // Job 1 lives at root/.workflow/1.properties; the parent folder is created on the first
        // call.
        File file = new File(root, ".workflow/1.properties");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file))
        {
            job.store(out, null);
        }
    }

    /** Sets properties (name, value pairs) of job 1. */
    static void editJob(String... properties) throws Exception
    {
        // Loads the file that job wrote, so it must run after job; otherwise opening the file
        // throws.
        Properties job = new Properties();
        File file = new File(root, ".workflow/1.properties");
        try (InputStream in = Files.newInputStream(file.toPath()))
        {
            job.load(in);
        }
        // Only the given keys change, and all other properties keep their stored values.
        for (int i = 0; i < properties.length; i += 2)
        {
            job.setProperty(properties[i], properties[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(file))
        {
            job.store(out, null);
        }
    }

    static String get(String path) throws Exception
    {
        // The port chosen at start, read from the server's first connector.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/iw-cc" + path).openConnection();
        // Any status other than 200 fails the test before the body is read.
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
        // The Heading and Message variables are expected back in the HTML view as definition list
        // entries.
        job("workflow.task.MessageTask", "", "Heading", "Review done", "Message", "Please publish");
        String view = get("/workflow/webTask/execute.sitepub?taskid=1");
        assertTrue(view, view.contains("<h1>workflow/MessageTask</h1>"));
        assertTrue(view, view.contains("<dt>MessageWebTask.Heading</dt><dd>Review done</dd>"));
        assertTrue(view, view.contains("<dt>MessageWebTask.Message</dt><dd>Please publish</dd>"));
    }

    @Test
    public void jsonTaskAnswersAFailedTransitionAsJson() throws Exception
    {
        // An empty bean id with DelegateClassName naming AbstractJsonWebTask; completing the task
        // is expected to answer JSON with status 400 and the job and task ids.
        job("", "", "DelegateClassName", AbstractJsonWebTask.class.getName());
        String answer = get("/workflow/webTask/execute.sitepub?taskid=1&method=completeTask");
        assertTrue(answer, answer.startsWith("{\"status\":400,\"data\":{\"jobId\":1,\"taskId\":1"));
    }

    @Test
    public void translationCheckListsTheAssetsNotYetTranslated() throws Exception
    {
        // a.page is marked IN_PROGRESS, b.page TRANSLATION_NEEDED, and c.page gets no attribute
        // file at all.
        write(WORKAREA + "sites/demo/fr/a.page", "<Page/>");
        write(WORKAREA + "sites/demo/fr/.cs-a.page", "ea.G11N/TranslationStatus=IN_PROGRESS\n");
        write(WORKAREA + "sites/demo/fr/b.page", "<Page/>");
        write(WORKAREA + "sites/demo/fr/.cs-b.page", "ea.G11N/TranslationStatus=TRANSLATION_NEEDED\n");
        write(WORKAREA + "sites/demo/fr/c.page", "<Page/>");
        job("workflow.task.AssetTranslateStatusCheckTask", "sites/demo/fr/a.page,sites/demo/fr/b.page,sites/demo/fr/c.page");
        String answer = get("/workflow/webTask/execute.sitepub?taskid=1&method=checkUntranslatedAssets");
        assertTrue(answer, answer.contains("<WebTaskResponse>"));
        // (?s) lets the pattern cross line breaks to keep only the text inside <json>, and &quot;
        // is turned back into quotes so the JSON can be matched literally.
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
        // The input pattern's group maps data/news.xml to feed/news.rss through $1 in the output
        // pattern.
        job("workflow.task.TransformationTask", "data/news.xml", "InputFilePattern", "data/(.*)\\.xml",
            "OutputFilePattern", "feed/$1.rss", "StyleSheetLocation", "xsl/feed.xsl");
        assertTrue(get("/workflow/webTask/execute.sitepub?taskid=1&method=transformFiles").contains("<WebTaskResponse>"));
        // The transformed file is written under the workarea at the mapped path.
        String out = new String(Files.readAllBytes(new File(root, WORKAREA + "feed/news.rss").toPath()), StandardCharsets.UTF_8);
        assertTrue(out, out.contains("<item>Launch</item>"));
        Properties after = new Properties();
        try (InputStream in = Files.newInputStream(new File(root, ".workflow/1.properties").toPath()))
        {
            after.load(in);
        }
        // The task's file list gains the output after its input.
        assertEquals("data/news.xml,feed/news.rss", after.getProperty("task.1.files"));
    }

    @Test
    public void taxonomyTaskWritesTheEnabledCategoriesOfTheBranchTaxonomiesIntoItsDdFile() throws Exception
    {
        // Three nodes with Hats under an expiration-date of 0 and the other two sharing another
        // value; n2 is nested inside n1.
        write(WORKAREA + "iw/config/taxonomy/branch.taxonomies", "<area id='a' Version='3.1.1.0'><taxonomy id='t'><label key=''>Products</label>"
            + "<node id='n1' expiration-date='214748364700000'><label key=''>Shoes</label><node id='n2' expiration-date='214748364700000'>"
            + "<label key=''>Boots</label></node></node><node id='n3' expiration-date='0'><label key=''>Hats</label></node></taxonomy></area>");
        job("workflow.task.TaxonomyTransformationTask", "iw/config/taxonomy/branch.taxonomies");
        assertTrue(get("/workflow/webTask/execute.sitepub?taskid=1&method=transformFiles").contains("<WebTaskResponse>"));
        // Whitespace between tags is dropped so the expected XML matches whatever indentation the
        // task writes.
        String dd = new String(Files.readAllBytes(new File(root, WORKAREA + "iw/config/database/branch.taxonomies.dd").toPath()),
            StandardCharsets.UTF_8).replaceAll(">\\s+<", "><");
        assertTrue(dd, dd.contains("<taxonomies Branch=\"/default/main\"><taxonomy id=\"t\"><label key=\"\">Products</label>"
            + "<category id=\"n1\"><label key=\"\">Shoes</label><category id=\"n2\"><label key=\"\">Boots</label></category></category></taxonomy>"));
        // The Hats node must not reach the dd file.
        assertFalse(dd, dd.contains("Hats"));
    }

    /**
     * An experiment designed in the page editor (behind the licence check of the editor's start) is published by the
     * Optimost tasks on the Optimost stand-in: its creatives can be previewed before registration, the experiments task
     * registers it (portfolio id into the site), the JavaScript task writes and attaches the page's header script, and
     * the creatives task registers each creative's component as the runtime renders it in the page's embedded layout.
     */
    @Test
    public void optimostExperimentIsRegisteredAndItsScriptsAttached() throws Exception
    {
        // The demo site is written first; page holds the vpath of its home page.
        String page = demoSite();
        // Registry settings under root for the experiment service, with account key K1 and secret
        // S1.
        write("iwovregistry/TeamSite@localhost/optimost.properties",
            "serviceUrl=http://localhost:8103/optimost\naccount.key=K1\naccount.secret=S1\nservice.enabled=true\n");
        // The service's account file names account K1 with id 501, the folder that kept reads
        // later, and user ann with password pw.
        File optimost = Files.createTempDirectory("optimost").toFile();
        Files.write(new File(optimost, "accounts.properties").toPath(),
            "account.K1.secret=S1\naccount.K1.id=501\nuser.ann.secret=pw\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("optimost.root", optimost.getPath());
        // A cookie manager makes each later HttpURLConnection send back the session cookie set by
        // the login; it is removed in finally.
        CookieHandler.setDefault(new CookieManager());
        try
        {
            get("/optimostAdmin/reloadConfig.sitepub");
            assertEquals("true", get("/optimostAdmin/login.sitepub?username=ann&password=pw"));
            get("/optimostCounter/saveCounter.sitepub?counter.name=visits&counter.vpaths=" + page);
            get("/site/page/edit/showComponent.sitepub?ID=12&vpath=" + page);
            // The counter id is taken from the model JSON as the value paired with the label
            // visits, then used in the experiment's JSON.
            String model = get("/optimost/optimostExperiments/getOptimostExperimentModel.sitepub?vpath=" + page);
            String counterId = model.replaceAll("(?s).*\"availableCounters\":\\[\\{\"label\":\"visits\",\"value\":\"(\\w+)\".*", "$1");
            String json = "{\"name\":\"greet\",\"components\":[{\"label\":\"Greeting\",\"value\":\"12\"}],"
                + "\"counters\":[{\"label\":\"visits\",\"value\":\"" + counterId + "\"}],\"publishAction\":\"START_NEW_WAVE\"}";
            // Publishing with START_NEW_WAVE stores the experiment with component 12 and the
            // visits counter.
            assertEquals("<success/>", get("/optimost/optimostExperiments/updateOptimostExperimentModel.sitepub?ACTION_TYPE=PUBLISH&vpath="
                + page + "&json=" + URLEncoder.encode(json, "UTF-8")));

            // before registration the viewer shows the recipe's creatives, and on a page without an experiment none
            assertTrue(get("/optimostCounter/kaleidoscope.sitepub?vpath=" + page).contains("Creative 2"));
            // Replacing home with about gives the vpath of the second page, which has no
            // experiment.
            assertTrue(get("/optimostCounter/kaleidoscope.sitepub?vpath=" + page.replace("home", "about")).contains("&quot;creatives&quot;:[]"));

            // The experiment id is the first "id" string value in the model JSON.
            String id = get("/optimost/optimostExperiments/getOptimostExperimentModel.sitepub?vpath=" + page)
                .replaceAll("(?s).*\"id\":\"(\\w+)\".*", "$1");
            job("workflow.task.ExperimentsTask", "sites/demo/home.page");
            String user = System.getProperty("user.name");
            // Job and task owner are set to the current user, the same name demoSite writes as
            // each page's creator, and the task command points at the execute endpoint.
            editJob("owner", user, "creator", user, "task.1.owner", user, "task.1.command", "/iw-cc/workflow/webTask/execute.sitepub");
            assertTrue(get("/workflow/webTask/execute.sitepub?taskid=1&method=getExperiments").replace("&quot;", "\"").contains("\"greet\""));
            assertTrue(get("/workflow/webTask/execute.sitepub?taskid=1&method=registerExperiments&id=" + id).contains("<Success/>"));
            // Registration writes a positive PortfolioID into the site file.
            String site = new String(Files.readAllBytes(new File(root, WORKAREA + "sites/demo/default.site").toPath()), StandardCharsets.UTF_8);
            assertTrue(site, site.matches("(?s).*<PortfolioID>[1-9]\\d*</PortfolioID>.*"));
            // the segment's template holds the page's preview shell, with the placeholder of the page's module
            assertTrue(kept(optimost), kept(optimost).matches("(?s).*<void property=\"snippetShell\">\\s*<string>&lt;html&gt;.*"
                + "id=&quot;Greeting&quot;.*optimost.displayModule.*"));

            // The same job is reused, and only the task bean is switched, so the task keeps the
            // files and owners set above.
            editJob("task.1.variable.DelegateBeanId", "workflow.task.JavaScriptTask");
            assertTrue(get("/workflow/webTask/execute.sitepub?taskid=1&method=generateJavaScript").contains("<Success/>"));
            String header = new String(Files.readAllBytes(new File(root, WORKAREA + "iwov-resources/optimost/demo/home/optimost-header.js")
                .toPath()), StandardCharsets.UTF_8);
            // The header script's URL carries the account id 501 from accounts.properties.
            assertTrue(header, header.contains("http://localhost:8103/optimost/trial/501/"));

            // Must run before the creatives task, whose page generation reaches the runtime on
            // this server's port.
            iwConfigs();
            editJob("task.1.variable.DelegateBeanId", "workflow.task.CreativesTask");
            assertTrue(get("/workflow/webTask/execute.sitepub?taskid=1&method=registerCreatives").contains("<Success/>"));
            String kept = kept(optimost);
            // The two Datum values of the shared clone group, Hello and Welcome, each come out as
            // rendered paragraphs.
            assertTrue(kept, kept.contains("&lt;p&gt;Hello&lt;/p&gt;") && kept.contains("&lt;p&gt;Welcome&lt;/p&gt;"));
        }
        finally
        {
            // Restores the global cookie handler and system properties so later tests start
            // without them.
            CookieHandler.setDefault(null);
            System.clearProperty("optimost.root");
            System.clearProperty("iw.configs");
        }
    }

    /** Writes site demo (Optimost enabled) with the html5 embedded-layout pages home and about; gives home's vpath. */
    static String demoSite() throws Exception
    {
        write(WORKAREA + "sites/demo/default.site", "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory>"
            + "<StartPage>home</StartPage><LoginPage/><ErrorPage/><Private>false</Private><AdminServer/>"
            + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
            + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
            + "<Controllers><Pre/><Post/></Controllers><Description/><IsOptimostEnabled>true</IsOptimostEnabled>"
            + "<IsOptimostSecure>false</IsOptimostSecure><Deployment><TargetName>demo</TargetName></Deployment>"
            + "<Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
        write(WORKAREA + "sites/demo/default.sitemap", "<site-map Version='3.1.1.0'/>");
        for (String name : new String[] { "home", "about" })
        {
            // Both pages are the same apart from ID; component 12 holds two title Datum in one
            // clone group, Hello and Welcome, which the creatives test expects as two creatives.
            write(WORKAREA + "sites/demo/" + name + ".page", "<Page Version='3.1.1.0' ID='" + name + "'><Page_Display_Properties>"
                + "<Title>Home</Title><BackgroundColor/><Background/><Center>false</Center><Width/>"
                + "<PageType><Id>html5</Id><Layout>embedded-layout</Layout><EmbeddedLayout><![CDATA[<div class='row iw_row'>"
                + "<div class='iw_component' id='iw_comp12'>$COMPONENT[12]</div></div>]]></EmbeddedLayout></PageType>"
                + "<Description/><Keywords/><Resources/><MetaTags/>"
                + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content><Component ID='12'>"
                + "<Name>Greeting</Name><DisplayName>Greeting</DisplayName><ContainerProperties><CacheTime>0</CacheTime><BGColor/>"
                + "</ContainerProperties><Segments><Segment ID='0'><Properties/><Data>"
                + "<Datum ID='t1' Name='title' Type='String' CloneGroupID='t1'>Hello</Datum>"
                + "<Datum ID='t2' Name='title' Type='String' CloneGroupID='t1'>Welcome</Datum></Data></Segment></Segments>"
                + "<BaseComponent Version='1'>/components/greeting.component</BaseComponent><SelectedSkin>default</SelectedSkin>"
                + "<Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='/'><p><xsl:value-of select=\"//Datum[@Name='title']\"/></p></xsl:template></xsl:stylesheet>]]>"
                + "</XSL></Stylesheet><Locks><ContainerProperties/><Properties/><Data/></Locks></Component></Page_Content></Page>");
            // The creator attribute is the current user, matching the owners editJob sets.
            write(WORKAREA + "sites/demo/.cs-" + name + ".page", "creator=" + System.getProperty("user.name") + "\n");
        }
        // The vpath starts with "/", for example "/default/main/WORKAREA/wa/sites/demo/home.page".
        return "/" + WORKAREA + "sites/demo/home.page";
    }

    /** Points iw.configs at an iw.cfg whose port is this server's, so that page generation reaches the runtime here. */
    static void iwConfigs() throws Exception
    {
        // Each call makes a new temporary folder and points iw.configs at it; callers clear the
        // property in finally.
        File configs = Files.createTempDirectory("iwconfigs").toFile();
        System.setProperty("iw.configs", configs.getPath());
        Files.write(new File(configs, "iw.cfg").toPath(), ("[iwwebd]\nhttp_port=" + ((ServerConnector) server.getConnectors()[0])
            .getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A campaign whose e-mail channel cannot reach its two leads (no SMTP server on the mail service's port) fails with
     * the addresses not reached, and keeps no last publish date.
     */
    @Test
    public void campaignPublishFailsWithTheAddressesItCouldNotMail() throws Exception
    {
        EmailCollateral collateral = new EmailCollateral();
        // The e-mail template is the demo home page, so the site and pages are written first.
        collateral.setTemplatePath(demoSite());
        collateral.setSubject("Offer");
        collateral.setSender("campaign@example.com");
        ApplicationContext spring = WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
        // the channel and collateral references, rows that no service writes
        JdbcTemplate db = new JdbcTemplate(spring.getBean("development.DataSource", DataSource.class));
        // The email collateral row links the id "email" to EmailCollateral, and the channel row
        // points at it and at the publish task bean.
        db.update("insert into LS_COLLATERAL_REFERENCE (ID, CLASS_NAME) values (?, ?)", "email", EmailCollateral.class.getName());
        db.update("insert into LS_CHANNEL_REFERENCE (ID, NAME, PUBLISH_TASK_BEAN_ID, HAS_AUDIENCE, COLLATERAL_REFERENCE_ID)"
            + " values (?, ?, ?, ?, ?)", "email", "Email", "workflow.task.EmailCampaignPublishTask", true, "email");
        LeadList list = spring.getBean("campaign.LeadListService", LeadListService.class).create();
        list.setName("newsletter");
        list.setActive(true);
        List<Lead> leads = new ArrayList<Lead>();
        // Two active leads, whose addresses the failure message must list in this order.
        for (String email : new String[] { "a@example.com", "b@example.com" })
        {
            Lead lead = new Lead();
            lead.setEmail(email);
            lead.setActive(true);
            leads.add(lead);
        }
        spring.getBean("campaign.LeadListService", LeadListService.class).addLeads(leads, list);
        // The first channel returned is expected to be the email channel inserted above.
        CampaignChannel channel = spring.getBean("campaign.ChannelService", ChannelService.class).getAll().get(0);
        channel.setSelectedLeadLists(new ArrayList<LeadList>(Arrays.asList(list)));
        CampaignCollateral selected = channel.getAvailableCollateral();
        selected.setCollateralInstance(collateral);
        channel.setSelectedCollateral(selected);
        // The collateral is also stored serialized on the channel, besides being set as its
        // selected instance.
        channel.setCollateralInstanceSerialized(SerializationUtils.serialize(collateral));
        CampaignService campaigns = spring.getBean("campaign.CampaignService", CampaignService.class);
        Campaign campaign = campaigns.create();
        campaign.setName("spring");
        campaign.setSelectedChannels(new ArrayList<CampaignChannel>(Arrays.asList(channel)));
        campaigns.save(campaign);
        // The campaign's generated id, read back after saving, is passed to the job as
        // custom_job_params_0.
        String id = campaigns.getAll().get(0).getCampaignId();
        job("workflow.task.DelegatingCampaignPublishTask", "");
        // A job-level variable, not a task one, so it has no task.1 prefix.
        editJob("variable.custom_job_params_0", "{\"campaignId\":\"" + id + "\"}");

        BaseMailService mail = spring.getBean("mail.MailService", BaseMailService.class);
        // Binds a free port and closes it when the try block ends, so nothing listens there and
        // the mail service's connections fail.
        try (ServerSocket closed = new ServerSocket(0))
        {
            // the service read mail.smtp.port when the web app started, so its server list is set here
            mail.setSmtpHosts("localhost:" + closed.getLocalPort());
        }
        iwConfigs();
        try
        {
            String answer = get("/workflow/webTask/execute.sitepub?taskid=1&method=publish");
            assertTrue(answer, answer.contains("couldn't send email to: [a@example.com, b@example.com]"));
            // A failed publish leaves the campaign with no last publish date.
            assertNull(campaigns.findById(id).getLastPublishDate());
        }
        finally
        {
            // Puts the SMTP host list back to the mail.smtp.host property, or localhost when it is
            // unset.
            mail.setSmtpHosts(System.getProperty("mail.smtp.host", "localhost"));
            System.clearProperty("iw.configs");
        }
    }

    static String kept(File optimost) throws Exception
    {
        StringBuilder kept = new StringBuilder();
        // Every file the experiment service keeps for account 501 is joined; listFiles gives no
        // fixed order, so callers only test for contained text.
        for (File f : new File(optimost, "501").listFiles())
        {
            kept.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        return kept.toString();
    }

    static String id(String path) throws Exception
    {
        Properties attributes = new Properties();
        // The attribute file sits beside the file, with ".cs-" before its last path segment:
        // tags/a.txt becomes tags/.cs-a.txt.
        File side = new File(root, WORKAREA + path.replaceAll("([^/]+)$", ".cs-$1"));
        if (side.exists())
        {
            try (InputStream in = Files.newInputStream(side.toPath()))
            {
                attributes.load(in);
            }
        }
        // Null when the attribute file or the id key is absent.
        return attributes.getProperty("ea.TeamSite/LiveSite/Id");
    }

    @Test
    public void setMetaTagsTaskGivesTheFilesWithoutAnIdANewOne() throws Exception
    {
        // a.txt has no attribute file, while b.txt already has id b1.
        write(WORKAREA + "tags/a.txt", "a");
        write(WORKAREA + "tags/b.txt", "b");
        write(WORKAREA + "tags/.cs-b.txt", "ea.TeamSite/LiveSite/Id=b1\n");
        job("workflow.task.SetMetaTagsTask", "tags/a.txt,tags/b.txt");
        assertTrue(get("/workflow/webTask/execute.sitepub?taskid=1&method=setTags").contains("<WebTaskResponse>"));
        // The task gives a.txt a numeric id and leaves b1 on b.txt.
        assertTrue(id("tags/a.txt"), id("tags/a.txt").matches("\\d+"));
        assertEquals("b1", id("tags/b.txt"));
    }

    @Test
    public void setMetaTagsCommandTagsTheSelectedFiles() throws Exception
    {
        write(WORKAREA + "cmd/c.txt", "c");
        // The command endpoint answers "forward: success" and tags the file named by vpath.
        assertEquals("forward: success", get("/command/iw.cmd.livesite.set.meta.tags?vpath=/" + WORKAREA + "cmd/c.txt").trim());
        assertTrue(id("cmd/c.txt"), id("cmd/c.txt").matches("\\d+"));
    }
}
