/*
 * Builds a workarea with two site folders and a small site archive, runs the tagging tool through
 * main, then checks the .cs- sidecar files it writes and the template it submits to STAGING. Files
 * are written and read through write and read, both relative to the temporary root kept in the
 * root field. The two system properties each test sets are cleared after it.
 */
package com.melvaza.livesite.tools.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

/**
 * The eStudio tagging tool as run from the command line, with the shipped tool configuration
 * (lsconfig.dir src/main/conf), on a workarea of a content server stand-in folder made here.
 */
public class EATaggingTest
{
    static final String WORKAREA = "default/main/WORKAREA/wa/";

    File root;

    @After
    public void clear()
    {
        System.clearProperty("cssdk.root");
        System.clearProperty("lsconfig.dir");
    }

    @Test
    public void tagsTheEstudioSitesAndSubmitsTheArchivesTemplates() throws Exception
    {
        root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        // The templates subfolder is the only difference between the studio and plain site
        // folders, and only the studio page is expected to be tagged.
        new File(root, WORKAREA + "sites/studio/templates").mkdirs();
        write(WORKAREA + "sites/studio/home.page", "<Page/>");
        write(WORKAREA + "sites/studio/notes.txt", "notes");
        write(WORKAREA + "sites/plain/home.page", "<Page/>");
        write(WORKAREA + "templates/main.template", "<Template/>");
        System.setProperty("cssdk.root", root.getPath());
        System.setProperty("lsconfig.dir", "src/main/conf");
        File archive = new File(root, "site.spar");
        // The archive holds a single entry under workarea_root/templates; after the run, the same
        // template is expected under default/main/STAGING/templates.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive)))
        {
            zip.putNextEntry(new ZipEntry("workarea_root/templates/main.template"));
            zip.write("<Template/>".getBytes("UTF-8"));
            zip.closeEntry();
        }

        // The workarea argument gets a leading slash and loses its trailing one, giving
        // /default/main/WORKAREA/wa.
        EATagging.main(new String[] { archive.getPath(), "/" + WORKAREA.substring(0, WORKAREA.length() - 1) });

        assertTrue(read(WORKAREA + "sites/studio/.cs-home.page").contains("ea.TeamSite/LiveSite/IsEstudio=true"));
        // This check passes whether or not a .cs- file exists for notes.txt, as long as none holds
        // an IsEstudio entry; the next line checks the plain site the same way.
        assertFalse(new File(root, WORKAREA + "sites/studio/.cs-notes.txt").exists() && read(WORKAREA + "sites/studio/.cs-notes.txt").contains("IsEstudio"));
        assertFalse(new File(root, WORKAREA + "sites/plain/.cs-home.page").exists() && read(WORKAREA + "sites/plain/.cs-home.page").contains("IsEstudio"));
        assertTrue(new File(root, "default/main/STAGING/templates/main.template").isFile());
    }

    /**
     * Parent folders are made first, so any path under root can be written in one call.
     */
    void write(String path, String text) throws Exception
    {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    String read(String path) throws Exception
    {
        return new String(Files.readAllBytes(new File(root, path).toPath()), "UTF-8");
    }
}
