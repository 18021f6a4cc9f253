/*
 * Builds a zip holding one file under default/main/project/WORKAREA/team and runs
 * IwMountImportTask on it through a throwaway Ant build file. It then checks the file on disk in
 * both that workarea and STAGING of the temporary content server folder. Only the branch and its
 * STAGING folder exist beforehand, so the import run must create the team workarea. submitFlag is
 * true, and the STAGING copy drops the WORKAREA/team part of the path. cssdk.root is cleared after
 * each test.
 */
package com.melvaza.livesite.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Test;

/**
 * The iw-mount archive import hook as an Ant build file runs it, with the shipped tool
 * configuration src/main/conf, on a content server stand-in folder made here.
 */
public class IwMountImportTaskTest
{
    @After
    public void clear()
    {
        System.clearProperty("cssdk.root");
    }

    @Test
    public void importsTheArchiveIntoTheWorkareasItNamesMakingTheWorkareaAndSubmits() throws Exception
    {
        File root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        // The branch and its STAGING folder exist, but no workarea does.
        new File(root, "default/main/project/STAGING").mkdirs();
        System.setProperty("cssdk.root", root.getPath());
        File dir = Files.createTempDirectory("mount").toFile();
        File archive = new File(dir, "mount.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive)))
        {
            // Entry paths give branch, workarea and file relative to the content server root.
            zip.putNextEntry(new ZipEntry("default/main/project/WORKAREA/team/docs/a.txt"));
            zip.write("imported".getBytes("UTF-8"));
            zip.closeEntry();
        }
        Files.write(new File(dir, "build.xml").toPath(), ("<project default=\"import\">"
            + "<taskdef name=\"iwmount\" classname=\"com.melvaza.livesite.tools.IwMountImportTask\"/>"
            + "<target name=\"import\"><iwmount configDir=\"" + new File("src/main/conf").getAbsolutePath() + "\" archive=\""
            + archive + "\" submitFlag=\"true\" submitComment=\"first\" branchCreationComment=\"made\"/></target></project>")
            .getBytes("UTF-8"));
        Project project = new Project();
        project.init();
        ProjectHelper.configureProject(project, new File(dir, "build.xml"));
        project.executeTarget("import");

        assertEquals("imported", read(new File(root, "default/main/project/WORKAREA/team/docs/a.txt")));
        // In STAGING the file sits at docs/a.txt, without the workarea's name.
        assertEquals("imported", read(new File(root, "default/main/project/STAGING/docs/a.txt")));
    }

    static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
