package com.melvaza.wcm.service.livesite.page.controller;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The page variant REST API in the authoring web app, started from src/main/iw-cc through its
 * own web.xml on a content server stand-in folder made here.
 */
public class PageVariantControllerTest
{
    static Server server;

    @BeforeClass
    public static void start() throws Exception
    {
        File root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        System.setProperty("cssdk.root", root.getPath());
        System.setProperty("livesite.workDir", root.getPath() + "-work");

        server = new Server(0);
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
        System.clearProperty("livesite.workDir");
    }

    static String id(String path)
    {
        return Base64.getEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void variantsOfAMissingPageAnswerPageNotFound() throws Exception
    {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        URL url = new URL("http://localhost:" + port + "/iw-cc/projects/" + id("/iwadmin/main/livesite/global/WORKAREA/shared")
                + "/sites/" + id("sites/demo") + "/pages/" + id("sites/demo/home.page") + "/variants.sitepub");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        assertEquals(500, con.getResponseCode());
        try (InputStream in = con.getErrorStream())
        {
            JSONObject answer = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            assertEquals("ERROR", answer.getString("status"));
            assertEquals("PageVariantService.pageNotFound", answer.getJSONArray("messages").getString(0));
        }
    }
}
