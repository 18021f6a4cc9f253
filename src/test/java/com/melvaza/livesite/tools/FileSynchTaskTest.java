/*
 * Writes a throwaway Ant build file that defines filesynch and runs its sync target over a
 * temporary tree, then compares file contents. The source tree holds a.jar in a subfolder and
 * c.jar at its top, and the target lib folder holds a.jar and b.jar. Only a.jar is replaced: names
 * match wherever the jar sits in the source tree. b.jar is untouched, and c.jar, which has no
 * counterpart in the target, is not copied.
 */
package com.melvaza.livesite.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

/**
 * The jar synchronisation hook as an Ant build file runs it.
 */
public class FileSynchTaskTest
{
    @Test
    public void copiesTheSameNamedJarsOfTheSourceTreeOverTheTargetDirectories() throws Exception
    {
        File dir = Files.createTempDirectory("synch").toFile();
        write(new File(dir, "build/lib/sub/a.jar"), "new a");
        write(new File(dir, "build/lib/c.jar"), "new c");
        write(new File(dir, "app/lib/a.jar"), "old a");
        write(new File(dir, "app/lib/b.jar"), "old b");
        // The dirset selects app/lib as the target directory, and sourceDir is the build folder.
        write(new File(dir, "build.xml"), "<project default=\"sync\">"
            + "<taskdef name=\"filesynch\" classname=\"com.melvaza.livesite.tools.FileSynchTask\"/>"
            + "<target name=\"sync\"><filesynch sourceDir=\"" + new File(dir, "build") + "\"><dirset dir=\"" + new File(dir, "app") + "\" includes=\"lib\"/></filesynch></target>"
            + "</project>");

        Project project = new Project();
        project.init();
        ProjectHelper.configureProject(project, new File(dir, "build.xml"));
        project.executeTarget("sync");

        assertEquals("new a", read(new File(dir, "app/lib/a.jar")));
        assertEquals("old b", read(new File(dir, "app/lib/b.jar")));
        assertFalse(new File(dir, "app/lib/c.jar").exists());
    }

    /**
     * Makes any missing parent folders, then writes the text as UTF-8.
     */
    static void write(File f, String text) throws Exception
    {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
