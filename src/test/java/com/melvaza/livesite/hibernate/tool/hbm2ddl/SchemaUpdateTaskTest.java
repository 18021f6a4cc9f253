/*
 * Seeds an in-memory H2 database with a one-column LS_RATING table and one row, then runs
 * SchemaUpdateTask through an Ant build file. The build file points the task at a properties file
 * and the *.hbm.xml mappings. The test then checks that the row survived, that the new columns and
 * the LS_VOTE table exist, and that the written script names LS_VOTE.
 */
package com.melvaza.livesite.hibernate.tool.hbm2ddl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

/**
 * The schema update hook as an Ant build file runs it, with the ratings mapping of
 * src/main/resources on an H2 database that holds an older ratings table.
 */
public class SchemaUpdateTaskTest
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database until the JVM exits, so the task's own
     * connections see the table made here.
     */
    static final String URL = "jdbc:h2:mem:schemaupdate;DB_CLOSE_DELAY=-1";

    @Test
    public void addsTheMissingTablesAndColumnsAndKeepsTheRows() throws Exception
    {
        // This connection stays open while the task runs and is reused for the checks afterwards.
        try (Connection db = DriverManager.getConnection(URL, "sa", ""); Statement st = db.createStatement())
        {
            st.execute("create table LS_RATING (ID varchar(64) primary key)");
            st.execute("insert into LS_RATING values ('r1')");

            File dir = Files.createTempDirectory("schema").toFile();
            write(new File(dir, "db.properties"), "hibernate.url=" + URL + "\nhibernate.username=sa\nhibernate.password=\n"
                + "hibernate.driverClassName=org.h2.Driver\nhibernate.dialect=org.hibernate.dialect.H2Dialect\n");
            // The mapping folder is resolved against the working directory.
            write(new File(dir, "build.xml"), "<project default=\"update\">"
                + "<taskdef name=\"schemaupdate\" classname=\"com.melvaza.livesite.hibernate.tool.hbm2ddl.SchemaUpdateTask\"/>"
                + "<target name=\"update\"><schemaupdate properties=\"" + new File(dir, "db.properties")
                + "\" output=\"" + new File(dir, "schema.sql") + "\" delimiter=\";\" quiet=\"true\">"
                + "<fileset dir=\"" + new File("src/main/resources/com/melvaza/livesite/model/content").getAbsolutePath()
                + "\" includes=\"*.hbm.xml\"/></schemaupdate></target></project>");
            Project project = new Project();
            // init() loads Ant's built-in tasks before the build file is parsed.
            project.init();
            ProjectHelper.configureProject(project, new File(dir, "build.xml"));
            project.executeTarget("update");

            // Selecting the new columns throws unless the update added them to the old table.
            ResultSet rs = st.executeQuery("select ID, ASSET_ID, RATING_VALUE from LS_RATING");
            assertTrue(rs.next());
            assertEquals("r1", rs.getString(1));
            // The query only proves that LS_VOTE now exists and is closed right away.
            st.executeQuery("select POLL_ID, VOTER_ID, CANDIDATE_ID from LS_VOTE").close();
            String script = new String(Files.readAllBytes(new File(dir, "schema.sql").toPath()), "UTF-8");
            assertTrue(script, script.contains("LS_VOTE"));
        }
    }

    static void write(File f, String text) throws Exception
    {
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }
}
