/*
 * Builds a site archive holding one component, one template and one workarea file. It then runs
 * LSArchiveImportTask on it through a throwaway Ant build file, with most targets set to workarea
 * wa and components and templates set to livesite.globalArea. The assertions show where each
 * archive folder lands: component/ under the global area's WORKAREA/shared, template/ in the
 * global area's STAGING, and workarea_root/ straight into wa. cssdk.root points at the temporary
 * content server folder and is cleared after each test.
 */
package com.melvaza.livesite.tools;

import static org.junit.Assert.assertTrue;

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
 * The site archive import hook as an Ant build file runs it, with the shipped tool configuration
 * src/main/conf, on a content server stand-in folder made here.
 */
public class LSArchiveImportTaskTest
{
    @After
    public void clear()
    {
        System.clearProperty("cssdk.root");
    }

    @Test
    public void importsEachPartOfTheArchiveIntoItsWorkareaAndSubmitsTheTemplates() throws Exception
    {
        File root = Files.createTempDirectory("cssdk").toFile();
        new File(root, "iwadmin/main").mkdirs();
        // Only the wa workarea exists beforehand; the global area under iwadmin/main is left for
        // the import to create.
        new File(root, "default/main/WORKAREA/wa").mkdirs();
        System.setProperty("cssdk.root", root.getPath());
        File dir = Files.createTempDirectory("spar").toFile();
        File archive = new File(dir, "demo.spar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive)))
        {
            // Each top-level folder of the archive is meant for a different destination workarea.
            for (String entry : new String[] { "component/news/Headline.component", "template/main.template", "workarea_root/docs/a.txt" })
            {
                zip.putNextEntry(new ZipEntry(entry));
                // Template entries get a full Page document; every other entry gets a one-element
                // XML whose tag is the first four characters of its path, for example <comp/> for
                // component/news/Headline.component and <work/> for workarea_root/docs/a.txt.
                zip.write((entry.endsWith(".template") ? "<Page Version='3.1.1.0' ID='t1'><Page_Display_Properties><Title>Main</Title>"
                    + "<BackgroundColor/><Background/><Center>false</Center><Width/><PageType><Id>html</Id><Layout>none</Layout></PageType>"
                    + "<Description/><Keywords/><Resources/><MetaTags/><Controllers><Pre/><Post/></Controllers></Page_Display_Properties>"
                    + "<Page_Content/></Page>"
                    : "<" + entry.substring(0, 4) + "/>").getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        String wa = "/default/main/WORKAREA/wa";
        // Setting componentWorkarea and templateWorkarea to livesite.globalArea sends those parts
        // into the global area instead of wa.
        Files.write(new File(dir, "build.xml").toPath(), ("<project default=\"import\">"
            + "<taskdef name=\"lsimport\" classname=\"com.melvaza.livesite.tools.LSArchiveImportTask\"/>"
            + "<target name=\"import\"><lsimport configDir=\"" + new File("src/main/conf").getAbsolutePath() + "\" archive=\""
            + archive + "\" archiveName=\"demo\" sitesWorkarea=\"" + wa + "\" componentWorkarea=\"livesite.globalArea\""
            + " templateWorkarea=\"livesite.globalArea\" workflowWorkarea=\"" + wa + "\" taxonomyWorkarea=\"" + wa + "\""
            + " LSConfigWorkarea=\"" + wa + "\" I18NWorkarea=\"" + wa + "\" submitFlag=\"true\" submitComment=\"import\" extendedAttributeManifestPath=\"meta-inf/eamanifest.xml\"/>"
            + "</target></project>").getBytes("UTF-8"));
        Project project = new Project();
        project.init();
        ProjectHelper.configureProject(project, new File(dir, "build.xml"));
        project.executeTarget("import");

        String global = "iwadmin/main/livesite/global/";
        // The component lands in the global area's shared workarea, keeping its news subfolder.
        assertTrue(new File(root, global + "WORKAREA/shared/news/Headline.component").isFile());
        // The template is checked only in STAGING of the global area, which is where submitFlag
        // true puts it.
        assertTrue(new File(root, global + "STAGING/main.template").isFile());
        // The workarea_root prefix is stripped, so docs/a.txt lands directly in wa.
        assertTrue(new File(root, "default/main/WORKAREA/wa/docs/a.txt").isFile());
    }
}
