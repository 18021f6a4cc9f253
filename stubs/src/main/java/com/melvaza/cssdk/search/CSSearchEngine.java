/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.search;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.common.CSNameSizePair;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;

/**
 * Searches the files of areas as they are now: no index is kept, so every branch that exists counts as
 * indexed (status 10) and the indexed attributes are those the files carry.
 */
public class CSSearchEngine {

    /** The extended attribute that names the type (category/type) of a data content record. */
    static final String DCR_TYPE_EA = "TeamSite/Templating/DCR/Type";

    private final CSClient mClient;

    public CSSearchEngine(CSClient client) {
        mClient = client;
    }

    /** 10 when the branch exists, -1 when it does not. */
    public int getIndexStatus(CSBranch branch) throws CSException {
        return (branch != null && branch.isValid()) ? 10 : -1;
    }

    public CSSearchResult search(CSArea[] areas, CSConstraint constraint, int max) throws CSException {
        List<CSSearchRecord> records = new ArrayList<CSSearchRecord>();
        for (CSSimpleFile file : files(areas)) {
            if (max >= 0 && records.size() >= max) {
                break;
            }
            if (constraint == null || constraint.matches(file)) {
                records.add(new CSSearchRecord(file));
            }
        }
        return new CSSearchResult(records.toArray(new CSSearchRecord[0]));
    }

    /** The names of the extended attributes that the files of all workareas and staging areas carry. */
    public CSIndexedAttribute[] getIndexedExtendedAttributes() throws CSException {
        Set<CSIndexedAttribute> attributes = new LinkedHashSet<CSIndexedAttribute>();
        for (CSSimpleFile file : files(allAreas())) {
            for (CSNameSizePair ea : file.getExtendedAttributeNames(".*")) {
                attributes.add(new CSIndexedAttribute(ea.getName(), String.class));
            }
        }
        return attributes.toArray(new CSIndexedAttribute[0]);
    }

    /** The fields (XML elements holding text) of the data content records of the type. */
    public CSIndexedTemplatingAttribute[] getIndexedTemplatingAttributes(String dcrType) throws CSException {
        Set<CSIndexedTemplatingAttribute> attributes = new LinkedHashSet<CSIndexedTemplatingAttribute>();
        for (CSSimpleFile file : files(allAreas())) {
            CSExtendedAttribute type = file.getExtendedAttribute(DCR_TYPE_EA);
            if (type != null && dcrType != null && dcrType.equals(type.getValue())) {
                try (java.io.InputStream in = file.getInputStream(true)) {
                    fields(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(), attributes);
                } catch (Exception e) {
                    throw new CSException(e);
                }
            }
        }
        return attributes.toArray(new CSIndexedTemplatingAttribute[0]);
    }

    private static void fields(Element element, Set<CSIndexedTemplatingAttribute> attributes) {
        NodeList children = element.getChildNodes();
        boolean leaf = true;
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                leaf = false;
                fields((Element) children.item(i), attributes);
            }
        }
        if (leaf && element.getParentNode().getNodeType() == Node.ELEMENT_NODE) {
            attributes.add(new CSIndexedTemplatingAttribute(element.getTagName(), String.class));
        }
    }

    private CSArea[] allAreas() throws CSException {
        List<CSArea> areas = new ArrayList<CSArea>();
        for (CSNode store : mClient.getRoot().getChildren()) {
            for (CSNode branch : store.getChildren()) {
                addAreas((CSBranch) branch, areas);
            }
        }
        return areas.toArray(new CSArea[0]);
    }

    private static void addAreas(CSBranch branch, List<CSArea> areas) throws CSException {
        for (CSNode child : branch.getChildren()) {
            if (child instanceof CSArea) {
                areas.add((CSArea) child);
            } else if (child instanceof CSBranch) {
                addAreas((CSBranch) child, areas);
            }
        }
    }

    private static List<CSSimpleFile> files(CSArea[] areas) throws CSException {
        List<CSSimpleFile> files = new ArrayList<CSSimpleFile>();
        for (CSArea area : areas) {
            CSIterator it = area.getRootDir().getFiles(4, null, 0, null, 0, -1, true);
            while (it.hasNext()) {
                files.add((CSSimpleFile) it.next());
            }
        }
        return files;
    }
}
