/*
 * Drives DataSourceConfigMunger.main on a pair of temporary XML files: a config with two data
 * sources and a template whose URL holds a __HOSTNAME__ placeholder. files() rebuilds both in a
 * fresh folder before each test, so a test can overwrite config before running the tool. The
 * arguments are config, template and host name, with a leading "clean" for the step that removes
 * entries.
 */
package com.melvaza.livesite.iw.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * The data source configuration tool as it is run from the command line, on files it is given.
 */
public class DataSourceConfigMungerTest
{
    /**
     * A namespace declaration placed on each root element so that the dsf: prefix resolves.
     */
    static final String NS = "xmlns:dsf=\"http://www.melvaza.com/schema/datasourceFramework\"";

    File config;
    File template;

    @Before
    public void files() throws Exception
    {
        File dir = Files.createTempDirectory("munger").toFile();
        config = new File(dir, "datasourceconfig.xml");
        template = new File(dir, "datasourceconfig.template.xml");
        // other is not in the template and must survive both steps, while livesite's old URL must
        // be replaced.
        write(config, "<dsf:config " + NS + ">"
            + "<dsf:datasource><dsf:name>other</dsf:name><dsf:url>jdbc:h2:mem:other</dsf:url></dsf:datasource>"
            + "<dsf:datasource><dsf:name>livesite</dsf:name><dsf:url>jdbc:h2:tcp://old/livesite</dsf:url></dsf:datasource>"
            + "</dsf:config>");
        write(template, "<dsf:config " + NS + ">"
            + "<dsf:datasource><dsf:name>livesite</dsf:name><dsf:url>jdbc:h2:tcp://__HOSTNAME__/livesite</dsf:url></dsf:datasource>"
            + "</dsf:config>");
    }

    @Test
    public void mungeReplacesTheTemplatesDataSourcesAndCleanRemovesThem() throws Exception
    {
        DataSourceConfigMunger.main(new String[] { config.getPath(), template.getPath(), "db.example" });
        String munged = read(config);
        // __HOSTNAME__ becomes the third argument, db.example.
        assertTrue(munged.contains("jdbc:h2:tcp://db.example/livesite"));
        assertFalse(munged.contains("tcp://old"));
        assertTrue(munged.contains("jdbc:h2:mem:other"));
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one counts
        // occurrences: "a<x>b<x>" splits into ["a","b",""], which is three pieces and two tags.
        // Two here means livesite was replaced, not added a second time.
        assertEquals(2, munged.split("<dsf:datasource>", -1).length - 1);

        // clean removes the template's data sources: no trace of livesite remains, and other is
        // kept.
        DataSourceConfigMunger.main(new String[] { "clean", config.getPath(), template.getPath(), "db.example" });
        String cleaned = read(config);
        assertFalse(cleaned.contains("livesite"));
        assertTrue(cleaned.contains("jdbc:h2:mem:other"));
    }

    @Test
    public void mungeReplacesADataSourceNestedInAWrapperInPlace() throws Exception
    {
        // Here the livesite entry sits inside a dsf:datasources wrapper.
        write(config, "<dsf:config " + NS + "><dsf:datasources>"
            + "<dsf:datasource><dsf:name>livesite</dsf:name><dsf:url>jdbc:h2:tcp://old/livesite</dsf:url></dsf:datasource>"
            + "</dsf:datasources></dsf:config>");
        DataSourceConfigMunger.main(new String[] { config.getPath(), template.getPath(), "db.example" });
        String munged = read(config);
        assertFalse(munged.contains("tcp://old"));
        assertEquals(1, munged.split("<dsf:datasource>", -1).length - 1);
        // Whitespace between tags is collapsed so that indentation does not matter; the new entry
        // must sit inside the wrapper, in the old one's place.
        assertTrue(munged, munged.replaceAll(">\\s+<", "><").contains("<dsf:datasources><dsf:datasource><dsf:name>livesite</dsf:name>"
            + "<dsf:url>jdbc:h2:tcp://db.example/livesite</dsf:url></dsf:datasource></dsf:datasources>"));
    }

    static void write(File f, String text) throws Exception
    {
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
