package com.melvaza.wcm.service.utils;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSAssociatable;
import com.melvaza.cssdk.filesys.CSAssociation;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This utility class is a helper class for the duplication of workareas and for rename operations
 * to take care of duplicates of site publishing dependencies and of page alias entries.
 *
 */
public final class AssociationUtil
{
    /**
     * Errors from the page alias methods are logged here and not rethrown.
     */
    private static final Log LOGGER = LogFactory.getLog(AssociationUtil.class);

    public static final String SITEPUB_DEPENDENCY     = "Sitepub.Deployable";

    public static final String OPTIMOST_WINNER_DEPENDENCY = "Optimost.Winner.Pages";

    /** Private constructor to avoid creation of instance of this utility class. */
    private AssociationUtil()
    {
    }

    /**
     * Within the specified workarea, for a given file search for and delete any associations that have the
     * specified asset as a child and the file being duplicated as a parent. Duplication of a workarea results in
     * the inadvertent creation of duplicate site publishing dependencies where the parent of multiple dependencies
     * is the asset being deployed.
     *
     * @param client CSClient
     * @param file CSFile
     * @param originalAreaRelativePath CSAreaRelativePath
     * @throws CSException
     */
    public static void findAndDeleteDuplicateAssociations(CSClient client, CSFile file,
                                                          CSAreaRelativePath originalAreaRelativePath)
            throws CSException
    {

        // Every parent association of the duplicated file is scanned. Invalid associations and
        // parents whose asset type is not 1 are skipped without error.
        CSAssociation[] parentAssociations = file.getParentAssociations(null);

        // file's branch
        CSVPath fileVPath = file.getVPath();
        // The branch object decides below whether a parent sits on the file's branch. The branch
        // name is compared against each child's branch name.
        CSVPath fileBranch = fileVPath.getBranch();
        String fileBranchName = fileVPath.getBranchName();


        // Traverse through all parent associations and find dependencies
        for (CSAssociation parentAssociation : parentAssociations)
        {
            if (parentAssociation.isValid())
            {
                if (parentAssociation.getParent().getAssetType() == 1)
                {
                    // The parent is fetched again through getParent(true) and handled as a CSNode.
                    CSNode parent = (CSNode) parentAssociation.getParent(true);

                    // if the parent vpath equals the file branch, then we need to get the file associations
                    // for that parent in its workarea.
                    if (parent.getVPath().getBranch().equals(fileBranch))
                    {
                        // A parent on the file's own branch is replaced by the file at the same
                        // area-relative path inside the file's area. This way the child
                        // associations read are those of the file's area, not of the parent's
                        // area.
                        CSVPath parentWorkareaVPath = file.getVPath().getArea().concat(
                            parent.getVPath().getAreaRelativePath().toString());
                        parent = client.getFile(parentWorkareaVPath);
                    }

                    CSAssociation[] childAssociations = parent.getChildAssociations(null, true, false, true);

                    for (CSAssociation childAssociation : childAssociations)
                    {
                        if (childAssociation.isValid())
                        {
                            CSVPath childVPath = new CSVPath(childAssociation.getChild().getUAI());

                            // A child association is deleted only when all three checks hold:
                            // child area type 1, an area-relative path equal to the original path,
                            // and the same branch name as the file. Matching associations on other
                            // branches are left in place.
                            if (childVPath.getAreaType() == 1 &&
                                // The child association AND file branch names are the same as the duplicate file
                                childVPath.getAreaRelativePath().equals(originalAreaRelativePath) &&
                                childVPath.getBranchName().equals(fileBranchName))
                            {
                                // delete the duplicate child association
                                if (LOGGER.isDebugEnabled())
                                {
                                    LOGGER.debug("Deleting duplicate association: " + childVPath);
                                }

                                // The association array was fetched before the loop, so deleting
                                // entries does not change which associations the loop visits.
                                childAssociation.delete();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * check and update page alias file on site or page rename
     *
     * @param pageFile
     * @param oldPath
     * @param newPath
     * @param newName
     * @param client
     */
    public static void checkAndUpdatePageAliasFile(CSFile pageFile, String oldPath, String newPath,
            String newName, CSClient client)
    {
        try
        {
            Document doc = null;
            CSExtendedAttribute eaAttribute = null;
            boolean isSiteRename = false;
            // Only kind 1 and kind 2 build a selector. For a null pageFile or any other kind,
            // eaAttribute stays null and isSiteRename stays false, so no alias file is read or
            // written.
            StringBuffer xPath = new StringBuffer();
            if (pageFile != null && pageFile.getKind() == 1)
            {
                eaAttribute = ((CSSimpleFile) pageFile).getExtendedAttribute("TeamSite/LiveSite/PageAlias");
                // Kind 1 uses an exact match on the path attribute, e.g. page[@path='a/b.page'].
                // Only the first match is updated below.
                xPath.append("page").append("[@").append("path")
                        .append("=").append(toXPathLiteral(oldPath))
                        .append("]");
            }
            else if (pageFile != null && pageFile.getKind() == 2)
            {
                // Kind 2 uses a prefix match, so every entry whose path starts with the old path
                // is selected. Only entries inside the old path are rewritten.
                xPath.append("page").append("[starts-with(@").append("path")
                        .append(",").append(toXPathLiteral(oldPath))
                        .append(")]");
                isSiteRename = true;
            }

            List nodes = null;
            // The extended attribute's value is only checked for null. It acts as a marker that an
            // alias exists for this page.
            if (eaAttribute != null && eaAttribute.getValue() != null)
            { // page alias file located in the page root
                // This alias file lives under the site vpath derived from the page, not next to
                // the page.
                CSVPath path = new CSVPath(VPathHelper.getInstance().getSiteVPath(pageFile.getVPath().toString()) + "/"
                        + "default.pagealias");
                CSSimpleFile pageAliasFile = (CSSimpleFile) client.getFile(path);

                String xml = NodeHelper.readFileData(pageAliasFile);
                doc = Dom4jUtils.newDocument(xml);
                nodes = doc.selectNodes("//" + xPath.toString());

                if (nodes.size() > 0)
                {
                    Element node = (Element) nodes.get(0);
                    // In dom4j, addAttribute replaces an existing attribute of the same name, so
                    // name and path are overwritten in place.
                    node.addAttribute("name", newName);
                    node.addAttribute("path", newPath);
                    // write page alias file to disk
                    NodeHelper.writeFileData(pageAliasFile, Dom4jUtils.toString(doc));
                }
            }
            else if (isSiteRename)
            { // page alias file located on the site root

                // On a site rename, the alias file is looked up directly under the renamed node's
                // vpath.
                CSVPath path = new CSVPath(pageFile.getVPath().toString() + "/" + "default.pagealias");
                CSSimpleFile pageAliasFile = (CSSimpleFile) client.getFile(path);
                // When getFile returns null, there is no alias file and nothing is changed.
                if (pageAliasFile == null)
                {
                    return;
                }
                String xml = NodeHelper.readFileData(pageAliasFile);
                doc = Dom4jUtils.newDocument(xml);
                nodes = doc.selectNodes("//" + xPath.toString());

                if (nodes.size() > 0)
                {
                    for (int i = 0; i < nodes.size(); i++)
                    {
                        Element node = (Element) nodes.get(i);
                        String oldPagePath = node.attributeValue("path");
                        // Only the leading occurrence is substituted.
                        // Replacing "s1" with "s2" in "s1/p/s1.page" gives "s2/p/s1.page".
                        String rest = oldPagePath.substring(oldPath.length());
                        if (rest.length() > 0 && !rest.startsWith("/") && !oldPath.endsWith("/"))
                        {
                            continue;
                        }
                        String nPath = newPath + rest;
                        node.addAttribute("path", nPath);

                    }
                    // write page alias file to disk
                    NodeHelper.writeFileData(pageAliasFile, Dom4jUtils.toString(doc));
                }
            }
        }
        catch (CSException e)
        {
            // Only CSException is caught, and the caller gets no failure signal. Runtime
            // exceptions such as a failed cast still propagate.
            LOGGER.error("Error updating page alias file ", e);
        }
    }

    /**
     * delete entries in page alias file if we delete a source file from a page folder.
     *
     * @param pageFile
     * @param filePath
     * @param client
     */
    public static void deleteEntriesInPageAliasFile(CSFile pageFile, String filePath, CSClient client)
    {
        List nodes = null;
        Document doc = null;
        try
        {
            CSVPath path = new CSVPath(VPathHelper.getInstance().getSiteVPath(pageFile.getVPath().toString()) + "/"
                    + "default.pagealias");
            CSSimpleFile pageAliasFile = (CSSimpleFile) client.getFile(path);
            // When getFile returns null, there is no alias file and nothing is changed.
            if (pageAliasFile != null)
            {
                String xml = NodeHelper.readFileData(pageAliasFile);
                doc = Dom4jUtils.newDocument(xml);
                StringBuffer xPath = new StringBuffer();

                // contains() matches any entry whose path includes filePath. Only the first match
                // is removed per call.
                xPath.append("page").append("[contains(@")
                        .append("path").append(",").append(toXPathLiteral(filePath))
                        .append(")]");

                nodes = doc.selectNodes("//" + xPath.toString());
                if (nodes.size() > 0)
                {
                    Element node = (Element) nodes.get(0);
                    Element parent = node.getParent();
                    parent.remove(node);
                    // The alias file is rewritten only when an entry was actually removed.
                    NodeHelper.writeFileData(pageAliasFile, Dom4jUtils.toString(doc));
                }
            }
        }
        catch (CSException e)
        {
            LOGGER.error("Error deleting entries page alias file ", e);
        }
    }

    /**
     * Builds an XPath string literal for the given value so that quotes in it cannot change the expression.
     *
     * @param value text to quote
     * @return quoted XPath literal
     */
    private static String toXPathLiteral(String value)
    {
        // String.valueOf turns null into the text "null", so a null value yields a literal instead
        // of throwing.
        String text = String.valueOf(value);
        // An XPath 1.0 literal cannot escape its own delimiter. The delimiter is therefore picked
        // from the quote kind the text does not contain.
        if (text.indexOf('\'') < 0)
        {
            return "'" + text + "'";
        }
        if (text.indexOf('"') < 0)
        {
            return "\"" + text + "\"";
        }
        // When both quote kinds occur, the text is split at each apostrophe and rejoined with
        // concat. For example, it's "x" becomes concat('it',"'",'s "x"').
        return "concat('" + text.replace("'", "',\"'\",'") + "')";
    }

    /**
     * Create a Child association between child asset and resource.
     * @param childResourceFile
     * @param parentAssetFile
     * @param dependency
     *
     * @return isAssociated
     */
    public static boolean createAssociation(CSSimpleFile childResourceFile, CSSimpleFile parentAssetFile, String dependency)
    {
        // Returns true unless creation yields an empty array or throws. A null array counts as
        // success.
        boolean isAssociated = true;
        try
        {
            //associate the asset and resource
            CSAssociation[] associations = childResourceFile.createChildAssociations(new CSAssociatable[]{parentAssetFile},
                    dependency, true);
            if ((associations != null) && associations.length == 0)
            {
                isAssociated = false;
                LOGGER.error("setAssociations: Couldn't create association between " + childResourceFile.getVPath() + " and " + parentAssetFile.getVPath());
            }
            if(LOGGER.isDebugEnabled())
            {
                LOGGER.debug("created child association between " + childResourceFile.getVPath() + " and " + parentAssetFile.getVPath() + " successfully");
            }
        }
        catch (Exception e)
        {
            // Any exception, runtime ones included, is logged and reported as false instead of
            // propagating.
            isAssociated = false;
            LOGGER.error("Failed to create Association" + e.getMessage(), e); 
        }
        return isAssociated;
    }
}
