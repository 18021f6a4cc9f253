package com.melvaza.livesite.tools.validation;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The site validation tool as run from the command line, with the shipped tool configuration
 * (lsconfig.dir src/main/conf), on a workarea of a content server stand-in folder made here.
 */
public class SitesValidatorCltTest
{
    @After
    public void clear()
    {
        System.clearProperty("cssdk.root");
        System.clearProperty("lsconfig.dir");
    }

    @Test
    public void reportsTheSiteFoldersOfAWorkareaThatHoldNoSite() throws Exception
    {
        File root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        new File(root, "default/main/WORKAREA/wa/sites/empty").mkdirs();
        System.setProperty("cssdk.root", root.getPath());
        System.setProperty("lsconfig.dir", "src/main/conf");
        File report = new File(root, "report.txt");

        SitesValidatorClt.main(new String[] { "-w", "/default/main/WORKAREA/wa", "-r", report.getPath() });

        String text = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        assertTrue(text, text.contains("failed: 1 errors."));
        assertTrue(text, text.contains("/default/main/WORKAREA/wa/sites/empty"));
        assertTrue(text, text.contains("Site File not found"));
    }
}
