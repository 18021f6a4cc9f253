/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.access;

import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.impl.Repository;

/** A role of users.properties (role.&lt;name&gt;.operations, .overrideWorkareaPermissions). */
public class CSRole {

    private final String mName;

    public CSRole(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public boolean isOverrideWorkareaPermissions() {
        return Boolean.parseBoolean(Repository.setting("role." + mName + ".overrideWorkareaPermissions"));
    }

    public CSOperation[] getOperations() throws CSException {
        List<CSOperation> ops = new ArrayList<CSOperation>();
        for (String op : Repository.list(Repository.setting("role." + mName + ".operations"))) {
            ops.add(new CSOperation(op));
        }
        return ops.toArray(new CSOperation[0]);
    }

    public void addOperations(CSOperation[] operations) throws CSException {
        List<String> ops = Repository.list(Repository.setting("role." + mName + ".operations"));
        for (CSOperation op : operations) {
            if (!ops.contains(op.getName())) {
                ops.add(op.getName());
            }
        }
        Repository.setSetting("role." + mName + ".operations", String.join(",", ops));
    }

    public void removeOperations(CSOperation[] operations) throws CSException {
        List<String> ops = Repository.list(Repository.setting("role." + mName + ".operations"));
        for (CSOperation op : operations) {
            ops.remove(op.getName());
        }
        Repository.setSetting("role." + mName + ".operations", String.join(",", ops));
    }

    public void delete() throws CSException {
        for (String key : Repository.settingNames("role." + mName + ".", "")) {
            Repository.setSetting("role." + mName + "." + key, null);
        }
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof CSRole) && ((CSRole) o).mName.equals(mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }
}
