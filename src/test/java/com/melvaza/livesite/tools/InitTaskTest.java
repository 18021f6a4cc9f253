/*
 * Runs InitTask through a throwaway Ant build file that points at src/main/conf and at a temporary
 * content server folder named by cssdk.root. It then checks that the client the task leaves in the
 * LiveSiteContext singleton is logged in as the OS user running the test. cssdk.root is set before
 * the build runs and cleared after each test.
 */
package com.melvaza.livesite.tools;

import static org.junit.Assert.assertEquals;

import com.melvaza.livesite.iw.servlet.LiveSiteContext;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Test;

/**
 * The content-server connection check as an Ant build file runs it, with the shipped tool
 * configuration src/main/conf, on a content server stand-in folder made here.
 */
public class InitTaskTest
{
    @After
    public void clear()
    {
        System.clearProperty("cssdk.root");
    }

    @Test
    public void connectsAsTheMasterUserOfTheConfiguration() throws Exception
    {
        File root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        System.setProperty("cssdk.root", root.getPath());
        File dir = Files.createTempDirectory("init").toFile();
        // configDir is written as an absolute path because the build file lives in a temporary
        // folder, away from the project directory.
        Files.write(new File(dir, "build.xml").toPath(), ("<project default=\"init\">"
            + "<taskdef name=\"init\" classname=\"com.melvaza.livesite.tools.InitTask\"/>"
            + "<target name=\"init\"><init configDir=\"" + new File("src/main/conf").getAbsolutePath() + "\"/></target></project>")
            .getBytes("UTF-8"));
        Project project = new Project();
        project.init();
        ProjectHelper.configureProject(project, new File(dir, "build.xml"));
        project.executeTarget("init");

        // Reads the state the task left in the same JVM through LiveSiteContext.getInstance.
        assertEquals(System.getProperty("user.name"), LiveSiteContext.getInstance().getCSClient().getCurrentUser().getName());
    }
}
