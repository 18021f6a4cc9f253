/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.util;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The friendly URLs (furl) of data content records. A mapping file of the workarea ("project"),
 * &lt;workarea&gt;-ci-furl.mapping, sits in the folder of the record's data type
 * (templatedata/&lt;category&gt;/&lt;type&gt;, else the record's folder) and holds
 * &lt;DCR furl="..." path="area-relative path"/&gt; entries. These methods keep it in step when records
 * are copied, moved, renamed or deleted; a furl stays unique in its file.
 */
public class DCRFURLMappingFileXMLUtils
{
    public static final String MAPPING_SUFFIX = "ci-furl.mapping";

    /**
     * The mapping file name of the workarea that holds the path.
     */
    public static String getDCRMappingFileNameWithProject(String path)
    {
        String area = new CSVPath(path).getAreaName();
        return (area == null ? "" : area + "-") + MAPPING_SUFFIX;
    }

    private static CSVPath mappingFolder(CSVPath dcr)
    {
        String rel = dcr.getAreaRelativePath().toString();
        rel = rel.startsWith("/") ? rel.substring(1) : rel;
        String[] parts = rel.split("/");
        if (parts.length > 3 && "templatedata".equals(parts[0]))
        {
            return dcr.getArea().concat("templatedata/" + parts[1] + "/" + parts[2]);
        }
        return dcr.getParentPath();
    }

    private static CSVPath mappingFile(CSVPath dcr)
    {
        return mappingFolder(dcr).concat(getDCRMappingFileNameWithProject(dcr.toString()));
    }

    private static String relative(CSVPath vpath)
    {
        String rel = vpath.getAreaRelativePath().toString();
        return rel.startsWith("/") ? rel.substring(1) : rel;
    }

    private static Document read(CSClient client, CSVPath file) throws CSException
    {
        try
        {
            return parse(client, file);
        }
        catch (CSException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new CSException(e);
        }
    }

    private static Document parse(CSClient client, CSVPath file) throws Exception
    {
        CSFile f = client.getFile(file);
        if (!(f instanceof CSSimpleFile))
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElement("furl-mapping"));
            return doc;
        }
        try (InputStream in = ((CSSimpleFile) f).getInputStream(true))
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    private static void write(CSClient client, CSVPath file, Document doc) throws CSException
    {
        try
        {
            store(client, file, doc);
        }
        catch (CSException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new CSException(e);
        }
    }

    private static void store(CSClient client, CSVPath file, Document doc) throws Exception
    {
        CSFile f = client.getFile(file);
        if (f == null)
        {
            CSFile dir = client.getFile(file.getParentPath());
            if (!(dir instanceof CSDir))
            {
                throw new CSException(2, "no folder " + file.getParentPath());
            }
            f = ((CSDir) dir).createChildSimpleFile(file.getName());
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        try (OutputStream out = ((CSSimpleFile) f).getOutputStream(true))
        {
            t.transform(new DOMSource(doc), new StreamResult(out));
        }
    }

    private static List<Element> entries(Document doc)
    {
        List<Element> list = new ArrayList<Element>();
        NodeList dcrs = doc.getElementsByTagName("DCR");
        for (int i = 0; i < dcrs.getLength(); i++)
        {
            list.add((Element) dcrs.item(i));
        }
        return list;
    }

    private static Element entry(Document doc, String path)
    {
        for (Element e : entries(doc))
        {
            if (path.equals(e.getAttribute("path")))
            {
                return e;
            }
        }
        return null;
    }

    /**
     * True when another record of the mapping file of vPath already has the furl.
     */
    public static Boolean ifAliasExists(CSClient client, String vPath, String furl) throws CSException
    {
        CSVPath dcr = new CSVPath(vPath);
        for (Element e : entries(read(client, mappingFile(dcr))))
        {
            if (e.getAttribute("furl").equals(furl) && !e.getAttribute("path").equals(relative(dcr)))
            {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Gives the record at dest the furl of the record at src (made unique in dest's file);
     * for a move (isCopy false) src's entry is removed.
     */
    public static void copyMoveDCRFurl(CSClient client, String src, String dest, boolean isCopy) throws CSException
    {
        CSVPath srcPath = new CSVPath(src);
        CSVPath destPath = new CSVPath(dest);
        Document srcDoc = read(client, mappingFile(srcPath));
        Element e = entry(srcDoc, relative(srcPath));
        if (e == null)
        {
            return;
        }
        String furl = e.getAttribute("furl");
        if (!isCopy)
        {
            e.getParentNode().removeChild(e);
            write(client, mappingFile(srcPath), srcDoc);
        }
        Document destDoc = read(client, mappingFile(destPath));
        Element old = entry(destDoc, relative(destPath));
        if (old != null)
        {
            old.getParentNode().removeChild(old);
        }
        String unique = furl;
        for (int n = 1; Boolean.TRUE.equals(aliasIn(destDoc, unique)); n++)
        {
            unique = furl + "-" + n;
        }
        Element added = destDoc.createElement("DCR");
        added.setAttribute("furl", unique);
        added.setAttribute("path", relative(destPath));
        destDoc.getDocumentElement().appendChild(added);
        write(client, mappingFile(destPath), destDoc);
    }

    private static Boolean aliasIn(Document doc, String furl)
    {
        for (Element e : entries(doc))
        {
            if (e.getAttribute("furl").equals(furl))
            {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * copyMoveDCRFurl for every record of srcDir's mapping file that lies below srcDir.
     */
    public static void synchronizeCopyMove(CSClient client, String srcDir, String destDir, boolean isCopy) throws CSException
    {
        CSVPath src = new CSVPath(srcDir);
        String prefix = relative(src) + "/";
        for (Element e : entries(read(client, mappingFile(src.concat("x")))))
        {
            String path = e.getAttribute("path");
            if (path.startsWith(prefix))
            {
                copyMoveDCRFurl(client, src.getArea().concat(path).toString(),
                    new CSVPath(destDir).concat(path.substring(prefix.length())).toString(), isCopy);
            }
        }
    }

    /**
     * Removes the entry of the record (isDelete), or points it at the record's new name.
     */
    public static void deleteRenameDCREntry(CSClient client, String path, boolean isDelete, Object newName)
        throws CSException
    {
        CSVPath dcr = new CSVPath(path);
        Document doc = read(client, mappingFile(dcr));
        Element e = entry(doc, relative(dcr));
        if (e == null)
        {
            return;
        }
        if (isDelete)
        {
            e.getParentNode().removeChild(e);
        }
        else
        {
            e.setAttribute("path", relative(dcr.getParentPath().concat(String.valueOf(newName))));
        }
        write(client, mappingFile(dcr), doc);
    }
}
