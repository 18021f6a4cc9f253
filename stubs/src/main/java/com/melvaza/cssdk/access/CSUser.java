/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.access;

import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSNameValuePair;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.impl.Repository;

/** A user of users.properties (keys user.&lt;name&gt;.*). */
public class CSUser extends CSPrincipal {

    public CSUser(String name) {
        super(name);
    }

    private String value(String key) {
        return Repository.setting("user." + mName + "." + key);
    }

    public String getFullName() throws CSException {
        String fullName = value("fullName");
        return (fullName == null) ? mName : fullName;
    }

    public String getDisplayName() throws CSException {
        return getFullName();
    }

    public String getEmailAddress() throws CSException {
        String email = value("email");
        return (email == null) ? "" : email;
    }

    /** The name without a domain ("DOMAIN\\user" gives "user"). */
    public String getShortName() {
        return mName.substring(mName.lastIndexOf('\\') + 1);
    }

    public String getNormalizedName() {
        return mName.toLowerCase();
    }

    public boolean isMaster() {
        return Boolean.parseBoolean(value("master"));
    }

    public boolean isValid() {
        return Repository.userExists(mName);
    }

    /** The roles of users.properties (user.&lt;name&gt;.roles), the same on every branch. */
    public CSRole[] getRoles(CSBranch branch) throws CSException {
        List<CSRole> roles = new ArrayList<CSRole>();
        for (String role : Repository.list(value("roles"))) {
            roles.add(new CSRole(role));
        }
        return roles.toArray(new CSRole[0]);
    }

    public CSNameValuePair[] getProperties(String[] names) throws CSException {
        List<CSNameValuePair> props = new ArrayList<CSNameValuePair>();
        for (String name : names) {
            // one pair per name asked for, with a null value when the user has none
            props.add(new CSNameValuePair(name, value("property." + name)));
        }
        return props.toArray(new CSNameValuePair[0]);
    }

    public void setProperties(CSNameValuePair[] properties) throws CSException {
        for (CSNameValuePair p : properties) {
            Repository.setSetting("user." + mName + ".property." + p.getName(), p.getValue());
        }
    }

    public void removeProperties(String[] names) throws CSException {
        for (String name : names) {
            Repository.setSetting("user." + mName + ".property." + name, null);
        }
    }
}
