/*
 * Checks that UsersWithRolesDataSource, given a session string, a workarea path and Roles and
 * Delimiter parameters, maps each user holding any listed role to a display name. The test writes
 * users.properties into a fresh temporary cssdk.root and opens a trusted session for carl. clear()
 * removes the property after each test.
 */
package com.melvaza.livesite.workflow.modeler;

import static org.junit.Assert.assertEquals;

import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.datasource.core.DataSourceContext;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * The user picker of workflow forms as the forms engine calls it: with the form user's session,
 * the area the form works on and the datasource parameters, on a content server stand-in folder.
 */
public class UsersWithRolesDataSourceTest
{
    @After
    public void clear()
    {
        System.clearProperty("cssdk.root");
    }

    @Test
    public void listsTheUsersHavingOneOfTheRolesByDisplayName() throws Exception
    {
        File root = Files.createTempDirectory("cssdk").toFile();
        System.setProperty("cssdk.root", root.getPath());
        // The workarea folder is created so the path passed to the DataSourceContext exists on
        // disk.
        new File(root, "default/main/WORKAREA/wa").mkdirs();
        Files.write(new File(root, "users.properties").toPath(), ("user.ann.roles=editor\nuser.ann.fullName=Ann Lee\n"
            + "user.bob.roles=author,reviewer\nuser.carl.roles=author\n").getBytes("UTF-8"));
        String session = CSFactory.getFactory(new Properties())
            .getClientForTrustedUser("carl", null, Locale.ENGLISH, "forms", null).getContext().getSessionString();
        Map<String, String> params = new HashMap<String, String>();
        // With the delimiter |, editor|reviewer names two roles: ann (editor) and bob (reviewer)
        // match and carl (author only) does not, giving 2 entries.
        params.put("Roles", "editor|reviewer");
        params.put("Delimiter", "|");

        Map<String, String> users = new UsersWithRolesDataSource()
            .execute(new DataSourceContext(session, "/default/main/WORKAREA/wa", params));

        assertEquals(2, users.size());
        assertEquals("Ann Lee", users.get("ann"));
        // bob has no fullName line, so the value is his user name.
        assertEquals("bob", users.get("bob"));
    }
}
