/*
 * Starts an embedded Jetty server with the /iw-cc web app over a temporary content root holding
 * one empty branch taxonomies file. It also installs a default cookie manager that accepts all
 * cookies, so every request runs in the same session, which holds the undo history. get prefixes
 * /taxonomy/ and appends the taxonomies vpath, while open calls any path and fails on a status
 * other than 200. Tests create taxonomies and categories through createNode, pick node ids out of
 * the XML replies with regexes, and check the stored file, the explorer JSON and the explorer
 * view. All tests share one file, so each test uses its own taxonomy names.
 */
package com.melvaza.livesite.web.site.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * The taxonomy editor and the taxonomy explorer (category browsing) of the authoring web app (its own web.xml) on the branch taxonomies file of a
 * workarea in a content server stand-in folder made here; one browser session (its undo history).
 */
public class TaxonomyJobsTest
{
    /**
     * Content path of the branch taxonomies file in workarea wa; every taxonomy request names it,
     * and stored reads it back.
     */
    static final String TAXONOMIES = "/default/main/WORKAREA/wa/iw/config/taxonomy/branch.taxonomies";
    static File root;
    static Server server;

    @BeforeClass
    public static void start() throws Exception
    {
        root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        File file = new File(root, TAXONOMIES.substring(1));
        file.getParentFile().mkdirs();
        // Created empty, so the app starts from a file with no taxonomies.
        file.createNewFile();
        System.setProperty("cssdk.root", root.getPath());
        // HttpURLConnection uses the default cookie handler, so the session cookie from the first
        // reply goes out with every later request; stop resets the handler to null.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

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
        CookieHandler.setDefault(null);
    }

    static String get(String path) throws Exception
    {
        // Joins vpath with ? or &, depending on whether path already has a query;
        // getTaxonomies.sitepub becomes /taxonomy/getTaxonomies.sitepub?vpath=....
        return open("/taxonomy/" + path + (path.contains("?") ? "&" : "?") + "vpath=" + TAXONOMIES);
    }

    static String open(String path) throws Exception
    {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/iw-cc" + path).openConnection();
        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream())
        {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    static String stored() throws Exception
    {
        // Reads the whole file again on each call, so checks see its state after the last request.
        return new String(Files.readAllBytes(new File(root, TAXONOMIES.substring(1)).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void taxonomyAndCategoryAreCreatedAndTheLastChangeUndone() throws Exception
    {
        get("createNode.sitepub?isTaxonomyNode=true&nodeDetails.name=Products&nodeDetails.description=all");
        assertTrue(stored().contains("<label key=\"\">Products</label>"));
        // Takes the id of the first node listed; the group stops at the closing quote.
        Matcher taxonomy = Pattern.compile("<node id=\"([^\"]+)\"").matcher(get("getTaxonomies.sitepub"));
        assertTrue(taxonomy.find());

        get("createNode.sitepub?position=2&nodeDetails.name=Shoes&targetNodeId=" + taxonomy.group(1));
        assertTrue(get("getNodeChildren.sitepub?nodeId=" + taxonomy.group(1)).contains("<label key=\"\">Shoes</label>"));
        assertTrue(stored().contains("Shoes"));

        // Undo is asked for in the same session; it removes only the last change, the Shoes
        // category, and keeps Products.
        assertTrue(get("getUndoAvailability.sitepub").contains("undo=\"true\""));
        assertTrue(get("undo.sitepub").contains("<success/>"));
        assertFalse(stored().contains("Shoes"));
        assertTrue(stored().contains("Products"));
    }

    @Test
    public void taxonomyWhoseNameIsTakenIsRefusedWithTheExistsMessage() throws Exception
    {
        get("createNode.sitepub?isTaxonomyNode=true&nodeDetails.name=Brands");
        // The repeated name comes back as a page with status 200 that shows the exists message.
        String html = get("createNode.sitepub?isTaxonomyNode=true&nodeDetails.name=Brands");
        assertTrue(html, html.contains("A taxonomy with this name already exists."));
    }

    @Test
    public void explorerBrowsesTheCategoriesOfATaxonomyNamedByItsLabel() throws Exception
    {
        get("createNode.sitepub?isTaxonomyNode=true&nodeDetails.name=Places");
        // Ties the id to the node labelled Places, since the shared file also holds taxonomies
        // from other tests.
        Matcher taxonomy = Pattern.compile("<node id=\"([^\"]+)\"[^>]*>\\s*<label key=\"\">Places</label>").matcher(get("getTaxonomies.sitepub"));
        assertTrue(taxonomy.find());
        get("createNode.sitepub?position=2&nodeDetails.name=Paris&targetNodeId=" + taxonomy.group(1));

        // The browse reply is wrapped in parentheses, so trimming it and removing a leading ( and
        // a trailing ) leaves plain JSON; taxonomyId is the label, not the node id.
        JSONArray categories = new JSONObject(open("/livesite/taxonomyexplorer/processBrowse.sitepub?areaVPath=/default/main/WORKAREA/wa"
            + "&taxonomyId=Places").trim().replaceAll("^\\(|\\)$", "")).getJSONArray("data");
        assertEquals(1, categories.length());
        assertEquals("Paris", categories.getJSONObject(0).getString("label"));
        // An unknown label gives an INVALID_TAXONOMY_UID reply instead of an error status.
        assertTrue(open("/livesite/taxonomyexplorer/processBrowse.sitepub?areaVPath=/default/main/WORKAREA/wa&taxonomyId=Nowhere")
            .contains("INVALID_TAXONOMY_UID"));
    }

    @Test
    public void explorerKeepsThePreviousSelectionOfAnExistingCategory() throws Exception
    {
        get("createNode.sitepub?isTaxonomyNode=true&nodeDetails.name=Colors");
        Matcher taxonomy = Pattern.compile("<node id=\"([^\"]+)\"[^>]*>\\s*<label key=\"\">Colors</label>").matcher(get("getTaxonomies.sitepub"));
        assertTrue(taxonomy.find());
        get("createNode.sitepub?position=2&nodeDetails.name=Red&targetNodeId=" + taxonomy.group(1));
        // uid of Red, the only category, taken from the browse reply.
        String red = new JSONObject(open("/livesite/taxonomyexplorer/processBrowse.sitepub?areaVPath=/default/main/WORKAREA/wa"
            + "&taxonomyId=Colors").trim().replaceAll("^\\(|\\)$", "")).getJSONArray("data").getJSONObject(0).getString("uid");

        String explorer = "/livesite/taxonomyexplorer/loadTaxonomyExplorer.sitepub?area_path=/default/main/WORKAREA/wa&categoryTypeId=Colors";
        // iw_item_value pairs a uid and a path with a colon; with the uid of an existing category,
        // the pair is kept as the previous selection.
        String html = open(explorer + "&iw_item_value=" + red + ":/Colors/Red");
        assertTrue(html, html.contains("<h1>taxonomyexplorer/taxonomyExplorer</h1>"));
        assertTrue(html, html.contains("<dt>PREVSLY_SLCTD_CATS</dt><dd>" + red + ":/Colors/Red</dd>"));
        // With the uid none, which matches no category, the previous selection comes back empty.
        assertTrue(open(explorer + "&iw_item_value=none:/Colors/Blue").contains("<dt>PREVSLY_SLCTD_CATS</dt><dd></dd>"));
    }
}
