/*
 * Starts one embedded Jetty server on a free port, running the web app under src/main/iw-cc at
 * /iw-cc. The server's content root is a temporary folder, named through the cssdk.root system
 * property and seeded with condition verbalizations and a rules XSL template. Each test drives the
 * app only through HTTP GET requests: get fails on any status but 200, and json URL-encodes a JSON
 * payload into a json parameter. Results are checked in the returned JSON or HTML and in the files
 * the app writes under the workarea in that folder. All tests share the server and the folder, so
 * saved files stay visible to later tests, and each test saves under its own rule or condition
 * names.
 */
package com.melvaza.livesite.web.site.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.factory.CSFactory;

import java.io.File;
import java.io.InputStream;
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
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rule and segment editors, the targeting folder tree and the analytics sign-on form of the authoring web app (its own web.xml),
 * on a content server stand-in folder made here.
 */
public class TargetingAndAnalyticsJobsTest
{
    /**
     * Workarea path in content form with a leading slash; substring(1) turns it into a path
     * relative to root, such as default/main/WORKAREA/wa.
     */
    static final String AREA = "/default/main/WORKAREA/wa";
    /**
     * Folder holding the condition verbalizations and their XSL templates; verbalization ids in
     * requests are paths relative to it, such as conditions/visits.xml.
     */
    static final String VERBALIZATIONS = "/iwadmin/main/livesite/config/WORKAREA/shared/rules/verbalizations";
    /**
     * Created once in start; every content path maps onto it by dropping its leading slash.
     */
    static File root;
    /**
     * Started once for the class with port 0, so the OS picks a free port, which get reads back
     * from the first connector.
     */
    static Server server;

    @BeforeClass
    public static void start() throws Exception
    {
        // Besides the admin branch, this makes the workarea site folder demo that the analytics
        // sign-on test addresses.
        root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        new File(root, AREA.substring(1) + "/sites/demo").mkdirs();
        // a condition verbalization, its rules template, and one that breaks the verbalization schema
        write(VERBALIZATIONS + "/conditions/visits.xml", "<Verbalization Version='1.0'><Category>Visitor</Category><Label>Page visits</Label>"
            + "<RulesXslTemplate File='templates/condition.xsl'/><Paragraph Id='p1'><Sentence Id='s1'><Clause>"
            + "<UserInput InputId='bean' Control='hidden'><Value Type='String'>visits</Value></UserInput>"
            + "<UserInput InputId='count' Control='numberfield'><Label>Count</Label></UserInput></Clause></Sentence></Paragraph></Verbalization>");
        // A slider control with no label, which the validation test expects to be the only one of
        // the three files reported as breaking the schema.
        write(VERBALIZATIONS + "/conditions/broken.xml", "<Verbalization Version='1.0'><Category>Visitor</Category><Label>Broken</Label>"
            + "<RulesXslTemplate File='templates/condition.xsl'/><Paragraph Id='p1'><Sentence Id='s1'><Clause>"
            + "<UserInput InputId='count' Control='slider'/></Clause></Sentence></Paragraph></Verbalization>");
        // a choice whose option value and nested input id hold an apostrophe
        write(VERBALIZATIONS + "/conditions/answer.xml", "<Verbalization Version='1.0'><Category>Visitor</Category><Label>Answer</Label>"
            + "<RulesXslTemplate File='templates/condition.xsl'/><Paragraph Id='p1'><Sentence Id='s1'><Clause>"
            + "<UserInput InputId='input.operator' Control='combo'><Option Value=\"Don't know\"><Clause>"
            + "<UserInput InputId=\"owner's bean\" Control='hidden'><Value Type='String'>unsure</Value></UserInput>"
            + "</Clause></Option></UserInput></Clause></Sentence></Paragraph></Verbalization>");
        // Turns the editor's Inputs into a Condition: the hidden bean value becomes the Value Name
        // attribute and the count field becomes the Text, which the save test checks as visits and
        // 3.
        write(VERBALIZATIONS + "/templates/condition.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/Editor'><Condition Operator='GreaterThan'><Value Name=\"{Inputs//UserInput[@InputId='bean']/Value}\"/>"
            + "<Text><xsl:value-of select=\"Inputs//UserInput[@InputId='count']/Value\"/></Text></Condition></xsl:template></xsl:stylesheet>");
        // Set before the server starts, so the property is in place when the web app boots; stop
        // clears it.
        System.setProperty("cssdk.root", root.getPath());

        server = new Server(0);
        // Puts annotation scanning ahead of the jetty-web.xml step, so annotated servlet classes
        // are found besides those declared in web.xml.
        Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
            AnnotationConfiguration.class.getName());
        WebAppContext webapp = new WebAppContext("src/main/iw-cc", "/iw-cc");
        // The web app loads classes from the test class path first, so the app and the test use
        // the same classes.
        webapp.setParentLoaderPriority(true);
        // A failed start makes server.start throw instead of leaving the context unavailable, so
        // setup fails at once.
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

    /**
     * Builds the URL from the bound port and the /iw-cc context path; path must start with a slash
     * and carry its own query encoding.
     */
    static String get(String path) throws Exception
    {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/iw-cc" + path).openConnection();
        // Checked before reading, so an error page fails the test instead of being parsed as a
        // result.
        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream())
        {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * Maps a content path onto root by dropping its leading slash, makes any missing parent
     * folders and overwrites an existing file with the UTF-8 bytes of text.
     */
    static void write(String vpath, String text) throws Exception
    {
        File f = new File(root, vpath.substring(1));
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String json(String path, String json) throws Exception
    {
        // Adds json as one more parameter, joined with ? when the path has no query yet and with &
        // otherwise; /a?vpath=x becomes /a?vpath=x&json=....
        return get(path + (path.contains("?") ? "&" : "?") + "json=" + URLEncoder.encode(json, "UTF-8"));
    }

    /**
     * Saves a new rule into folder under the workarea's iwov-resources with one show action, one
     * AND condition on visitor, no else actions and an empty id; type picks content or segment.
     * name and type go into the JSON as they are, so they must not hold quotes or backslashes.
     */
    static void saveRule(String folder, String name, String type) throws Exception
    {
        String answer = json("/site/rule/save.sitepub", "{\"editMode\":\"new\",\"vpath\":\"" + AREA + "/iwov-resources/" + folder
            + "\",\"rule\":{\"ifActions\":[\"show\"],\"ifConditionType\":\"AND\",\"elseActions\":[],\"ifConditions\":[\"visitor\"],\"name\":\""
            + name + "\",\"description\":\"about " + name + "\",\"id\":\"\",\"type\":\"" + type + "\"}}");
        assertEquals("success", new JSONObject(answer).getString("status"));
    }

    @Test
    public void savedRuleIsWrittenWithAnIdAndLoadsForEditing() throws Exception
    {
        saveRule("rules", "welcome", "content");
        // The rule file is named after the rule with a .rule extension.
        String xml = new String(Files.readAllBytes(new File(root, AREA.substring(1) + "/iwov-resources/rules/welcome.rule").toPath()),
            StandardCharsets.UTF_8);
        assertTrue(xml.contains("<Description>about welcome</Description>"));
        // All whitespace is stripped, including inside tags, hence the run-together If and
        // Condition names in the expected text.
        assertTrue(xml.replaceAll("\\s", "").contains("<IfOperator=\"AND\"><ConditionOperator=\"Include\"><Path>visitor</Path>"));

        JSONObject rule = new JSONObject(get("/site/rule/load.sitepub?editMode=edit&vpath=" + AREA + "/iwov-resources/rules/welcome.rule"))
            .getJSONObject("rule");
        assertEquals("welcome", rule.getString("name"));
        assertEquals("show", rule.getJSONArray("ifActions").getString(0));
        // The id that load returns must be the one written into the file, tying the generated id
        // to the stored rule.
        assertTrue(xml.contains("Id=\"" + rule.getString("id") + "\""));
        // A new segment in editMode new reports as resourceRoot the iwov-resources folder above
        // the segments folder.
        assertEquals(AREA + "/iwov-resources", new JSONObject(get("/site/rule/load.sitepub?editMode=new&ruleType=segment&vpath=" + AREA
            + "/iwov-resources/segments")).getString("resourceRoot"));
    }

    @Test
    public void conditionListHoldsTheValidVerbalizationAndAConditionOnItSaves() throws Exception
    {
        // The view is HTML with JSON embedded under &quot; escapes; replacing them lets the checks
        // match plain quotes.
        String view = get("/rules/verbalization/create.sitepub?vpath=" + AREA + "/iwov-resources/conditions").replace("&quot;", "\"");
        assertTrue(view, view.contains("\"id\":\"conditions/visits.xml\",\"label\":\"Page visits\""));
        // The broken verbalization is not offered as an entry and appears only as a message
        // argument.
        assertTrue(view, view.contains("\"messageArgs\":[\"conditions/broken.xml\"]"));

        // Fills field count of sentence s1 in paragraph p1 with 3; the template turns this into
        // Text 3 and the hidden bean input into Value Name visits.
        String conditions = "{\"name\":\"frequent\",\"description\":\"often\",\"parameters\":{\"Operator\":\"AND\"},\"statements\":"
            + "[{\"verbalization\":\"conditions/visits.xml\",\"paragraphs\":[{\"id\":\"p1\",\"sentences\":[{\"id\":\"s1\",\"fields\":{\"count\":\"3\"}}]}]}]}";
        assertEquals("success", new JSONObject(get("/rules/verbalization/save.sitepub?editMode=create&vpath=" + AREA
            + "/iwov-resources/conditions&conditions=" + URLEncoder.encode(conditions, "UTF-8"))).getString("status"));
        String xml = new String(Files.readAllBytes(new File(root, AREA.substring(1) + "/iwov-resources/conditions/frequent.conditions").toPath()),
            StandardCharsets.UTF_8);
        assertTrue(xml, xml.replaceAll("\\s", "").contains("<ConditionOperator=\"GreaterThan\"><ValueName=\"visits\"/><Text>3</Text>"));
    }

    @Test
    public void conditionOnAnOptionWithAnApostropheSavesTheOptionsClause() throws Exception
    {
        // Selects the option Don't know by its value; its nested hidden input, whose id also holds
        // an apostrophe, carries the value unsure that must reach the saved file.
        String conditions = "{\"name\":\"unsure\",\"description\":\"\",\"parameters\":{\"Operator\":\"AND\"},\"statements\":"
            + "[{\"verbalization\":\"conditions/answer.xml\",\"paragraphs\":[{\"id\":\"p1\",\"sentences\":[{\"id\":\"s1\","
            + "\"fields\":{\"input.operator\":\"Don't know\"}}]}]}]}";
        assertEquals("success", new JSONObject(get("/rules/verbalization/save.sitepub?editMode=create&vpath=" + AREA
            + "/iwov-resources/conditions&conditions=" + URLEncoder.encode(conditions, "UTF-8"))).getString("status"));
        String xml = new String(Files.readAllBytes(new File(root, AREA.substring(1) + "/iwov-resources/conditions/unsure.conditions").toPath()),
            StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<Value Type=\"String\">unsure</Value>"));
    }

    @Test
    public void savedConditionOpensInTheEditorUnlessItsVerbalizationIsGone() throws Exception
    {
        String conditions = "{\"name\":\"loyal\",\"description\":\"\",\"parameters\":{\"Operator\":\"AND\"},\"statements\":"
            + "[{\"verbalization\":\"conditions/visits.xml\",\"paragraphs\":[{\"id\":\"p1\",\"sentences\":[{\"id\":\"s1\",\"fields\":{\"count\":\"9\"}}]}]}]}";
        get("/rules/verbalization/save.sitepub?editMode=create&vpath=" + AREA + "/iwov-resources/conditions&conditions="
            + URLEncoder.encode(conditions, "UTF-8"));
        // Ends in a slash so each of the two file names can be appended.
        String edit = "/rules/verbalization/edit.sitepub?editMode=edit&vpath=" + AREA + "/iwov-resources/conditions/";
        String view = get(edit + "loyal.conditions").replace("&quot;", "\"");
        // The view lists model entries as dt and dd pairs; the conditions entry must hold the
        // loaded JSON, and no errorJson entry may appear.
        assertTrue(view, view.contains("<dt>conditions</dt><dd>{\"name\":\"loyal\""));
        assertFalse(view, view.contains("<dt>errorJson</dt>"));
        File stored = new File(root, AREA.substring(1) + "/iwov-resources/conditions/loyal.conditions");
        // Copies the saved file with its verbalization reference switched to gone.xml, which does
        // not exist under VERBALIZATIONS.
        write(AREA + "/iwov-resources/conditions/stale.conditions",
            new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).replace("visits.xml", "gone.xml"));
        assertTrue(get(edit + "stale.conditions").contains("The verbalization could not be edited."));
    }

    @Test
    public void verbalizationValidationRejectsOnlyTheFileBreakingTheSchema() throws Exception
    {
        String view = get("/site/validate/validateVerbalizations.sitepub?vpath=" + VERBALIZATIONS + "/conditions/visits.xml&vpath="
            + VERBALIZATIONS + "/conditions/broken.xml&vpath=" + VERBALIZATIONS + "/conditions/answer.xml").replace("&quot;", "\"");
        // Cuts out the dd content that follows the verbalizationViolations dt; (?s) lets .* cross
        // line breaks, and the lazy group stops at the first closing dd.
        JSONArray invalid = new JSONObject(view.replaceAll("(?s).*<dt>verbalizationViolations</dt><dd>(.*?)</dd>.*", "$1"))
            .getJSONArray("verbalizationViolations");
        // Of the three paths, only broken.xml is reported, and it is named by its path relative to
        // VERBALIZATIONS.
        assertEquals(1, invalid.length());
        assertEquals("conditions/broken.xml", invalid.getJSONObject(0).getString("vpath"));
    }

    @Test
    public void globalSegmentPriorityIsSavedAndLoadedInItsNewOrder() throws Exception
    {
        saveRule("segments", "first", "segment");
        saveRule("segments", "second", "segment");
        // Saves the two segments in the reverse of their creation order; the response is not
        // checked here.
        json("/site/segment/priority/saveGlobalPriority.sitepub?vpath=" + AREA,
            "{\"segments\":[{\"label\":\"second\",\"value\":\"second.segment\"},{\"label\":\"first\",\"value\":\"first.segment\"}]}");

        // Read back from the segments folder, the list must keep the saved order: second, then
        // first.
        JSONArray segments = new JSONObject(get("/site/segment/priority/loadPrioritizedSegments.sitepub?vpath=" + AREA
            + "/iwov-resources/segments")).getJSONArray("segments");
        assertEquals(2, segments.length());
        assertEquals("second.segment", segments.getJSONObject(0).getString("value"));
        assertEquals("first", segments.getJSONObject(1).getString("label"));
    }

    @Test
    public void segmentTreeListsTheSegmentFilesAsLeaves() throws Exception
    {
        saveRule("segments", "third", "segment");
        JSONArray nodes = new JSONArray(get("/csFileTree/segments.sitepub?vpath=" + AREA + "/iwov-resources/segments"));
        // Only the node with text third sets found; every node, whatever its text, must be a
        // .segment file.
        boolean found = false;
        for (int i = 0; i < nodes.length(); i++)
        {
            JSONObject node = nodes.getJSONObject(i);
            assertTrue(node.getString("vpath").endsWith(".segment"));
            if (node.getString("text").equals("third"))
            {
                found = node.getBoolean("leaf") && node.getString("vpath").equals(AREA + "/iwov-resources/segments/third.segment");
            }
        }
        assertTrue(found);
    }

    @Test
    public void folderTreeListsTheSubfoldersOfAFolderWithAnAmpersandInItsName() throws Exception
    {
        // The folder name holds a space and an ampersand, so the vpath below is URL-encoded;
        // unencoded, the ampersand would split the query.
        new File(root, AREA.substring(1) + "/News & Events/2024").mkdirs();
        JSONArray nodes = new JSONArray(get("/csFileTree/foldersOnly.sitepub?vpath=" + URLEncoder.encode(AREA + "/News & Events", "UTF-8")));
        // 2024 is the only folder below it.
        assertEquals(1, nodes.length());
        assertEquals("2024", nodes.getJSONObject(0).getString("text"));
    }

    @Test
    public void analyticsSignOnIsStoredOnTheContentServerUser() throws Exception
    {
        // Sends username and ssoPassword with a done_page; the reply is the iframe-done view,
        // which points back to done_page with the site vpath URL-encoded.
        String html = get("/site/analyticsSso/updateSso.sitepub?vpath=" + AREA + "/sites/demo&username=ann&ssoPassword=pw&done_page=/iw-cc/done");
        assertTrue(html.contains("<h1>Site/IframeDone</h1>"));
        assertTrue(html.contains("/iw-cc/done?vpath=%2Fdefault%2Fmain%2FWORKAREA%2Fwa%2Fsites%2Fdemo"));

        // The values are read back through a client for the user name the test runs as.
        String user = System.getProperty("user.name");
        CSClient client = CSFactory.getFactory(new Properties()).getClientForTrustedUser(user, null, Locale.ENGLISH, "test", null);
        // Each call asks for one property name and reads the value of the single entry returned.
        assertEquals("ann", client.getCurrentUser().getProperties(new String[] { "analyticssso_username" })[0].getValue());
        assertEquals("pw", client.getCurrentUser().getProperties(new String[] { "analyticssso_password" })[0].getValue());
    }
}
