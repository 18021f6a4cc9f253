/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.access;

import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.impl.Repository;

/** Creates and lists the roles of users.properties. */
public class CSRoleManager {

    public void createRole(String name, String displayName, String description, boolean workflowOverride,
            boolean workareaOverride, int lockingModel, CSOperation[] operations, CSRole[] inherited) throws CSException {
        String key = "role." + name + ".";
        Repository.setSetting(key + "displayName", displayName);
        Repository.setSetting(key + "description", description);
        Repository.setSetting(key + "overrideWorkflowPermissions", Boolean.toString(workflowOverride));
        Repository.setSetting(key + "overrideWorkareaPermissions", Boolean.toString(workareaOverride));
        Repository.setSetting(key + "lockingModel", Integer.toString(lockingModel));
        CSRole role = new CSRole(name);
        if (inherited != null) {
            for (CSRole parent : inherited) {
                role.addOperations(parent.getOperations());
            }
        }
        role.addOperations((operations == null) ? new CSOperation[0] : operations);
    }

    public CSRole[] getAllRoles() throws CSException {
        List<CSRole> roles = new ArrayList<CSRole>();
        for (String key : Repository.load(Repository.usersFile()).stringPropertyNames()) {
            if (key.startsWith("role.") && key.indexOf('.', 5) > 0) {
                CSRole role = new CSRole(key.substring(5, key.indexOf('.', 5)));
                if (!roles.contains(role)) {
                    roles.add(role);
                }
            }
        }
        return roles.toArray(new CSRole[0]);
    }
}
