/*
 * Runs the authoring web app from src/main/iw-cc in an embedded Jetty server with annotation
 * scanning turned on, over a temporary folder laid out as a content-server tree. It checks copy,
 * rename and delete of rules, segments, site folders and plain files. Some tests send HTTP
 * commands through command() and read the "forward: ..." text of the body; others call the copy
 * service directly with a trusted-user client. All tests share root and the running server, so
 * each one writes under folders or a workarea of its own, and file() maps every virtual path onto
 * root.
 */
package com.melvaza.livesite.iw.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.livesite.common.copy.impl.FileCopyServiceImpl;
import com.melvaza.livesite.common.model.FileOpsResult;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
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
 * The LiveSite copy, rename and delete commands on rules and segments, run through the authoring web app's
 * own web.xml and command registry on a content server stand-in folder made here.
 */
public class TargetingFileOperationsJobTest
{
    static final String AREA = "/default/main/WORKAREA/wa";
    static File root;
    static Server server;

    @BeforeClass
    public static void start() throws Exception
    {
        root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        // Destination folder for copiedRuleGetsANewId, made in advance in a second workarea, wb.
        new File(root, "default/main/WORKAREA/wb/iwov-resources/rules").mkdirs();
        // Set before the server starts so anything the web app reads at startup already sees the
        // tree.
        System.setProperty("cssdk.root", root.getPath());

        server = new Server(0);
        // Puts AnnotationConfiguration ahead of the jetty-web.xml step so the web app's annotated
        // classes and initializers are scanned when it starts.
        Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
            AnnotationConfiguration.class.getName());
        WebAppContext webapp = new WebAppContext("src/main/iw-cc", "/iw-cc");
        // The test classpath's classes are used first, and a startup failure makes server.start()
        // throw.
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

    /**
     * idAndQuery is the command id followed by its query string, appended to /iw-cc/command/. Any
     * status other than 200 fails the calling test right here, so callers only look at the body's
     * "forward: ..." outcome.
     */
    static String command(String idAndQuery) throws Exception
    {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/iw-cc/command/" + idAndQuery).openConnection();
        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream())
        {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * vpath must start with "/". That slash is dropped so the path resolves under root:
     * "/default/x" gives root/default/x.
     */
    static File file(String vpath)
    {
        return new File(root, vpath.substring(1));
    }

    /**
     * Creates any missing parent folders, then creates or overwrites the file as UTF-8.
     */
    static void write(String vpath, String text) throws Exception
    {
        file(vpath).getParentFile().mkdirs();
        Files.write(file(vpath).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(String vpath) throws Exception
    {
        return new String(Files.readAllBytes(file(vpath).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Writes one rule file per name, with its Id taken from name.hashCode(). Then writes a
     * segment.priority file that lists the names in the order given, and returns the path of that
     * priority file. For gold.segment and silver.segment the list reads
     * <Item>gold.segment</Item><Item>silver.segment</Item>.
     */
    static String segments(String folder, String... names) throws Exception
    {
        StringBuilder items = new StringBuilder();
        for (String name : names)
        {
            write(folder + "/" + name, "<Rule Id=\"" + name.hashCode() + "\" Version=\"1\"><Description>" + name
                + "</Description><Case><If Operator=\"AND\"/><Then><Action Operator=\"OutputSegmentAdd\"/></Then></Case></Rule>");
            items.append("<Item>").append(name).append("</Item>");
        }
        write(folder + "/segment.priority", "<Priority Version=\"1\">" + items + "</Priority>");
        return folder + "/segment.priority";
    }

    @Test
    public void copiedRuleGetsANewId() throws Exception
    {
        String rule = AREA + "/iwov-resources/rules/welcome.rule";
        write(rule, "<Rule Id=\"r100\" Version=\"1\"><Description>hello</Description><Case><If Operator=\"AND\"><Condition Operator=\"Include\">"
            + "<Path>visitor</Path></Condition></If><Then><Action Operator=\"Include\"><Path>show</Path></Action></Then></Case></Rule>");
        // The copy goes into the wb rules folder made in start(), and the body must report
        // success.
        assertTrue(command("iw.cmd.livesite.copy.file?vpath=" + rule + "&dest=/default/main/WORKAREA/wb/iwov-resources/rules")
            .contains("forward: success"));

        String copy = read("/default/main/WORKAREA/wb/iwov-resources/rules/welcome.rule");
        assertTrue(copy.contains("<Description>hello</Description>"));
        // The copy keeps the description but not the source's Id, while the source below still
        // holds r100.
        assertFalse(copy.contains("r100"));
        assertTrue(read(rule).contains("Id=\"r100\""));
    }

    @Test
    public void copiedSiteFolderGivesTheCopiesNewIdsAndLeavesTheSource() throws Exception
    {
        // in a workarea of its own: the segment jobs below go through every site map of their workareas
        String site = "/default/main/WORKAREA/copies/sites/shop";
        write(site + "/default.site", "<Site Version='7.2.0.0' ID='1001'><Directory>shop</Directory><StartPage>home</StartPage>"
            + "<LoginPage/><ErrorPage/><Private>false</Private><AdminServer>http://localhost:8080</AdminServer><ApplicationType>java</ApplicationType>"
            + "<InternalProperties/><Branch>/default/main</Branch><PageType><Id>html</Id><Layout>freestyle</Layout></PageType><Resources/><MetaTags/>"
            + "<Login/><Controllers><Pre/><Post/></Controllers><Description>Shop</Description><IsOptimostSecure>false</IsOptimostSecure>"
            + "<Deployment><TargetName>shop</TargetName></Deployment><Globalization><Locale/><MasterSite Id='1001'/></Globalization></Site>");
        write(site + "/default.sitemap", "<site-map Version='3.1.1.0'/>");
        write(site + "/home.page", "<Page Version='3.1.1.0' ID='1002'><Page_Display_Properties><Title>Home</Title><BackgroundColor/><Background/>"
            + "<Center>false</Center><Width/><PageType><Id>html</Id><Layout>none</Layout></PageType><Description/><Keywords/><Resources/>"
            + "<MetaTags/><Controllers><Pre/><Post/></Controllers></Page_Display_Properties><Page_Content/></Page>");
        // The sidecar files carry the same ids as the page and site XML, 1002 and 1001, so a copy
        // that keeps either would show up.
        write(site + "/.cs-home.page", "creator=author\nea.TeamSite/LiveSite/Id=1002\n");
        write(site + "/.cs-default.site", "creator=author\nea.TeamSite/LiveSite/Id=1001\n");
        String page = read(site + "/home.page");
        // The destination is the sibling folder shop2 in the same workarea.
        assertTrue(command("iw.cmd.livesite.copy.file?vpath=" + site + "&dest=" + site + "2").contains("forward: success"));

        // The source page must come through byte for byte unchanged.
        assertEquals(page, read(site + "/home.page"));
        String copy = read(site + "2/home.page");
        assertTrue(copy, copy.contains("<Title>Home</Title>"));
        // (?s) lets . cross line breaks, and matches() must cover the whole string; the single .
        // between ID= and 1002 accepts either quote character.
        assertFalse(copy, copy.matches("(?s).*ID=.1002.*"));
    }

    @Test
    public void fileCopiedIntoAFolderLandsInIt() throws Exception
    {
        write(AREA + "/docs/a.txt", "hello");
        file(AREA + "/archive").mkdirs();
        // A trusted-user client for the OS user, used to call the copy service directly without
        // HTTP; the overwrite flag is false.
        CSClient client = CSFactory.getFactory(new Properties()).getClientForTrustedUser(System.getProperty("user.name"), null, Locale.ENGLISH, "test", null);
        FileOpsResult result = new FileCopyServiceImpl().copyFiles(client, Arrays.asList(AREA + "/docs/a.txt"), AREA + "/archive", false, null);
        // The success list holds bare names, not paths.
        assertEquals(Arrays.asList("a.txt"), new ArrayList<>(result.getSuccessList()));
        assertEquals("hello", read(AREA + "/archive/a.txt"));
    }

    @Test
    public void batchFromSeveralFoldersCopiesEveryEntryNotAlreadyThere() throws Exception
    {
        write(AREA + "/shelf/kept.txt", "kept");
        write(AREA + "/in/c.txt", "c");
        write(AREA + "/in/folder/f.txt", "f");
        CSClient client = CSFactory.getFactory(new Properties()).getClientForTrustedUser(System.getProperty("user.name"), null, Locale.ENGLISH, "test", null);
        // kept.txt is copied into the folder it already sits in, while c.txt and the whole folder
        // go in beside it.
        FileOpsResult result = new FileCopyServiceImpl().copyFiles(client,
            Arrays.asList(AREA + "/shelf/kept.txt", AREA + "/in/c.txt", AREA + "/in/folder"), AREA + "/shelf", false, null);
        // Compared as sets, so order is not checked. The entry already in place is neither a
        // success nor a failure; it is the single warning. The folder is copied with its contents.
        assertEquals(new HashSet<>(Arrays.asList("c.txt", "folder")), new HashSet<>(result.getSuccessList()));
        assertTrue(result.getFailureList().toString(), result.getFailureList().isEmpty());
        assertEquals(1, result.getWarningCount());
        assertEquals("c", read(AREA + "/shelf/c.txt"));
        assertEquals("f", read(AREA + "/shelf/folder/f.txt"));
    }

    @Test
    public void overwritingCopyDropsTheDatabaseRecordOfTheReplacedFileAndKeepsTheSources() throws Exception
    {
        // the content records of both files, as indexed from the content server into the authoring database
        DataSource db = (DataSource) WebApplicationContextUtils.getBean("development.DataSource");
        try (Connection con = db.getConnection(); Statement st = con.createStatement())
        {
            // Two rows stand for the two files: c100 for the source and c200 for the file it will
            // replace, matching the ids in the sidecar files written next.
            st.executeUpdate("INSERT INTO LS_ASSET (ID, ASSET_TYPE, TITLE) VALUES ('c100', 'content', 'New notice')");
            st.executeUpdate("INSERT INTO LS_ASSET (ID, ASSET_TYPE, TITLE) VALUES ('c200', 'content', 'Old notice')");
        }
        write(AREA + "/outbox/notice.html", "new");
        write(AREA + "/outbox/.cs-notice.html", "creator=author\nea.TeamSite/LiveSite/Id=c100\n");
        write(AREA + "/board/notice.html", "old");
        write(AREA + "/board/.cs-notice.html", "creator=author\nea.TeamSite/LiveSite/Id=c200\n");
        CSClient client = CSFactory.getFactory(new Properties()).getClientForTrustedUser(System.getProperty("user.name"), null, Locale.ENGLISH, "test", null);
        // The overwrite flag is true, so the board's notice.html is replaced by the one from the
        // outbox.
        FileOpsResult result = new FileCopyServiceImpl().copyFiles(client, Arrays.asList(AREA + "/outbox/notice.html"), AREA + "/board", true, null);
        assertEquals(Arrays.asList("notice.html"), new ArrayList<>(result.getSuccessList()));
        assertEquals("new", read(AREA + "/board/notice.html"));

        ArrayList<String> left = new ArrayList<>();
        try (Connection con = db.getConnection(); Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT ID FROM LS_ASSET WHERE ID IN ('c100', 'c200')"))
        {
            while (rs.next())
            {
                left.add(rs.getString(1));
            }
        }
        // Only the source's record, c100, remains; c200, the record of the file that was
        // overwritten, is gone.
        assertEquals(Arrays.asList("c100"), left);
    }

    @Test
    public void renamedCopyOfADottedNameLeavesTheNumberedCopyThatIsThere() throws Exception
    {
        write(AREA + "/drafts/my.report.xml", "new");
        // A copy numbered 1 already exists, so the next number, 2, is used. The number goes before
        // the last dot: my.report.xml becomes my.report(2).xml.
        write(AREA + "/reports/my.report(1).xml", "old");
        CSClient client = CSFactory.getFactory(new Properties()).getClientForTrustedUser(System.getProperty("user.name"), null, Locale.ENGLISH, "test", null);
        FileOpsResult result = new FileCopyServiceImpl().copyFilesAndRename(client, Arrays.asList(AREA + "/drafts/my.report.xml"), AREA + "/reports", null);
        assertEquals(Arrays.asList("my.report(2).xml"), new ArrayList<>(result.getSuccessList()));
        assertEquals("old", read(AREA + "/reports/my.report(1).xml"));
        assertEquals("new", read(AREA + "/reports/my.report(2).xml"));
    }

    @Test
    public void renamedSegmentAsksFirstThenStaysInThePriorityListUnderItsNewName() throws Exception
    {
        // A workarea of its own, wc, so this priority list stays apart from the one the delete
        // test builds in wa.
        String folder = "/default/main/WORKAREA/wc/iwov-resources/segments";
        String priority = segments(folder, "gold.segment", "silver.segment");

        // Without confirmation=true the command only asks: the body forwards to
        // rename_confirmation and the file is left in place.
        assertTrue(command("iw.cmd.livesite.rename.segment?vpath=" + folder + "/gold.segment&name=platinum.segment")
            .contains("forward: rename_confirmation"));
        assertTrue(file(folder + "/gold.segment").exists());

        assertTrue(command("iw.cmd.livesite.rename.segment?confirmation=true&vpath=" + folder + "/gold.segment&name=platinum.segment")
            .contains("forward: success"));
        assertTrue(file(folder + "/platinum.segment").exists());
        assertFalse(file(folder + "/gold.segment").exists());
        // Whitespace is stripped so that formatting of the priority file does not matter. The
        // renamed entry, first before the rename, now follows silver.segment.
        assertTrue(read(priority).replaceAll("\\s", "").contains("<Item>silver.segment</Item><Item>platinum.segment</Item>"));
    }

    @Test
    public void deletedSegmentLeavesThePriorityList() throws Exception
    {
        String folder = AREA + "/iwov-resources/segments";
        String priority = segments(folder, "new.segment", "old.segment");

        // With confirmation=true the delete runs at once. Afterwards the file and its priority
        // entry are gone, while the entry for new.segment remains.
        assertTrue(command("iw.cmd.livesite.delete.segment?confirmation=true&vpath=" + folder + "/old.segment").contains("forward: success"));
        assertFalse(file(folder + "/old.segment").exists());
        assertFalse(read(priority).contains("old.segment"));
        assertTrue(read(priority).contains("<Item>new.segment</Item>"));
    }
}
