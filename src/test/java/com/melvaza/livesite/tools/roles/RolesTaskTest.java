/*
 * Drives RolesTask the way Ant does: it writes a build.xml that declares the task, parses it into
 * a Project and runs its install target. The role XML files picked by the fileset are merged into
 * the users.properties under the content root, which is reloaded afterwards to check the result.
 * The cssdk.root property set for the task is cleared after each test.
 */
package com.melvaza.livesite.tools.roles;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Test;

/**
 * The roles install hook as an Ant build file runs it, with the shipped tool configuration
 * src/main/conf, on a content server stand-in folder made here.
 */
public class RolesTaskTest
{
    @After
    public void clear()
    {
        System.clearProperty("cssdk.root");
    }

    @Test
    public void installAddsTheMissingRolesAndOperations() throws Exception
    {
        File root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        System.setProperty("cssdk.root", root.getPath());
        File users = new File(root, "users.properties");
        // Marks the current OS user as master and gives the existing author role a single
        // operation, op.read.
        write(users, "user." + System.getProperty("user.name") + ".master=true\nrole.author.operations=op.read\n");
        File dir = Files.createTempDirectory("roles").toFile();
        // The author role already exists, so its op.edit must be appended; ls_designer is new and
        // brings a description along with its operation.
        write(new File(dir, "roles/author.xml"), "<role id=\"author\"><operation id=\"op.edit\"/></role>");
        write(new File(dir, "roles/designer.xml"), "<role id=\"ls_designer\" livesite-role=\"yes\" description=\"Designs\">"
            + "<operation id=\"op.design\"/></role>");
        // configDir is given as an absolute path because relative paths in a build file resolve
        // against its base directory, the folder of build.xml. The fileset picks up both role
        // files.
        write(new File(dir, "build.xml"), "<project default=\"install\">"
            + "<taskdef name=\"roles\" classname=\"com.melvaza.livesite.tools.roles.RolesTask\"/>"
            + "<target name=\"install\"><roles configDir=\"" + new File("src/main/conf").getAbsolutePath() + "\" install=\"true\">"
            + "<fileset dir=\"" + new File(dir, "roles") + "\" includes=\"*.xml\"/></roles></target></project>");
        Project project = new Project();
        // init loads Ant's built-in tasks and has to run before configureProject parses the file
        // and registers the taskdef.
        project.init();
        ProjectHelper.configureProject(project, new File(dir, "build.xml"));

        project.executeTarget("install");
        Properties after = load(users);
        // The new operation follows the existing one, separated by a comma, in that order.
        assertEquals("op.read,op.edit", after.getProperty("role.author.operations"));
        assertEquals("op.design", after.getProperty("role.ls_designer.operations"));
        assertEquals("Designs", after.getProperty("role.ls_designer.description"));
    }

    /**
     * Parent folders are created so role files can go into a roles subfolder in one call.
     */
    static void write(File f, String text) throws Exception
    {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    static Properties load(File f) throws Exception
    {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(f))
        {
            props.load(in);
        }
        return props;
    }
}
