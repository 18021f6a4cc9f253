/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.access;

import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.impl.Repository;

/** A group of users.properties (group.&lt;name&gt;.users, .displayName). */
public class CSGroup extends CSPrincipal {

    public CSGroup(String name) {
        super(name);
    }

    public String getDisplayName() {
        String displayName = Repository.setting("group." + mName + ".displayName");
        return (displayName == null) ? mName : displayName;
    }

    /** The group's users; recursive also takes the users of member groups. */
    public CSIterator getUsers(boolean recursive) throws CSException {
        List<CSUser> users = new ArrayList<CSUser>();
        collect(mName, recursive, users, new ArrayList<String>());
        return new CSIterator(users, users.size());
    }

    private static void collect(String group, boolean recursive, List<CSUser> users, List<String> seen) {
        seen.add(group);
        for (String member : Repository.list(Repository.setting("group." + group + ".users"))) {
            if (Repository.userExists(member) && !users.contains(new CSUser(member))) {
                users.add(new CSUser(member));
            } else if (recursive && Repository.groupExists(member) && !seen.contains(member)) {
                collect(member, true, users, seen);
            }
        }
    }
}
