/*
 * Runs ComponentImporter.main against a temporary content server folder named by the cssdk.root
 * system property. It then reads the result back both through a CSFactory client and straight from
 * disk. The source folder holds one .component file in a subfolder and one other file. The test
 * expects the component in workarea imported and in STAGING with Type set to component, and the
 * other file left out. clear removes cssdk.root after each test.
 */
package com.melvaza.livesite.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * The component import tool as run from the command line, with the shipped tool configuration
 * src/main/conf, on a content server stand-in folder made here.
 */
public class ComponentImporterTest
{
    @After
    public void clear()
    {
        System.clearProperty("cssdk.root");
    }

    @Test
    public void importsTheComponentsOfAFolderAndSubmitsThem() throws Exception
    {
        File root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        System.setProperty("cssdk.root", root.getPath());
        File source = Files.createTempDirectory("components").toFile();
        new File(source, "news").mkdirs();
        Files.write(new File(source, "news/Headline.component").toPath(), "<Component/>".getBytes("UTF-8"));
        Files.write(new File(source, "readme.txt").toPath(), "not a component".getBytes("UTF-8"));

        // The second argument names the workarea the files land in, as the WORKAREA/imported paths
        // asserted below show.
        ComponentImporter.main(new String[] { "src/main/conf", "imported", source.getPath(), "first", "import" });

        String branch = "/iwadmin/main/livesite/components/";
        // Opens a client as the current OS user to read the staged file's extended attribute.
        CSSimpleFile staged = (CSSimpleFile) CSFactory.getFactory(new Properties())
            .getClientForTrustedUser(System.getProperty("user.name"), null, Locale.ENGLISH, "test", null)
            .getFile(new CSVPath(branch + "STAGING/news/Headline.component"));
        assertEquals("component", staged.getExtendedAttribute("TeamSite/LiveSite/Type").getValue());
        assertTrue(new File(root, branch + "WORKAREA/imported/news/Headline.component").isFile());
        // The .txt file is skipped, so only .component files are imported.
        assertFalse(new File(root, branch + "WORKAREA/imported/readme.txt").exists());
    }
}
