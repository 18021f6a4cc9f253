/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAssociatable;
import com.melvaza.cssdk.filesys.CSAssociation;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;

/**
 * Associations between assets, kept in &lt;cssdk.root&gt;/.associations, one a line:
 * parent UAI, parent external, child UAI, child external, type, version specific (tab separated).
 * The UAI of a node is its vpath.
 */
public abstract class FsAssociatable implements CSAssociatable {

    protected final CSClient mClient;

    protected FsAssociatable(CSClient client) {
        mClient = client;
    }

    @Override
    public int getAssetType() {
        return 0;
    }

    @Override
    public boolean isExternal() {
        return false;
    }

    private static File file() {
        return new File(Repository.root(), ".associations");
    }

    private static synchronized List<String[]> lines() {
        List<String[]> lines = new ArrayList<String[]>();
        try {
            if (file().isFile()) {
                for (String line : Files.readAllLines(file().toPath(), StandardCharsets.UTF_8)) {
                    if (!line.isEmpty()) {
                        lines.add(line.split("\t", -1));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return lines;
    }

    private static synchronized void save(List<String[]> lines) {
        List<String> text = new ArrayList<String>();
        for (String[] line : lines) {
            text.add(String.join("\t", line));
        }
        try {
            Files.write(file().toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean same(String[] line, String parent, String child, String type) {
        return (parent == null || line[0].equals(parent)) && (child == null || line[2].equals(child))
                && (type == null || line[4].equals(type));
    }

    /** Removes the associations that match; null matches anything. */
    public static synchronized void removeAssociations(String parentUai, String childUai, String type) {
        List<String[]> lines = lines();
        lines.removeIf(line -> same(line, parentUai, childUai, type));
        save(lines);
    }

    private CSAssociatable resolve(String uai, boolean external) throws CSException {
        if (!external) {
            CSNode node = mClient.getRoot().lookupByVPath(new CSVPath(uai));
            if (node != null) {
                return node;
            }
        }
        return new FsAsset(mClient, uai, external, external ? 1 : 0);
    }

    private synchronized CSAssociation[] create(CSAssociatable[] others, String type, boolean versionSpecific, boolean asParent)
            throws CSException {
        List<String[]> lines = lines();
        CSAssociation[] result = new CSAssociation[others.length];
        for (int i = 0; i < others.length; i++) {
            CSAssociatable parent = asParent ? this : others[i];
            CSAssociatable child = asParent ? others[i] : this;
            lines.removeIf(line -> same(line, parent.getUAI(), child.getUAI(), type));
            lines.add(new String[] { parent.getUAI(), Boolean.toString(parent.isExternal()), child.getUAI(),
                    Boolean.toString(child.isExternal()), type, Boolean.toString(versionSpecific) });
            result[i] = new CSAssociation(parent, child, type, versionSpecific, asParent ? 0 : 1);
        }
        save(lines);
        return result;
    }

    @Override
    public CSAssociation[] createChildAssociations(CSAssociatable[] children, String type, boolean versionSpecific) throws CSException {
        return create(children, type, versionSpecific, true);
    }

    @Override
    public CSAssociation[] createParentAssociations(CSAssociatable[] parents, String type, boolean versionSpecific) throws CSException {
        return create(parents, type, versionSpecific, false);
    }

    @Override
    public CSAssociation[] getChildAssociations(String type, boolean includeInvalid, boolean versionSpecificOnly) throws CSException {
        List<CSAssociation> result = new ArrayList<CSAssociation>();
        for (String[] line : lines()) {
            if (same(line, getUAI(), null, type) && (!versionSpecificOnly || Boolean.parseBoolean(line[5]))) {
                CSAssociation a = new CSAssociation(this, resolve(line[2], Boolean.parseBoolean(line[3])), line[4],
                        Boolean.parseBoolean(line[5]), 0);
                if (includeInvalid || a.isValid()) {
                    result.add(a);
                }
            }
        }
        return result.toArray(new CSAssociation[0]);
    }

    @Override
    public CSAssociation[] getParentAssociations(String type) throws CSException {
        List<CSAssociation> result = new ArrayList<CSAssociation>();
        for (String[] line : lines()) {
            if (same(line, null, getUAI(), type)) {
                result.add(new CSAssociation(resolve(line[0], Boolean.parseBoolean(line[1])), this, line[4],
                        Boolean.parseBoolean(line[5]), 1));
            }
        }
        return result.toArray(new CSAssociation[0]);
    }

    @Override
    public void deleteChildAssociations(String type, boolean versionSpecificOnly) throws CSException {
        removeAssociations(getUAI(), null, type);
    }

    @Override
    public void deleteParentAssociations(String type) throws CSException {
        removeAssociations(null, getUAI(), type);
    }
}
