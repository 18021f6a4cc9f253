package com.melvaza.livesite.web.site.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.livesite.business.tasks.ConvertToMasterSiteTask;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.iw.servlet.preview.PreviewModes;
import com.melvaza.livesite.iw.servlet.preview.seed.Seed;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedParser;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.rendering.RenderingEngine;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.impl.command.CommandServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Site and page jobs of the authoring web app (folders, page creation, link validation, page preview,
 * translation status), run over HTTP through its own web.xml and sitepub-servlet.xml on a content server
 * stand-in folder holding one site.
 */
public class SiteAuthoringJobsTest
{
    /**
     * As a class rule the folder exists before start() runs and is removed only after stop(), so
     * every test sees the same tree.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Vpath of the demo site; its folder on disk is root plus this path without the leading slash,
     * which is why substring(1) appears wherever a vpath becomes a File.
     */
    static final String SITE = "/default/main/WORKAREA/wa/sites/demo";
    /**
     * The demo home page; several tests copy its text or file as the base for pages of their own,
     * so changes to it reach those tests too.
     */
    static final String PAGE = SITE + "/home.page";
    /**
     * Root of the content tree on disk, set once in start() and handed to the app through the
     * cssdk.root property.
     */
    static File root;
    /**
     * Shared by open(), which reads the port actually bound from its first connector.
     */
    static Server server;

    /**
     * Writes the whole demo tree and sets both system properties before server.start(), so they
     * are already in place while the web app starts.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        root = folder.newFolder("cs");
        // Creates the iwadmin/main folder beside the site tree; the staged note component below is
        // written beneath it.
        new File(root, "iwadmin/main").mkdirs();
        // For example, SITE /default/main/WORKAREA/wa/sites/demo maps to
        // root/default/main/WORKAREA/wa/sites/demo.
        File site = new File(root, SITE.substring(1));
        // Later tests derive other sites from this text by plain string replacement of
        // "/default/main<", "<Locale/>" and "'demo'", so those exact substrings must stay.
        // Replacing "'demo'" changes both the site ID and the MasterSite Id but leaves Directory
        // and TargetName as they are. The AdminServer value comes back as the start of the report
        // URL in the report test.
        write(new File(site, "default.site"),
            "<Site Version='7.2.0.0' ID='demo'><Directory>demo</Directory><StartPage>home</StartPage>"
          + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer>"
          + "<ApplicationType>java</ApplicationType><InternalProperties/><Branch>/default/main</Branch>"
          + "<PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/><Login/>"
          + "<Controllers><Pre/><Post/></Controllers><Description>Demo</Description><IsOptimostSecure>false</IsOptimostSecure>"
          + "<Deployment><TargetName>demo</TargetName></Deployment><Globalization><Locale/><MasterSite Id='demo'/></Globalization></Site>");
        // An empty site map is enough for the site to be read; the site-map tests store node state
        // in user preferences rather than here.
        write(new File(site, "default.sitemap"), "<site-map Version='3.1.1.0'/>");
        // a page placing a component whose skin file is nowhere in the workarea
        write(new File(site, "home.page"),
            "<Page Version='3.1.1.0' ID='home'><Page_Display_Properties><Title>Home</Title>"
          + "<BackgroundColor/><Background/><Center>false</Center><Width/>"
          + "<PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/><MetaTags/>"
          + "<Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>"
          + "<Component ID='12'><Name>Greeting</Name><DisplayName>Greeting</DisplayName>"
          + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties><Segments><Segment ID='0'><Properties/><Data/></Segment></Segments>"
          + "<BaseComponent Version='1'>/components/greeting.component</BaseComponent><SelectedSkin>default</SelectedSkin>"
          + "<Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'/>]]></XSL>"
          + "<SkinPath>skins/greeting.xsl</SkinPath></Stylesheet>"
          + "<Locks><ContainerProperties/><Properties/><Data/></Locks></Component></Page_Content></Page>");
        // The attribute file sits beside the page as ".cs-" plus the file name, in key=value form.
        // It is written as ISO-8859-1, the encoding Properties.load reads. The TRANSLATION_NEEDED
        // status here is what the translation test expects to see selected.
        Files.write(new File(site, ".cs-home.page").toPath(),
            "creator=author\nea.G11N/TranslationStatus=TRANSLATION_NEEDED\n".getBytes(StandardCharsets.ISO_8859_1));
        // a page placing version 1 of a base component whose staged file is at version 2
        String synced = "<Component ID='7'><Name>Note</Name><ContainerProperties><CacheTime>0</CacheTime></ContainerProperties>"
          + "<Segments><Segment ID='0'><Properties/><Data/></Segment></Segments>"
          + "<BaseComponent Version='1'>/iwadmin/main/livesite/components/STAGING/note.component</BaseComponent><SelectedSkin>default</SelectedSkin>"
          + "<Stylesheet Default='true'><Name>default</Name><XSL>old</XSL></Stylesheet><Locks><ContainerProperties/><Properties/><Data/></Locks></Component>";
        // Reads the home page back so that synced.page can reuse its display properties.
        String home = new String(Files.readAllBytes(new File(site, "home.page").toPath()), StandardCharsets.UTF_8);
        // The substring runs from "<Page " to the first "<Component ", which keeps the opening
        // tags through "<Page_Content>" and drops the XML declaration that write adds again. The
        // synced component and the closing tags are then appended.
        write(new File(site, "synced.page"), home.substring(home.indexOf("<Page "), home.indexOf("<Component ")) + synced + "</Page_Content></Page>");
        // Without an attribute file next to it, the page carries no creator attribute; every page
        // written here gets one.
        Files.write(new File(site, ".cs-synced.page").toPath(), "creator=author\n".getBytes(StandardCharsets.ISO_8859_1));
        File component = new File(root, "iwadmin/main/livesite/components/STAGING/note.component");
        // The staged copy is the same component with its XSL text "old" turned into "new"; that is
        // the only "old" in the string, so nothing else changes.
        write(component, synced.replace("old", "new"));
        // revision=2 makes the staged file newer than the Version='1' the page places. The
        // synchronize test expects the page to end with BaseComponent Version "2" and XSL "new".
        Files.write(new File(component.getParentFile(), ".cs-note.component").toPath(), "creator=author\nrevision=2\n".getBytes(StandardCharsets.ISO_8859_1));
        // Both properties are cleared in stop() so they do not outlive this class in the same JVM.
        System.setProperty("cssdk.root", root.getPath());
        System.setProperty("livesite.work.dir", folder.newFolder("work").getPath());

        // Port 0 lets the operating system pick a free port; open() reads which one was bound.
        server = new Server(0);
        // JSP views: the servlet container initializers (Jasper) run as in the jetty-maven-plugin
        Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
            AnnotationConfiguration.class.getName());
        // The app is served straight from the source web folder under the /iw-cc context, which
        // open() prefixes to every path.
        WebAppContext webapp = new WebAppContext("src/main/iw-cc", "/iw-cc");
        // With parent-first class loading, the web app uses the classes on the test classpath.
        // Tests that call SeedDal, LiveSiteContext or RenderingEngine directly therefore work with
        // the same classes the server runs.
        webapp.setParentLoaderPriority(true);
        // A web app that fails while starting makes server.start() throw, so start() fails at once
        // rather than every test receiving an error page.
        webapp.setThrowUnavailableOnStartupException(true);
        // Mounted alongside the app's own servlets; requests to /licensed/<command id> reach
        // LicensedCommandServlet.run.
        webapp.addServlet(new ServletHolder(new LicensedCommandServlet()), "/licensed/*");
        server.setHandler(webapp);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // Stops Jetty before the properties are cleared, so no request still being served sees
        // them removed.
        server.stop();
        System.clearProperty("cssdk.root");
        System.clearProperty("livesite.work.dir");
    }

    /**
     * The command servlet on the registry commands.xml, past the licence check (isAllowed) that no setting passes:
     * what a licensed command runs once allowed, at /iw-cc/licensed/<command id>.
     */
    public static class LicensedCommandServlet extends CommandServlet
    {
        private static final long serialVersionUID = 1L;

        /**
         * Asks the context set for each context the command declares, then calls canHandle. A
         * non-null forward other than SUCCESS is returned as it stands without executing, and a
         * null or SUCCESS result leads to execute. Unlike the /command/ path, nothing here refuses
         * the command first.
         */
        @Override
        protected CommandForward run(Command command, ContextSet cs) throws Exception
        {
            CommandContextDescriptor[] needed = command.getNeededContexts();
            // A command that declares no contexts may return null; it is treated as an empty array
            // so the loop simply does nothing.
            for (CommandContextDescriptor d : (needed == null) ? new CommandContextDescriptor[0] : needed)
            {
                // The returned context is not kept; each needed context is requested from cs in
                // declaration order before canHandle runs.
                cs.getContext(d.getContextClass(), d.getId());
            }
            CommandForward canHandle = command.canHandle(cs, null);
            // canHandle is passed null as its second argument, and its answer alone decides
            // between returning early and executing.
            return (canHandle != null && !CommandForward.SUCCESS.equals(canHandle)) ? canHandle : command.execute(cs);
        }
    }

    /**
     * Creates any missing parent folders, then writes the UTF-8 XML declaration followed by the
     * given text. Callers therefore pass bare XML, and even write(f, "") leaves a file holding the
     * declaration.
     */
    static void write(File f, String xml) throws Exception
    {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Redirects are not followed, so the preview test can read the 302 status and its Location
     * header itself.
     */
    static HttpURLConnection open(String path) throws Exception
    {
        // Only the first connector is read; the server built from new Server(0) has one, bound to
        // the port picked at start.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/iw-cc" + path).openConnection();
        con.setInstanceFollowRedirects(false);
        return con;
    }

    /**
     * Any status other than 200 fails the calling test right here; the body is decoded as UTF-8.
     */
    static String get(String path) throws Exception
    {
        HttpURLConnection con = open(path);
        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream())
        {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void newFolderIsMadeInTheSiteAndRenamedThere() throws Exception
    {
        // The folder is made on disk under the site, so its existence is checked with a File
        // rather than through the app.
        assertEquals("success", new JSONObject(get("/site/newDir/newDirectory.sitepub?parentVpath=" + SITE + "&newDirName=news")).getString("status"));
        assertTrue(new File(root, SITE.substring(1) + "/news").isDirectory());
        get("/site/newDir/renameDirectory.sitepub?parentVpath=" + SITE + "&oldDirName=news&newDirName=press");
        assertTrue(new File(root, SITE.substring(1) + "/press").isDirectory());
        assertFalse(new File(root, SITE.substring(1) + "/news").exists());
        // a name that leaves the parent makes nothing, and the answer tells of the folder
        JSONObject refused = new JSONObject(get("/site/newDir/newDirectory.sitepub?parentVpath=" + SITE + "&newDirName=.."));
        // For the name "..", the answer is status error with the generic folder message as its
        // first entry.
        assertEquals("error", refused.getString("status"));
        assertEquals("The folder could not be created or renamed.", refused.getJSONArray("messages").getString(0));
    }

    @Test
    public void getLatestListsThePagesOfASiteWhoseComponentIsStagedAtANewerVersion() throws Exception
    {
        // a site of its own (the demo site places a component that is nowhere): its page places version 1
        File site = new File(root, "default/main/WORKAREA/wl/sites/news");
        // The site lives in workarea wl so that the demo site's greeting component, placed but
        // never written, takes no part in this listing.
        site.mkdirs();
        // Copies the demo site file unchanged, so this site keeps the demo ID and branch.
        Files.copy(new File(root, SITE.substring(1) + "/default.site").toPath(), new File(site, "default.site").toPath());
        // Reused three times: inside the page at version 1, as the staged file with "old" turned
        // into "new", and as the stored revision-1 copy.
        String component = "<Component ID='9'><Name>Story</Name><ContainerProperties><CacheTime>0</CacheTime></ContainerProperties>"
          + "<Segments><Segment ID='0'><Properties/><Data/></Segment></Segments>"
          + "<BaseComponent Version='1'>/iwadmin/main/livesite/components/STAGING/story.component</BaseComponent><SelectedSkin>default</SelectedSkin>"
          + "<Stylesheet Default='true'><Name>default</Name><XSL>old</XSL></Stylesheet><Locks><ContainerProperties/><Properties/><Data/></Locks></Component>";
        write(new File(site, "index.page"), "<Page Version='3.1.1.0' ID='31'><Page_Display_Properties><Title>News</Title><BackgroundColor/>"
          + "<Background/><Center>false</Center><Width/><PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/>"
          + "<Resources/><MetaTags/><Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content>" + component
          + "</Page_Content></Page>");
        Files.write(new File(site, ".cs-index.page").toPath(), "creator=author\n".getBytes(StandardCharsets.ISO_8859_1));
        File staged = new File(root, "iwadmin/main/livesite/components/STAGING/story.component");
        write(staged, component.replace("old", "new"));
        // ".csrev-1-" plus the file name holds the text of revision 1 beside the staged file, so
        // both the older and the newer version are present on disk.
        write(new File(staged.getParentFile(), ".csrev-1-story.component"), component);
        // revision=2 marks the staged story component as newer than the Version='1' the page
        // places.
        Files.write(new File(staged.getParentFile(), ".cs-story.component").toPath(), "creator=author\nrevision=2\n".getBytes(StandardCharsets.ISO_8859_1));

        String html = get("/site/getLatestComponents/componentsForm.sitepub?vpath=/default/main/WORKAREA/wl/sites/news");
        // The error text must be absent and the pages entry present; a failed listing would show
        // the error instead.
        assertFalse(html, html.contains("The components could not be listed."));
        assertTrue(html, html.contains("<dt>pages</dt>"));
    }

    @Test
    public void createSiteFormListsEachSiteOnce() throws Exception
    {
        // The workarea info arrives under responseData.
        JSONObject model = new JSONObject(get("/site/getWorkareaInfo.sitepub?areaVPath=/default/main/WORKAREA/wa")).getJSONObject("responseData");
        // The site list is itself a JSON string inside the model, so it is parsed a second time.
        JSONArray sites = new JSONArray(model.getString("sites"));
        // Exactly one site is expected in workarea wa. Tests that create sites put them in other
        // workareas (wl, wc, wm, wi, wj, wk), and a new test adding a site under wa would break
        // this count.
        assertEquals(1, sites.length());
        assertEquals(SITE, sites.getJSONObject(0).getString("VPath"));
    }

    @Test
    public void dcrSearchAnswersWithoutTheErrorOfAnEarlierSearch() throws Exception
    {
        // The vpath value is appended last, so one prefix serves both searches.
        String search = "/site/component/properties/dcrSearchController/search.sitepub?params.keywords=hello&vpath=";
        // The first search names a workarea that does not exist and must fail.
        assertTrue(get(search + "/default/main/WORKAREA/missing").contains("The search failed."));
        // The second search must answer on its own merits, without the failure message of the
        // search before it.
        String html = get(search + "/default/main/WORKAREA/wa");
        assertTrue(html, html.contains("<dt>noResults</dt>"));
        assertFalse(html, html.contains("The search failed."));
    }

    @Test
    public void uploadedTextFileComesBackAsTheFieldText() throws Exception
    {
        // The multipart body is written by hand, so the boundary in the header must match the
        // "--XyZ" lines exactly.
        HttpURLConnection con = open("/uploadTextFile/upload.sitepub");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = con.getOutputStream())
        {
            // Each part header line ends in CRLF, a blank line separates headers from content, and
            // "--XyZ--" closes the body.
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"note.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nHello upload\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream())
        {
            // The uploaded file's text comes back as the textFileData entry of the model.
            assertTrue(IOUtils.toString(in, StandardCharsets.UTF_8).contains("<dt>textFileData</dt><dd>Hello upload"));
        }
    }

    @Test
    public void smartSummaryTemplateIsCopiedIntoTheWorkareasTemplatedata() throws Exception
    {
        // Source of the copy: the shared SmartContent template folder in the global workarea under
        // iwadmin/main.
        File global = new File(root, "iwadmin/main/livesite/global/WORKAREA/shared/templatedata/Summary/SmartContent");
        global.mkdirs();
        // The template consists of this one configuration file.
        write(new File(global, "datacapture.cfg"), "<data-capture-requirements/>");
        // areaVPath names the workarea the template is copied into.
        JSONObject copied = new JSONObject(get("/site/component/copySmartSummaryTemplateToBranch.sitepub?areaVPath=/default/main/WORKAREA/wa"));
        assertTrue(copied.toString(), copied.getBoolean("copySuccess"));
        // The configuration file is copied under the workarea's own templatedata tree.
        assertTrue(new File(root, "default/main/WORKAREA/wa/templatedata/Summary/SmartContent/datacapture.cfg").isFile());
        // A data folder is also made beside it, though the source had none.
        assertTrue(new File(root, "default/main/WORKAREA/wa/templatedata/Summary/SmartContent/data").isDirectory());
        // a file where the templatedata folder should be is refused with the bundle's text
        write(new File(root, "default/main/WORKAREA/wb/templatedata"), "<x/>");
        // Workarea wb has a regular file named templatedata (holding the declaration and <x/>), so
        // no folder can be made under it. The answer carries the bundle text under "error".
        assertEquals("The smart content template could not be copied to this workarea.",
            new JSONObject(get("/site/component/copySmartSummaryTemplateToBranch.sitepub?areaVPath=/default/main/WORKAREA/wb")).getString("error"));
    }

    @Test
    public void newPageOfTheSitesPageTypeIsWrittenToTheSite() throws Exception
    {
        // The new page is named about and asks for page type html with layout freestyle, the same
        // pair the demo site file declares.
        String html = get("/site/page/createPage.sitepub?name=about&vpath=" + SITE + "&siteVpath=" + SITE
            + "&pageLayoutConfigInfo.pageTypeId=html&pageLayoutConfigInfo.layoutId=freestyle");
        // The response is the done view, identified by its title.
        assertTrue(html, html.contains("<title>Site/Page/ccpro-create-done</title>"));
        String page = new String(Files.readAllBytes(new File(root, SITE.substring(1) + "/about.page").toPath()), StandardCharsets.UTF_8);
        // The page title is taken from the page name.
        assertTrue(page, page.contains("<Title>about</Title>"));
        // (?s) lets "." cross newlines, and the pattern requires the html Id to come before the
        // freestyle Layout in the written file.
        assertTrue(page, page.matches("(?s).*<Id>html</Id>.*<Layout>freestyle</Layout>.*"));
    }

    @Test
    public void pagePropertiesFormOpensAfterASaveWithoutTitleWasRefused() throws Exception
    {
        // An empty title is refused, and the refusal shows up as the error_occured entry of the
        // model.
        String refused = get("/site/page/edit/saveProperties.sitepub?vpath=" + PAGE + "&siteVpath=" + SITE + "&pageProperties.title=");
        assertTrue(refused, refused.contains("<dt>error_occured</dt><dd>Page title is required."));
        // Opening the form afterwards must not carry the earlier error into the new view.
        String html = get("/site/page/edit/propertiesForm.sitepub?vpath=" + PAGE);
        assertTrue(html, html.contains("<title>Site/Page/Edit/PagePropertiesForm</title>"));
        assertFalse(html, html.contains("<dt>error_occured</dt>"));
    }

    @Test
    public void queryStringSavedForThePageIsShownAgain() throws Exception
    {
        // one editing session: its cookies are sent back
        java.net.CookieHandler.setDefault(new java.net.CookieManager());
        // The cookie manager makes the two requests below one session; without it the saved query
        // string would not be found by the form request.
        try
        {
            get("/site/page/edit/setQueryString.sitepub?vpath=" + PAGE + "&queryString=region%3Dnorth");
            // region%3Dnorth arrives decoded, so the form shows region=north.
            String html = get("/site/page/edit/setQueryStringForm.sitepub?vpath=" + PAGE);
            assertTrue(html, html.contains("mQueryString=region=north&"));
        }
        finally
        {
            // Removes the cookie handler so later tests open connections without session cookies.
            java.net.CookieHandler.setDefault(null);
        }
    }

    @Test
    public void linkValidationListsThePageWhoseSkinFileIsMissing() throws Exception
    {
        // Validates every page of the demo site, including home.page and any page other tests have
        // left in the site folder.
        String html = get("/site/validate/links.sitepub?vpath=" + SITE);
        assertTrue(html.contains("<title>Site/InvalidLinks</title>"));
        // The Greeting component of home.page is listed.
        assertTrue(html, html.contains("mComponentName=Greeting"));
        // The skin path skins/greeting.xsl is resolved against the workarea root, not the site
        // folder: it becomes /default/main/WORKAREA/wa/skins/greeting.xsl.
        assertTrue(html, html.contains("mURL=/default/main/WORKAREA/wa/skins/greeting.xsl"));
    }

    @Test
    public void linkValidationListsThePageLinkedInLowercaseThatIsMissing() throws Exception
    {
        // the page link markers are matched ignoring case, as the runtime resolves them
        String home = new String(Files.readAllBytes(new File(root, PAGE.substring(1)).toPath()), StandardCharsets.UTF_8);
        // The page is written into the demo site only for this test and removed in the finally
        // block below.
        File linking = new File(root, SITE.substring(1) + "/linking.page");
        File linkingMeta = new File(linking.getParentFile(), ".cs-linking.page");
        // Reuses the home page header as synced.page does, then adds one component whose text
        // datum holds $page_link[gone] in lower case.
        write(linking, home.substring(home.indexOf("<Page "), home.indexOf("<Component "))
          + "<Component ID='13'><Name>Linker</Name><DisplayName>Linker</DisplayName>"
          + "<ContainerProperties><CacheTime>0</CacheTime></ContainerProperties><Segments><Segment ID='0'><Properties/>"
          + "<Data><Datum ID='t' Name='Text' Type='String'>see $page_link[gone]</Datum></Data></Segment></Segments>"
          + "<BaseComponent Version='1'>/components/linker.component</BaseComponent><SelectedSkin>default</SelectedSkin>"
          + "<Stylesheet><Name>default</Name><XSL><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'/>]]></XSL>"
          + "</Stylesheet><Locks><ContainerProperties/><Properties/><Data/></Locks></Component></Page_Content></Page>");
        // The attribute file is written too, since it is also removed below.
        Files.write(linkingMeta.toPath(), "creator=author\n".getBytes(StandardCharsets.ISO_8859_1));
        // Deleting both files afterwards keeps linking.page out of later validations and listings
        // of the demo site.
        try
        {
            // The link to the page named gone resolves to SITE + "/gone.page", which does not
            // exist, so it is listed.
            String html = get("/site/validate/links.sitepub?vpath=" + SITE);
            assertTrue(html, html.contains("mComponentName=Linker"));
            assertTrue(html, html.contains("mURL=" + SITE + "/gone.page"));
        }
        finally
        {
            linking.delete();
            linkingMeta.delete();
        }
    }

    @Test
    public void pagePreviewRedirectsToTheSeedWrittenForThePage() throws Exception
    {
        // The request goes through open() rather than get(), since get() would fail on any status
        // but 200.
        HttpURLConnection con = open("/site/page/preview/page.sitepub?vpath=" + PAGE);
        // A 302 is visible here only because open() turns off redirect following.
        assertEquals(302, con.getResponseCode());
        String location = con.getHeaderField("Location");
        // The Location points at the preview context with two path segments of word characters,
        // ending in a .seed file name.
        assertTrue(location, location.matches("http://localhost:\\d+/iw-preview/\\w+/\\w+\\.seed"));
        // The seed is read in the test process from the path of the Location URL alone, using the
        // same preview classes the server runs.
        Seed seed = SeedDal.getInstance().read(new SeedParser(new URL(location).getPath()));
        // The seed records the previewed page's vpath and the page preview mode.
        assertEquals(PAGE, seed.getVPath());
        assertEquals(PreviewModes.PAGE, seed.getMode());
    }

    @Test
    public void editPreviewOfAPageMissingFromTheSiteShowsTheError() throws Exception
    {
        // missing.page does not exist in the site, and the edit preview shows the generic error as
        // error_occured instead of failing the request.
        String html = get("/site/page/preview/edit.sitepub?vpath=" + SITE + "/missing.page&siteVpath=" + SITE);
        assertTrue(html, html.contains("<dt>error_occured</dt><dd>The request could not be completed."));
    }

    @Test
    public void componentPreviewShowsThePageInTheEditorsLayout() throws Exception
    {
        // ID=12 is the Greeting component placed on home.page.
        String html = get("/site/component/preview/component.sitepub?vpath=" + PAGE + "&siteVpath=" + SITE + "&ID=12");
        // The preview markup comes back HTML-escaped, so the test matches &lt; and &quot; forms.
        // The title joins the fixed prefix with the page title Home.
        assertTrue(html, html.contains("&lt;title&gt;Component Preview -- Home&lt;/title&gt;"));
        assertTrue(html, html.contains("&lt;div id=&quot;ls-no-components&quot;&gt;There are no components on this page."));
    }

    @Test
    public void newComponentsPropertiesAndDataAreCheckedAgainstTheirSchemas() throws Exception
    {
        // The folder the new component is created in.
        new File(root, "default/main/WORKAREA/wa/components").mkdirs();
        // Skin fields are suffixed with the skin number given by xslid, here 1: skinName:1,
        // isDefault:1 and so on. The XSL is URL-encoded since it is passed in the query.
        String create = "/site/component/create.sitepub?vpath=/default/main/WORKAREA/wa/components/hello.component&siteVpath=" + SITE
            + "&name=hello&xslid=1&skinName:1=default&isDefault:1=true&browserType:1=0&skinRenderingEngine:1=xsl&xsl:1="
            + URLEncoder.encode("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'/>", "UTF-8");
        // A typed property and data with External and Controllers elements must pass validation
        // against their schemas, so no validateErrors entry is shown.
        String html = get(create + "&properties=" + URLEncoder.encode("<Properties><Datum ID='c' Name='Color' Type='Color'>#f00</Datum></Properties>", "UTF-8")
            + "&data=" + URLEncoder.encode("<Data><Datum ID='m' Name='Message' Type='String'>Hi</Datum><External><Object>x.Y</Object>"
            + "<Method>m</Method></External><Controllers><Controller Name='c'><Object>x.Z</Object><Method>n</Method></Controller></Controllers></Data>", "UTF-8"));
        // The absence of validateErrors is all this first create needs to show.
        assertFalse(html, html.contains("<dt>validateErrors</dt>"));
        // %3CProperties%2F%3E decodes to <Properties/>; the data now holds a Datum without a Type
        // attribute.
        html = get(create + "&properties=%3CProperties%2F%3E&data=" + URLEncoder.encode("<Data><Datum ID='m' Name='Message'>Hi</Datum></Data>", "UTF-8"));
        // The missing attribute is reported with the schema validator's message.
        assertTrue(html, html.contains("Attribute 'Type' must appear on element 'Datum'."));
    }

    @Test
    public void synchronizingAComponentSavesThePageWithItsLatestBaseVersion() throws Exception
    {
        // ID=7 is the Note component of synced.page. action=1 is what this test uses to get the
        // save of the latest version.
        String html = get("/site/component/synchronizeComponent.sitepub?vpath=" + SITE + "/synced.page&ID=7&action=1");
        assertTrue(html, html.contains("The component version was saved."));
        String page = new String(Files.readAllBytes(new File(root, SITE.substring(1) + "/synced.page").toPath()), StandardCharsets.UTF_8);
        // The staged file's XSL "new" replaces the page's "old".
        assertTrue(page, page.contains("<XSL>new</XSL>"));
        // The rewritten page uses double-quoted attributes, so the match is on Version="2", not
        // the single quotes the test wrote.
        assertTrue(page, page.contains("<BaseComponent Version=\"2\""));
    }

    @Test
    public void skinValidatorsOfTheRenderingEnginesRejectABrokenSkin() throws Exception
    {
        // what a component save checks each skin with (the save itself first validates the properties and data)
        assertFalse(RenderingEngine.getRenderingEngine("xsl").getServerConfig().getValidator().validate(
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'>"
          + "<xsl:value-of select='('/></xsl:template></xsl:stylesheet>", null).isEmpty());
        // An unclosed <#if x> skin gives exactly one validation message; the second argument is
        // null in both calls.
        assertEquals(1, RenderingEngine.getRenderingEngine("freemarker").getServerConfig().getValidator().validate("<#if x>", null).size());
    }

    @Test
    public void skinFileOfTheDcrTemplateEngineIsPrecompiledIntoThePage() throws Exception
    {
        // a page component showing a DCR, and a presentation template of its type chosen as its skin file
        String area = "/default/main/WORKAREA/wa/";
        // A DCR of category news and type story holding one headline; write gives it the XML
        // declaration.
        write(new File(root, area.substring(1) + "templatedata/news/story/data/one"), "<story><headline>Rates fall</headline></story>");
        // The presentation template of that type. Its html output method decides how the img
        // element is written in the precompiled skin below.
        write(new File(root, area.substring(1) + "templatedata/news/story/presentation/story.xsl"), "<xsl:stylesheet version='1.0' "
            + "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='html'/><xsl:template match='/story'>"
            + "<h2><xsl:value-of select='headline'/></h2><img src='/images/rates.png'/></xsl:template></xsl:stylesheet>");
        // The page is the home page with the empty Data of component 12 replaced by a DCR datum
        // pointing at the file above.
        Files.write(new File(root, SITE.substring(1) + "/news.page").toPath(), read(PAGE).replace("<Properties/><Data/></Segment>",
            "<Properties/><Data><Datum ID='DCR' Name='DCR' Type='DCR'><DCR Category='news' Type='story'>templatedata/news/story/data/one</DCR>"
          + "</Datum></Data></Segment>").getBytes(StandardCharsets.UTF_8));
        // Attribute file for the new page, as every page here gets one.
        Files.write(new File(root, SITE.substring(1) + "/.cs-news.page").toPath(), "creator=author\n".getBytes(StandardCharsets.ISO_8859_1));
        get("/site/component/saveStyle.sitepub?vpath=" + SITE + "/news.page&siteVpath=" + SITE + "&ID=12&externalApp=Estudio"
            + "&selectedSkinType=file&selectedSkinPath=templatedata/news/story/presentation/story.xsl&selectedSkinPathRenderingEngine=dcr-template");
        // Reads the page as the saveStyle request left it.
        String page = read(SITE + "/news.page");
        // The stylesheet now carries the dcr-template engine and the wrapper name, and its
        // PrecompiledSkin holds the rendered DCR. For example, headline "Rates fall" becomes
        // <h2>Rates fall</h2>, and the root-relative /images/rates.png gains the $URL_PREFIX
        // prefix and is written as an HTML <img> without a closing slash.
        assertTrue(page, page.matches("(?s).*RenderingEngine=\"dcr-template\"[^>]*>\\s*<Name>IW_COMP_SKIN_FILE_WRAPPER</Name>.*"
            + "<PrecompiledSkin><!\\[CDATA\\[<h2>Rates fall</h2><img src=\"\\$URL_PREFIX/images/rates.png\">\\s*\\]\\]>.*"));
        // a base component's own skin is no file: the engine refuses to precompile it, and the component screen says so
        new File(root, area.substring(1) + "components").mkdirs();
        // The same create request that works with the xsl engine fails when the skin engine is
        // dcr-template and the skin text is just "x".
        assertTrue(get("/site/component/create.sitepub?vpath=" + area + "components/story.component&siteVpath=" + SITE + "&name=story"
            + "&xslid=1&skinName:1=default&isDefault:1=true&browserType:1=0&skinRenderingEngine:1=dcr-template&xsl:1=x&properties=%3CProperties%2F%3E"
            + "&data=%3CData%2F%3E").contains("<dt>error_occured</dt><dd>The component could not be created."));
    }

    @Test
    public void webtrendsReportOfTheSiteIsOfferedWithItsAddressOnTheReportServer() throws Exception
    {
        // The report is asked for the site file itself, with a start date, an end date and the
        // report id visitors.
        String html = get("/site/analyticsReports/displayReport.sitepub?vpath=" + SITE + "/default.site"
            + "&startDate=2024.m01.d01&endDate=2024.m01.d31&reportId=visitors");
        // The response uses the site report view, identified by its title.
        assertTrue(html, html.contains("<title>Site/Analytics/WebtrendsSiteReports</title>"));
        assertTrue(html, html.contains("length[2]"));
        assertTrue(html, html.matches("(?s).*<dt>reportUrl</dt><dd>http://localhost:8080/webtrends/wrc/bin/OnDemandWRCReport/"
            + "\\?report=visitors&amp;dra=0&amp;.*enddate=2024.m01.d31.*</dd>.*"));
    }

    @Test
    public void translationStatusIsOfferedAndSetOnThePage() throws Exception
    {
        // The status options come as a JSON array under translationStatusDataModel.
        JSONArray options = new JSONObject(get("/site/page/getTranslationStatuses.sitepub?vpath=" + PAGE))
            .getJSONArray("translationStatusDataModel");
        // every status but "in progress" is offered, the page's own one selected
        assertEquals(3, options.length());
        // The first option is the page's own status, read from its attribute file written in
        // start().
        assertEquals("TRANSLATION_NEEDED", options.getJSONObject(0).getString("value"));
        assertTrue(options.getJSONObject(0).getBoolean("selected"));
        get("/site/page/setTranslationStatus.sitepub?vpath=" + PAGE + "&translationStatus=Done");
        // The attribute file is read back as Properties, matching the key=value form and
        // ISO-8859-1 encoding it is written in.
        Properties attributes = new Properties();
        // The status is checked on disk rather than through the app, by the page's .cs- file name.
        try (InputStream in = new FileInputStream(new File(root, SITE.substring(1) + "/.cs-home.page")))
        {
            attributes.load(in);
        }
        // The request sends "Done", and the attribute is stored as DONE.
        assertEquals("DONE", attributes.getProperty("ea.G11N/TranslationStatus"));
    }

    /**
     * A trusted client for the current OS user, made from empty factory properties with an English
     * locale. Tests use it to call the business layer directly and to read that user's stored
     * preferences.
     */
    static CSClient client() throws Exception
    {
        return CSFactory.getFactory(new Properties()).getClientForTrustedUser(System.getProperty("user.name"), null, Locale.ENGLISH, "test", null);
    }

    /**
     * Turns a vpath into its file under root by dropping the leading slash, and reads it as UTF-8.
     */
    static String read(String vpath) throws Exception
    {
        return new String(Files.readAllBytes(new File(root, vpath.substring(1)).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pageEditorsSaveWritesThePageWithItsComponent() throws Exception
    {
        // the save URL saves only for a user the (licensed) edit command permits: start behind that check
        Files.copy(new File(root, PAGE.substring(1)).toPath(), new File(root, SITE.substring(1) + "/saved.page").toPath());
        // Gives the copied page its own attribute file before the save.
        Files.write(new File(root, SITE.substring(1) + "/.cs-saved.page").toPath(), "creator=author\n".getBytes(StandardCharsets.ISO_8859_1));
        // Saves the page in the test process through the business layer; the false flag is passed
        // as it stands.
        LiveSiteContext.getInstance(client()).getBusinessPage().updatePage(SITE + "/saved.page", false);
        String page = read(SITE + "/saved.page");
        // The home page text never names a rendering engine, so this attribute comes from the
        // save.
        assertTrue(page, page.contains("RenderingEngine=\"xsl\""));
        // After the save, the page's attribute file holds a checksum attribute.
        assertTrue(read(SITE + "/.cs-saved.page").contains("ea.TeamSite/LiveSite/Checksum="));
    }

    @Test
    public void siteCopiedFromAnotherIsWrittenByTheBackgroundTask() throws Exception
    {
        // a site with a numeric id (the demo site's is none) placing a component, copied as "copy" in the same workarea
        String orig = "/default/main/WORKAREA/wc/sites/orig";
        // The source site sits in workarea wc, away from the demo site and the one-site count in
        // workarea wa.
        new File(root, orig.substring(1)).mkdirs();
        // Swapping "'demo'" gives the site and master ids the numeric value 1234.
        Files.write(new File(root, orig.substring(1) + "/default.site").toPath(), read(SITE + "/default.site").replace("'demo'", "'1234'")
            .getBytes(StandardCharsets.UTF_8));
        // The source site map carries its own id.
        write(new File(root, orig.substring(1) + "/default.sitemap"), "<site-map id='ya' Version='3.1.1.0'/>");
        // The copy source places the Greeting component of the home page.
        Files.copy(new File(root, PAGE.substring(1)).toPath(), new File(root, orig.substring(1) + "/home.page").toPath());
        Files.write(new File(root, orig.substring(1) + "/.cs-home.page").toPath(), "creator=author\n".getBytes(StandardCharsets.ISO_8859_1));
        // createSite is posted as a form; with output enabled and no Content-Type set,
        // HttpURLConnection sends it as application/x-www-form-urlencoded.
        HttpURLConnection con = open("/site/createSite.sitepub");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream())
        {
            // vpath is the target workarea and siteVPath the source site. The site JSON is written
            // with single quotes for readability, switched to double quotes as JSON needs, then
            // URL-encoded.
            out.write(("vpath=/default/main/WORKAREA/wc&siteVPath=" + orig + "&done_page=/iw-cc/sites&siteData=" + URLEncoder.encode(
                "{'site':{'name':'copy','directory':'copy','startPage':'home','pageLayoutConfigInfo':{'pageTypeId':'html','layoutId':'freestyle'}}}"
                .replace('\'', '"'), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode());
        JSONObject created;
        try (InputStream in = con.getInputStream())
        {
            created = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        // The request only starts a background task; its id is read from createSiteStatus.
        long id = created.getJSONObject("responseData").getJSONObject("createSiteStatus").getLong("ID");
        JSONObject status;
        // The status is polled every 100 ms, at most 100 times, or about ten seconds.
        int polls = 0;
        do
        {
            Thread.sleep(100);
            status = new JSONObject(get("/site/task/status.sitepub?id=" + id));
        }
        while (status.getJSONObject("taskStatus").getLong("endTime") == 0 && ++polls < 100);
        // The whole status JSON is the failure message, so a failed task shows its details.
        assertEquals(status.toString(), "success", status.getString("status"));
        String page = read("/default/main/WORKAREA/wc/sites/copy/home.page");
        // The copy's home page keeps the component the source page placed.
        assertTrue(page, page.contains("<Name>Greeting</Name>"));
    }

    @Test
    public void localizedCopyOfASiteKeepsTheImageLeftInTheMasterLocale() throws Exception
    {
        // a master site (en) whose page shows two images in a text area; only the first image is localizable
        Files.write(new File(root, "default/main/.cs-intl").toPath(), "g11n.masterLocale=en\ng11n.allowedLocales=en,fr\n".getBytes(StandardCharsets.ISO_8859_1));
        // The workarea is on the branch /default/main/intl, whose attributes are in the .cs-intl
        // file written just above with master locale en and allowed locales en and fr.
        String area = "/default/main/intl/WORKAREA/wm";
        // The master site the French site is derived from.
        String orig = area + "/sites/shop";
        new File(root, orig.substring(1)).mkdirs();
        // The site file is moved to the intl branch, given locale en and given the numeric id
        // 5678.
        Files.write(new File(root, orig.substring(1) + "/default.site").toPath(), read(SITE + "/default.site").replace("/default/main<", "/default/main/intl<")
            .replace("<Locale/>", "<Locale>en</Locale>").replace("'demo'", "'5678'").getBytes(StandardCharsets.UTF_8));
        write(new File(root, orig.substring(1) + "/default.sitemap"), "<site-map id='4ce' Version='3.1.1.0'/>");
        // The home page's component gets a text-area datum with two images behind $URL_PREFIX.
        Files.write(new File(root, orig.substring(1) + "/home.page").toPath(), read(PAGE).replace("<Properties/><Data/></Segment>",
            "<Properties/><Data><Datum ID='text' Name='Text' Type='Textarea'><![CDATA[<img src=\"$URL_PREFIX/images/a.png\"/>"
          + "<img src=\"$URL_PREFIX/images/b.png\"/>]]></Datum></Data></Segment>").getBytes(StandardCharsets.UTF_8));
        // The page is marked as a localizable file in locale en.
        Files.write(new File(root, orig.substring(1) + "/.cs-home.page").toPath(),
            "creator=author\nea.G11N/Locale=en\nea.G11N/Localizable=true\n".getBytes(StandardCharsets.ISO_8859_1));
        // Both image files hold only the XML declaration that write adds; their content plays no
        // part.
        write(new File(root, area.substring(1) + "/images/a.png"), "");
        // Only a.png gets locale and localizable attributes.
        Files.write(new File(root, area.substring(1) + "/images/.cs-a.png").toPath(), "ea.G11N/Locale=en\nea.G11N/Localizable=true\n".getBytes(StandardCharsets.ISO_8859_1));
        // b.png gets no attribute file, so it is not marked localizable.
        write(new File(root, area.substring(1) + "/images/b.png"), "");
        // Posted like the copy test, with createLocalizedRendition=true and the new site's locale
        // fr in the JSON.
        HttpURLConnection con = open("/site/createSite.sitepub");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream())
        {
            out.write(("vpath=" + area + "&siteVPath=" + orig + "&createLocalizedRendition=true&done_page=/iw-cc/sites&siteData=" + URLEncoder.encode(
                "{'site':{'name':'shop_fr','directory':'shop_fr','locale':'fr','startPage':'home','pageLayoutConfigInfo':{'pageTypeId':'html','layoutId':'freestyle'}}}"
                .replace('\'', '"'), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode());
        JSONObject created;
        try (InputStream in = con.getInputStream())
        {
            created = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        // Task id and polling work as in the copy test: up to 100 polls, 100 ms apart.
        long id = created.getJSONObject("responseData").getJSONObject("createSiteStatus").getLong("ID");
        JSONObject status;
        int polls = 0;
        do
        {
            Thread.sleep(100);
            status = new JSONObject(get("/site/task/status.sitepub?id=" + id));
        }
        while (status.getJSONObject("taskStatus").getLong("endTime") == 0 && ++polls < 100);
        // The whole status JSON is the failure message here too.
        assertEquals(status.toString(), "success", status.getString("status"));
        // the page of the French site shows the French rendition of the first image and the second image as it was
        String page = read(area + "/sites/shop_fr/home.page");
        // Within the escaped text-area datum, images/a.png becomes images/fr/a.png and
        // images/b.png stays as it was.
        assertTrue(page, page.contains("&lt;img src=\"$URL_PREFIX/images/fr/a.png\"/&gt;&lt;img src=\"$URL_PREFIX/images/b.png\"/&gt;"));
    }

    /** The demo site copied to the given vpath of the branch /default/main/intl (master locale en), with a site map. */
    static String siteOfTheMasterLocaleBranch(String site, String siteMapId) throws Exception
    {
        // Overwrites the branch attributes with the master locale alone, which drops any allowed
        // locales an earlier test wrote. Tests that need allowed locales write this file again
        // themselves.
        Files.write(new File(root, "default/main/.cs-intl").toPath(), "g11n.masterLocale=en\n".getBytes(StandardCharsets.ISO_8859_1));
        new File(root, site.substring(1)).mkdirs();
        // Only the branch is changed, so the site keeps the empty <Locale/> that the convert tests
        // expect to become en.
        Files.write(new File(root, site.substring(1) + "/default.site").toPath(), read(SITE + "/default.site")
            .replace("/default/main<", "/default/main/intl<").getBytes(StandardCharsets.UTF_8));
        // The site map id is the caller's, so each site made here can have its own.
        write(new File(root, site.substring(1) + "/default.sitemap"), "<site-map id='" + siteMapId + "' Version='3.1.1.0'/>");
        return site;
    }

    @Test
    public void siteConvertedToAMasterSiteTakesTheBranchsMasterLocale() throws Throwable
    {
        // the convert command runs this task once past its licence check
        String site = siteOfTheMasterLocaleBranch("/default/main/intl/WORKAREA/wi/sites/world", "1");
        // The copied home page gets an attribute file without locale attributes, so any locale on
        // it afterwards comes from the conversion.
        Files.copy(new File(root, PAGE.substring(1)).toPath(), new File(root, site.substring(1) + "/home.page").toPath());
        Files.write(new File(root, site.substring(1) + "/.cs-home.page").toPath(), "creator=author\n".getBytes(StandardCharsets.ISO_8859_1));
        // Runs the conversion task on the site, with a context for the client() user, and asserts
        // on files only after it has run.
        ConvertToMasterSiteTask.synchCall(LiveSiteContext.getInstance(client()), site);
        // The site's empty locale is filled with the branch's master locale en.
        assertTrue(read(site + "/default.site").contains("<Locale>en</Locale>"));
        // the page is saved again against the converted site, then marked as a master file
        String attributes = read(site + "/.cs-home.page");
        // Both the checksum and the locale en must be in the page's attribute file after the
        // conversion.
        assertTrue(attributes, attributes.contains("ea.TeamSite/LiveSite/Checksum=") && attributes.contains("ea.G11N/Locale=en"));
    }

    /** The text of a command the licence check refuses. */
    static String refused(String command) throws Exception
    {
        // /command/ is the app's own command path, which checks the licence before running
        // anything.
        HttpURLConnection con = open("/command/" + command);
        // The command is the assertion message, so a failure names the command that was not
        // refused.
        assertEquals(command, 500, con.getResponseCode());
        // A 500 response has no input stream; its text is read from the error stream.
        return IOUtils.toString(con.getErrorStream(), StandardCharsets.UTF_8);
    }

    @Test
    public void siteIsConvertedToAMasterSiteOnceTheUserConfirms() throws Exception
    {
        // The site is made in its own workarea wj, with site map id 2.
        String site = siteOfTheMasterLocaleBranch("/default/main/intl/WORKAREA/wj/sites/globe", "2");
        String convert = "iw.cmd.livesite.convert.site.to.master?vpath=" + site;
        // The app's own command path refuses the command with code (3).
        assertTrue(refused(convert).contains("command not allowed (3)"));
        // past the licence check: the prompt, with the link that confirms
        String prompt = get("/licensed/" + convert);
        // The title parameter is the site folder name globe.
        assertTrue(prompt, prompt.contains("<dt>titleKeyParameters</dt><dd>[globe]</dd>"));
        // The message parameters are the site name and the display name of the branch master
        // locale en, English.
        assertTrue(prompt, prompt.contains("<dt>messageKeyParameters</dt><dd>[globe, English]</dd>"));
        // The confirming link repeats the command with confirmation=true and the URL-encoded
        // vpath; in HTML the ampersand is escaped.
        assertTrue(prompt, prompt.contains("href=\"/iw-cc/command/iw.cmd.livesite.convert.site.to.master?confirmation=true&amp;vpath="
            + URLEncoder.encode(site, "UTF-8") + "\""));
        // With confirmation=true the command converts the site and forwards to the site action
        // view.
        assertTrue(get("/licensed/" + convert + "&confirmation=true").contains("<h1>Site/SiteAction</h1>"));
        // The conversion fills the site locale from the branch master locale.
        assertTrue(read(site + "/default.site").contains("<Locale>en</Locale>"));
        // a master site is not converted again, and the message says why
        HttpURLConnection con = open("/licensed/" + convert);
        // A site that is already a master is refused with 500, and the error text gives the
        // reason.
        assertEquals(500, con.getResponseCode());
        assertTrue(IOUtils.toString(con.getErrorStream(), StandardCharsets.UTF_8).contains("info: The site is already a master site."));
    }

    @Test
    public void linkValidationAndSiteMapCommandsOpenTheirScreens() throws Exception
    {
        // Pairs of command and a fragment of its screen. The validation title shows the demo
        // site's name, demo.
        String[][] commands = { { "iw.cmd.livesite.validate.links?vpath=" + SITE, "<dt>title</dt><dd>Validation of demo</dd>" },
            { "iw.cmd.livesite.show.site.map", "<h1>Site/SiteMap/SiteMapEditor</h1>" } };
        for (String[] command : commands)
        {
            // Each command is first refused on the app's own path, then run past the check below.
            assertTrue(refused(command[0]).contains("command not allowed (3)"));
            String html = get("/licensed/" + command[0]);
            assertTrue(html, html.contains(command[1]));
        }
    }

    @Test
    public void shuttingASiteMapNodeKeepsTheOpenSiblingWhoseIdStartsTheSame() throws Exception
    {
        // the editor syncs the stored tree; its first sync gives a new user's tree a sync id
        for (String step : new String[] { "setSiteMapNodeOpen.sitepub?nodeId=1", "editor.sitepub", "setSiteMapNodeOpen.sitepub?nodeId=1",
            "setSiteMapNodeOpen.sitepub?nodeId=1:0:", "setSiteMapNodeOpen.sitepub?nodeId=10", "setSiteMapNodeShut.sitepub?nodeId=1", "editor.sitepub" })
        {
            get("/site/siteMap/" + step);
        }
        // The site-map state is read back from the client() user's stored preferences, under the
        // preferences key.
        Preferences prefs = new Preferences(client().getCurrentUser().getProperties(new String[] { Preferences.PREFERENCES_KEY })[0].getValue());
        // The steps open 1, sync, open 1 again, 1:0: and 10, then shut 1 and sync. Shutting 1 must
        // remove 1 and 1:0:, which starts with "1:", but keep 10, which only starts with the
        // character "1".
        assertFalse(prefs.containsSiteMapNode("1"));
        // The segment id 1:0: lies under node 1 and must go with it.
        assertFalse("the segment under the shut node 1 stayed open", prefs.containsSiteMapNode("1:0:"));
        // The sibling 10 shares the leading "1" with the shut node but is not under it.
        assertTrue("the open sibling 10 was dropped with the shut node 1", prefs.containsSiteMapNode("10"));
    }

    @Test
    public void pagesAreLocalizedIntoTheLocalizedSite() throws Exception
    {
        // Rewrites the branch attributes with allowed locales en and fr, which the helper above
        // drops.
        Files.write(new File(root, "default/main/.cs-intl").toPath(), "g11n.masterLocale=en\ng11n.allowedLocales=en,fr\n".getBytes(StandardCharsets.ISO_8859_1));
        // The master site in workarea wk; its localized site is the same path with "_fr" appended.
        String site = "/default/main/intl/WORKAREA/wk/sites/news";
        new File(root, site.substring(1)).mkdirs();
        new File(root, site.substring(1) + "_fr").mkdirs();
        // The master site's home page, marked below as a localizable file in locale en.
        Files.copy(new File(root, PAGE.substring(1)).toPath(), new File(root, site.substring(1) + "/home.page").toPath());
        Files.write(new File(root, site.substring(1) + "/.cs-home.page").toPath(),
            "creator=author\nea.G11N/Locale=en\nea.G11N/Localizable=true\n".getBytes(StandardCharsets.ISO_8859_1));
        // the master site (en) and its localized site (fr), with a numeric id
        for (String locale : new String[] { "en", "fr" })
        {
            // Writes the master site file with locale en and the _fr site file with locale fr,
            // both on the intl branch with id 4321.
            Files.write(new File(root, site.substring(1) + (locale.equals("en") ? "" : "_fr") + "/default.site").toPath(), read(SITE + "/default.site")
                .replace("/default/main<", "/default/main/intl<").replace("<Locale/>", "<Locale>" + locale + "</Locale>").replace("'demo'", "'4321'").getBytes(StandardCharsets.UTF_8));
        }
        // Marks the _fr site as locale fr and points its Master attribute at the master's
        // default.site, which ties the two sites together.
        Files.write(new File(root, site.substring(1) + "_fr/.cs-default.site").toPath(),
            ("ea.G11N/Locale=fr\nea.G11N/Master=" + site + "/default.site\n").getBytes(StandardCharsets.ISO_8859_1));
        // Asks for the home page to be localized into locale fr.
        String localize = "iw.cmd.livesite.create.localized.pages?locales=fr&vpath=" + site + "/home.page";
        // The app's own command path refuses the command with code (3).
        assertTrue(refused(localize).contains("command not allowed (3)"));
        String html = get("/licensed/" + localize);
        // The localized page path is the master page path with the site folder given the "_fr"
        // suffix.
        assertTrue(html, html.contains("<dt>localized</dt><dd>[" + site + "_fr/home.page]</dd>"));
        // The localized page is written to disk in the French site.
        assertTrue(new File(root, site.substring(1) + "_fr/home.page").isFile());
    }

    @Test
    public void pageAndComponentSubmittedToWorkflowOpenTheWorkflowStart() throws Exception
    {
        // Submitting the demo home page to workflow opens the page start screen with the page's
        // vpath.
        String html = get("/site/page/edit/submitWorkflow.sitepub?vpath=" + PAGE);
        assertTrue(html, html.contains("<h1>pageEdit-start-workflow</h1>"));
        assertTrue(html, html.contains("<dt>vpath</dt><dd>" + PAGE + "</dd>"));
        // The component folder for the workflow component.
        new File(root, "default/main/WORKAREA/wa/components").mkdirs();
        // One parameter string serves both the create below and the update, so the update names
        // the component just created.
        String component = "vpath=/default/main/WORKAREA/wa/components/flow.component&siteVpath=" + SITE
            + "&name=flow&xslid=1&skinName:1=default&isDefault:1=true&browserType:1=0&skinRenderingEngine:1=xsl&xsl:1="
            + URLEncoder.encode("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'/>", "UTF-8")
            + "&properties=%3CProperties%2F%3E&data=%3CData%2F%3E";
        get("/site/component/create.sitepub?" + component);
        // The same update with submitWorkflow=true opens the component start screen instead of the
        // page one.
        html = get("/site/component/update.sitepub?submitWorkflow=true&" + component);
        assertTrue(html, html.contains("<h1>ccstd-start-workflow</h1>"));
        // The start screen names the component's vpath.
        assertTrue(html, html.contains("<dt>vpath</dt><dd>/default/main/WORKAREA/wa/components/flow.component</dd>"));
    }
}
