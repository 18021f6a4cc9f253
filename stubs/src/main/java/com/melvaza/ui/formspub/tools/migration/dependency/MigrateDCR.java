/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.formspub.tools.migration.dependency;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSAssociatable;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.ui.teamsite.tools.dependency.AssociationVersion;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

/**
 * Writes the dependencies of a data content record as associations: each text value of the
 * record that is the area-relative path of an existing file becomes a child association of type
 * "Dependency"; then the record is stamped with the current association version.
 */
public class MigrateDCR
{
    public static final String TYPE = "Dependency";

    private final CSClient mClient;

    public MigrateDCR(CSClient client)
    {
        mClient = client;
    }

    public void migrate(CSSimpleFile dcr) throws Exception
    {
        Map<String, CSFile> found = new LinkedHashMap<String, CSFile>();
        try (InputStream in = dcr.getInputStream(true))
        {
            collect(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(), dcr, found);
        }
        dcr.deleteChildAssociations(TYPE, false);
        if (!found.isEmpty())
        {
            dcr.createChildAssociations(found.values().toArray(new CSAssociatable[found.size()]), TYPE, false);
        }
        AssociationVersion.getInstance().setAssociationVersion(dcr);
    }

    private void collect(Node node, CSSimpleFile dcr, Map<String, CSFile> found) throws CSException
    {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                String v = n.getNodeValue().trim();
                if (v.length() > 1 && v.length() < 1024 && v.indexOf('\n') < 0 && v.indexOf('.') > 0
                    && !found.containsKey(v))
                {
                    CSFile f = dcr.getArea().getFile(new CSAreaRelativePath(v.startsWith("/") ? v.substring(1) : v));
                    if (f != null && !f.getVPath().equals(dcr.getVPath()))
                    {
                        found.put(v, f);
                    }
                }
            }
            else if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                collect(n, dcr, found);
            }
        }
    }
}
