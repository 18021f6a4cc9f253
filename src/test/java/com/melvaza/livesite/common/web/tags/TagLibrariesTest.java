/*
 * Starts an embedded Jetty server on a free port. It serves the authoring web app from its source
 * folder, with a temporary page folder layered in, so each test can write a JSP and fetch it over
 * HTTP. A second temporary folder, named by the cssdk.root property, holds the files and
 * users.properties that some tests write for the tags to read. The server, the page folder and
 * that root folder are shared by all tests, so each test writes its page under its own name. The
 * page helper writes the page, requests it and returns the trimmed body for the assertions.
 */
package com.melvaza.livesite.common.web.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JSP pages written here use the tag libraries of the authoring web app (the TLDs in
 * src/main/iw-cc/WEB-INF/tld), served by that web app through its own web.xml.
 */
public class TagLibrariesTest
{
    /**
     * Passed to the web app through the cssdk.root system property. Tests add files under it at
     * their vpaths, and one test adds users.properties.
     */
    static File root;
    /**
     * Layered over src/main/iw-cc as a base resource; page writes its JSPs here.
     */
    static File pages;
    static Server server;

    @BeforeClass
    public static void start() throws Exception
    {
        root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        // Set before the server starts and cleared in stop, so the property is present for as long
        // as the web app runs.
        System.setProperty("cssdk.root", root.getPath());
        pages = Files.createTempDirectory("pages").toFile();

        // Port 0 lets the system choose a free port; page reads the actual port back from the
        // first connector.
        server = new Server(0);
        // Adds annotation scanning ahead of jetty-web.xml processing, so the web app's servlet
        // container initializers are discovered and run when it starts.
        Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
            AnnotationConfiguration.class.getName());
        WebAppContext webapp = new WebAppContext("src/main/iw-cc", "/iw-cc");
        // Each path is looked up in src/main/iw-cc first and then in pages, so a test page is
        // served only if the web app has no file with that name.
        webapp.setBaseResource(new ResourceCollection(new String[] { "src/main/iw-cc", pages.getPath() }));
        // Classes are loaded from the test's class path first, so the tags and beans being
        // exercised are the ones from this build.
        webapp.setParentLoaderPriority(true);
        // A failure during startup makes server.start throw, so every test fails at once instead
        // of receiving error pages.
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

    /** Serves a page made of the given JSP text and answers what it wrote (the name may have a query). */
    static String page(String name, String jsp) throws Exception
    {
        // Any query is cut from the file name. For example, node.jsp?vpath=/x is written to disk
        // as node.jsp but requested with its query.
        Files.write(new File(pages, name.replaceFirst("\\?.*", "")).toPath(), jsp.getBytes(StandardCharsets.UTF_8));
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/iw-cc/" + name).openConnection();
        // Any status other than 200, such as one from a JSP that fails to compile, fails the test
        // here.
        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream())
        {
            return IOUtils.toString(in, StandardCharsets.UTF_8).trim();
        }
    }

    @Test
    public void escTagEscapesTextForAJavaScriptString() throws Exception
    {
        // The JSP body holds a single quote, one backslash and a real newline. The tag must turn
        // them into a backslash-quote, two backslashes and the two characters backslash and n.
        String out = page("esc.jsp", "<%@ taglib uri=\"/livesite/javascript\" prefix=\"js\" %>"
            + "<js:esc>it's a \\path\nnext</js:esc>");
        assertEquals("it\\'s a \\\\path\\nnext", out);
    }

    @Test
    public void springBeanConfigTagPutsTheBeanIntoTheRequest() throws Exception
    {
        // The bean with id teamsite.BackingStoreService is put into the request as store. The page
        // prints its class name, which shows the implementation that the web app's context wires.
        String out = page("bean.jsp", "<%@ taglib uri=\"/livesite/layout\" prefix=\"layout\" %>"
            + "<layout:springBeanConfig beanId=\"store\" springBeanId=\"teamsite.BackingStoreService\"/>"
            + "<%= request.getAttribute(\"store\").getClass().getName() %>");
        assertEquals("com.melvaza.livesite.iw.impl.CSBackingStoreService", out);
    }

    @Test
    public void headerTagFramesTheTitleWithTheHelpLink() throws Exception
    {
        String out = page("header.jsp", "<%@ taglib uri=\"/livesite/winstyle\" prefix=\"win\" %>"
            + "<win:header closeAction=\"done()\">Sites</win:header>");
        assertTrue(out, out.contains("<div class=\"winHeaderTitle\">Sites</div>"));
        // The close image's onClick first resets the image source and then runs the given
        // closeAction.
        assertTrue(out, out.contains("onClick=\"this.src='/common/img/admin/close_button_up.gif'; done()\""));
    }

    @Test
    public void dualTagListsTheFormBeansChoicesOnTheRight() throws Exception
    {
        // The Struts form bean is a map whose locales value is fr, and the offered choices are
        // English/en and French/fr. The regex requires en, which is not chosen, to appear under
        // locales_src before fr appears under locales.
        String out = page("dual.jsp", "<%@ taglib uri=\"/livesite/select\" prefix=\"select\" %>"
            + "<% pageContext.setAttribute(\"org.apache.struts.taglib.html.BEAN\", java.util.Collections.singletonMap("
            + "\"locales\", new String[] { \"fr\" }));"
            + " pageContext.setAttribute(\"all\", java.util.Arrays.asList(new com.melvaza.livesite.common.web.LabelValueBean("
            + "\"English\", \"en\"), new com.melvaza.livesite.common.web.LabelValueBean(\"French\", \"fr\"))); %>"
            + "<select:dual property=\"locales\" size=\"4\"><select:options collection=\"all\"/></select:dual>");
        assertTrue(out, out.matches("(?s).*name=\"locales_src\".*value=\"en\".*name=\"locales\".*value=\"fr\".*"));
    }

    @Test
    public void dualTagShowsAChoiceNoLongerOfferedByItsValue() throws Exception
    {
        String out = page("dual-gone.jsp", "<%@ taglib uri=\"/livesite/select\" prefix=\"select\" %>"
            + "<% pageContext.setAttribute(\"org.apache.struts.taglib.html.BEAN\", java.util.Collections.singletonMap("
            + "\"locales\", new String[] { \"de\" }));"
            + " pageContext.setAttribute(\"all\", java.util.Arrays.asList(new com.melvaza.livesite.common.web.LabelValueBean("
            + "\"English\", \"en\"))); %>"
            + "<select:dual property=\"locales\" size=\"4\"><select:options collection=\"all\"/></select:dual>");
        // The chosen value de is not among the offered choices, so it is still listed, using its
        // value as its label.
        assertTrue(out, out.contains("<option value=\"de\">de</option>"));
    }

    @Test
    public void resizePanelGroupRendersItsTwoPanelsSideBySideOrStacked() throws Exception
    {
        // The size 150 is raised to 200, while 300 is kept as given. scrollbars set to false gives
        // the second panel overflow:hidden, and the default gives overflow:auto.
        String out = page("panels.jsp", "<%@ taglib uri=\"/livesite/layout\" prefix=\"layout\" %>"
            + "<layout:resizePanelResources/>"
            + "<layout:resizePanelGroup orientation=\"horizontal\" styleClass=\"editor\"><layout:resizePanel size=\"150\">Palette</layout:resizePanel>"
            + "<layout:resizePanel scrollbars=\"false\">Canvas</layout:resizePanel></layout:resizePanelGroup>"
            + "<layout:resizePanelGroup orientation=\"vertical\"><layout:resizePanel size=\"300\">Top</layout:resizePanel>"
            + "<layout:resizePanel>Bottom</layout:resizePanel></layout:resizePanelGroup>");
        // The resources tag writes the CSS, including the row direction used by horizontal groups.
        assertTrue(out, out.contains(".resizePanelsHorizontal { flex-direction: row; }"));
        // the first panel is at least 200 wide, the second takes the rest
        assertTrue(out, out.matches("(?s).*resizePanelsHorizontal editor\">\\s*<div class=\"resizePanel \" style=\"width:200px;overflow:auto\">Palette</div>"
            + "\\s*<div class=\"resizePanelHandle\"></div>\\s*<div class=\"resizePanel resizePanelRest \" style=\"overflow:hidden\">Canvas</div>.*"));
        // In a vertical group the first panel is sized by height instead of width.
        assertTrue(out, out.matches("(?s).*resizePanelsVertical[^>]*>\\s*<div class=\"resizePanel \" style=\"height:300px;overflow:auto\">Top</div>.*Bottom</div>.*"));
    }

    @Test
    public void autoUpdatedPropertyIsMarkedInItsLabel() throws Exception
    {
        // PropertyFactory builds a property of type String from the Datum element. With
        // isAutoUpdated true, a script sets document.propertyAutoUpdated and the label is shown in
        // red.
        String out = page("auto.jsp", "<%@ taglib uri=\"/livesite/iw-winstyle-property\" prefix=\"prop\" %><%"
            + " request.setAttribute(\"property\", com.melvaza.livesite.model.property.PropertyFactory.getProperty(null,"
            + " org.dom4j.DocumentHelper.parseText(\"<Component><Properties><Data><Datum ID='title' Name='Title' Type='String'>Hi</Datum>"
            + "</Data></Properties></Component>\").getRootElement().element(\"Properties\").element(\"Data\").element(\"Datum\"), null, null)); %>"
            + "<prop:typeString><prop:isAutoUpdated>true</prop:isAutoUpdated></prop:typeString>");
        assertTrue(out, out.contains("document.propertyAutoUpdated=true;</script><span style='color:red;' iw-label='true'>"));
    }

    @Test
    public void colorPropertyPostsItsCurrentColorBack() throws Exception
    {
        String out = page("color.jsp", "<%@ taglib uri=\"/livesite/iw-winstyle-property\" prefix=\"prop\" %><%"
            + " request.setAttribute(\"property\", com.melvaza.livesite.model.property.PropertyFactory.getProperty(null,"
            + " org.dom4j.DocumentHelper.parseText(\"<Component><Properties><Data><Datum ID='bg' Name='Background' Type='Color'>#ff0000</Datum>"
            + "</Data></Properties></Component>\").getRootElement().element(\"Properties\").element(\"Data\").element(\"Datum\"), null, null)); %>"
            + "<prop:typeColor><prop:simpleValue>#ff0000</prop:simpleValue></prop:typeColor>");
        // The color value is written twice: once in a hidden input and once in a hidden input
        // whose id and name are prefixed with original:, and both hold #ff0000.
        assertTrue(out, out.matches("(?s).*<input type=\"hidden\" id=\"[^\"]*\" name=\"[^\"]*\" value=\"#ff0000\">"
            + "<input type=\"hidden\" id=\"original:[^\"]*\" name=\"original:[^\"]*\" value=\"#ff0000\">.*"));
    }

    @Test
    public void nodeLinkShowsTheRuleIconOfARuleFile() throws Exception
    {
        // The file is written under root at its vpath. The tag is given no node attribute, only
        // the vpath in the page's query string.
        String rule = "default/main/WORKAREA/wa/iwov-resources/rules/weekend.rule";
        new File(root, rule).getParentFile().mkdirs();
        Files.write(new File(root, rule).toPath(), "<Rule/>".getBytes(StandardCharsets.UTF_8));
        String out = page("node.jsp?vpath=/" + rule, "<%@ taglib uri=\"/livesite/ui-teamsite\" prefix=\"ts\" %><ts:nodeLink/>");
        assertTrue(out, out.contains("<img src=\"/iw-cc/livesite/img/rules/rule.gif\" alt=\"\"/> weekend.rule</a>"));
    }

    @Test
    public void nodeLinksOfAListGiveTheEStudioNoticeToTheEStudioPageAndTemplateOnly() throws Exception
    {
        String dir = "default/main/WORKAREA/wa/sites/list";
        new File(root, dir).mkdirs();
        String[] names = { "a.page", "b.page", "c.page", "d.template" };
        for (String name : names)
        {
            Files.write(new File(root, dir + "/" + name).toPath(), "<Page/>".getBytes(StandardCharsets.UTF_8));
        }
        // Only b.page and d.template get a .cs- file that sets IsEstudio to true, so only links 1
        // and 3 may carry the notice, each naming its own kind of file.
        Files.write(new File(root, dir + "/.cs-b.page").toPath(), "ea.TeamSite/LiveSite/IsEstudio=true\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, dir + "/.cs-d.template").toPath(), "ea.TeamSite/LiveSite/IsEstudio=true\n".getBytes(StandardCharsets.UTF_8));
        // Loops over the names, fetching each file through a trusted-user client from CSFactory,
        // and writes one link per line. The split on newlines that follows depends on this.
        String out = page("nodes.jsp", "<%@ taglib uri=\"/livesite/ui-teamsite\" prefix=\"ts\" %><% for (String n : new String[] { \""
            + String.join("\", \"", names) + "\" }) {"
            + " com.melvaza.cssdk.filesys.CSNode node = com.melvaza.cssdk.factory.CSFactory.getFactory(new java.util.Properties())"
            + ".getClientForTrustedUser(System.getProperty(\"user.name\"), null, java.util.Locale.ENGLISH, \"test\", null)"
            + ".getFile(new com.melvaza.cssdk.filesys.CSVPath(\"/" + dir + "/\" + n)); %><ts:nodeLink node=\"<%= node %>\"/>\n<% } %>");
        String[] links = out.split("\n");
        assertEquals(out, 4, links.length);
        assertTrue(out, !links[0].contains("title=") && !links[2].contains("title="));
        assertTrue(out, links[1].contains("title=\"This page was made in the design studio and cannot be edited here.\""));
        assertTrue(out, links[3].contains("title=\"This template was made in the design studio and cannot be edited here.\""));
    }

    @Test
    public void permissionTagAnswersFromTheUsersRoles() throws Exception
    {
        // Makes the current OS user a master, gives ann the editor role, whose operations include
        // the edit page command, and gives bob only a full name.
        Files.write(new File(root, "users.properties").toPath(), ("user." + System.getProperty("user.name") + ".master=true\n"
            + "user.ann.roles=editor\nrole.editor.operations=iw.cmd.livesite.edit.page\nuser.bob.fullName=Bob\n").getBytes(StandardCharsets.UTF_8));
        String jsp = "<%@ taglib uri=\"/livesite/auth\" prefix=\"auth\" %><auth:isPermitted command=\"iw.cmd.livesite.edit.page\">yes</auth:isPermitted>";
        try
        {
            // With ui.user set to ann the tag body yes is printed; with bob, who has no role, the
            // page is empty.
            System.setProperty("ui.user", "ann");
            assertEquals("yes", page("permitted.jsp", jsp));
            System.setProperty("ui.user", "bob");
            assertEquals("", page("permitted.jsp", jsp));
        }
        finally
        {
            // Cleared in a finally block, so later tests in the same JVM do not run with ui.user
            // set to bob.
            System.clearProperty("ui.user");
        }
    }
}
