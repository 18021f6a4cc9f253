package com.melvaza.livesite.tools;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The tracker recovery tool as run from the command line, with the shipped tool configuration, on a
 * content server stand-in folder whose workarea has a tracked page and no tracker yet.
 */
public class RecoverECTrackerTest
{
    @Test
    public void makesTheMissingTrackerOfAWorkarea() throws Exception
    {
        File root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        File site = new File(root, "default/main/WORKAREA/wa/sites/demo");
        site.mkdirs();
        Files.write(new File(site, "home.page").toPath(), "<Page/>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(site, ".cs-home.page").toPath(), ("ea.isTracked=true\nea.ecEAAttrs__pathId=p1\n"
            + "ea.ecEAAttrs__sourceType=page\nea.G11N/Localizable=true\nea.G11N/TranslationStatus=\n")
            .getBytes(StandardCharsets.UTF_8));
        System.setProperty("cssdk.root", root.getPath());
        System.setProperty("lsconfig.dir", "src/main/conf");

        RecoverECTracker.main(new String[] { "/default/main/WORKAREA/wa" });

        File tracker = new File(root,
            "default/main/WORKAREA/wa/iw/analytics/experiencecenter/ectracking/mainectracking_.trackermap");
        assertTrue(new String(Files.readAllBytes(tracker.toPath()), StandardCharsets.UTF_8).contains("\"pathId\":\"p1\""));
    }
}
