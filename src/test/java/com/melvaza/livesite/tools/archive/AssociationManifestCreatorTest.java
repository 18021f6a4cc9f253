/*
 * Runs the association manifest tool twice over a freshly built temporary content folder: first
 * through main with system properties, then by calling createAssociationList and
 * createSiteAssociationManifest directly. Both tests build a workarea with site pages, an image
 * and an .associations file, then read the written manifest back as plain text and look for the
 * image's primary entry. The class annotation fixes the test order by name, so the second test
 * always runs after main has started the tool context.
 */
package com.melvaza.livesite.tools.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.melvaza.livesite.iw.servlet.LiveSiteContext;

/**
 * The association manifest tool in site mode, as run from the command line with the shipped tool
 * configuration, on a content server stand-in folder whose site page depends on an image.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AssociationManifestCreatorTest
{
    @Test
    public void writesTheAssociationsTheSitesDependOn() throws Exception
    {
        File root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        String wa = "/default/main/WORKAREA/wa";
        File site = new File(root, wa + "/sites/demo");
        site.mkdirs();
        Files.write(new File(site, "home.page").toPath(), "<Page/>".getBytes(StandardCharsets.UTF_8));
        new File(root, wa + "/images").mkdirs();
        Files.write(new File(root, wa + "/images/logo.gif").toPath(), "gif".getBytes(StandardCharsets.UTF_8));
        // Each line has six tab-separated fields: a path, a flag, a second path, a flag, an
        // association type and a flag. The first line ties logo.gif to the demo site page under
        // Sitepub.Deployable. The second ties it to a logo.txt that is never created, under
        // Alt.Text, a type the list at 43 does not name.
        Files.write(new File(root, ".associations").toPath(), (wa + "/images/logo.gif\tfalse\t" + wa
            + "/sites/demo/home.page\tfalse\tSitepub.Deployable\tfalse\n" + wa + "/images/logo.gif\tfalse\t" + wa
            + "/images/logo.txt\tfalse\tAlt.Text\tfalse\n").getBytes(StandardCharsets.UTF_8));
        File home = Files.createTempDirectory("iwhome").toFile();
        new File(home, "cssdk").mkdirs();
        Files.write(new File(home, "cssdk/cssdk.cfg").toPath(), "http_port=8080\n".getBytes(StandardCharsets.UTF_8));
        File list = new File(home, "associations.properties");
        // The list is a properties file whose values are the association types to record; here it
        // names only Sitepub.Deployable.
        Files.write(list.toPath(), "a1=Sitepub.Deployable\n".getBytes(StandardCharsets.UTF_8));
        File manifest = new File(home, "manifest.xml");
        // These properties configure the tool that main starts: the content root, the tool
        // configuration folder, the home folder holding cssdk/cssdk.cfg, and the user name and
        // password. No teardown clears them, so the second test still sees them.
        System.setProperty("cssdk.root", root.getPath());
        System.setProperty("lsconfig.dir", "src/main/conf");
        System.setProperty("iw.home", home.getPath());
        System.setProperty("iw.user.name", System.getProperty("user.name"));
        System.setProperty("iw.user.pwd", "x");

        // The arguments are, in order: the server host, the workarea vpath, the association list
        // file, the mode site and the manifest file to write.
        AssociationManifestCreator.main(new String[] { "localhost", wa, list.getPath(), "site", manifest.getPath() });

        String text = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        // The image is recorded as a primary with external=false because the demo site page is
        // associated with it.
        assertTrue(text, text.contains("<primary external=\"false\">" + wa + "/images/logo.gif</primary>"));
        // only the types the list names are recorded
        assertFalse(text, text.contains("Alt.Text"));
    }

    @Test
    public void writesTheAssociationsTheSitesDependOnOnceForTwoSites() throws Exception
    {
        File root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        String wa = "/default/main/WORKAREA/wa";
        // Two sites, a and b, each get a home page; only the page of a is associated with the
        // image at 73.
        for (String name : new String[] { "a", "b" })
        {
            File site = new File(root, wa + "/sites/" + name);
            site.mkdirs();
            Files.write(new File(site, "home.page").toPath(), "<Page/>".getBytes(StandardCharsets.UTF_8));
        }
        new File(root, wa + "/images").mkdirs();
        Files.write(new File(root, wa + "/images/logo.gif").toPath(), "gif".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, ".associations").toPath(), (wa + "/images/logo.gif\tfalse\t" + wa
            + "/sites/a/home.page\tfalse\tSitepub.Deployable\tfalse\n").getBytes(StandardCharsets.UTF_8));
        File home = Files.createTempDirectory("iwhome").toFile();
        new File(home, "cssdk").mkdirs();
        Files.write(new File(home, "cssdk/cssdk.cfg").toPath(), "http_port=8080\n".getBytes(StandardCharsets.UTF_8));
        File manifest = new File(home, "manifest.xml");
        System.setProperty("cssdk.root", root.getPath());

        // the tool context can start once a JVM: the case before this one (name order) started it through main
        try
        {
            LiveSiteContext.init("src/main/conf", true);
        }
        catch (IllegalStateException started)
        {
        }
        File list = new File(home, "associations.properties");
        Files.write(list.toPath(), "a1=Sitepub.Deployable\n".getBytes(StandardCharsets.UTF_8));
        // createAssociationList loads the types from the list file before
        // createSiteAssociationManifest runs with the user name, password, home folder, host,
        // workarea and output file.
        AssociationManifestCreator creator = new AssociationManifestCreator();
        creator.createAssociationList(list.getPath());
        creator.createSiteAssociationManifest(System.getProperty("user.name"), "x", home.getPath(), "localhost", wa,
            manifest.getPath());

        String text = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        String primary = "<primary external=\"false\">" + wa + "/images/logo.gif</primary>";
        assertTrue(text, text.contains(primary));
        // Since contains already holds, equal first and last positions mean the primary appears
        // exactly once, although two sites are scanned.
        assertEquals(text, text.indexOf(primary), text.lastIndexOf(primary));
    }
}
