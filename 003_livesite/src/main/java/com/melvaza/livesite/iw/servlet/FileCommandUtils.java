package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessSiteMap;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.dao.DataAccessObject;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.model.TeamSiteAsset;
import com.melvaza.livesite.model.content.Content;
import com.melvaza.livesite.model.content.Site;
import com.melvaza.livesite.runtime.servlet.RequestUtils;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a utility class centralizing all operations related to files for the LiveSite integration in TeamSite.
 */
public final class FileCommandUtils extends CommandUtils {
    /**
     * Logger.
     */
    protected static final Log LOGGER = LogFactory.getLog(FileCommandUtils.class);

    /**
     * Page suffix pattern.
     */
    public static final Pattern PAGE_SUFFIX_PATTERN = Pattern
            .compile("\\.page$", Pattern.CASE_INSENSITIVE);
    /**
     * Site descriptor pattern.
     */
    public static final Pattern SITE_DESCRIPTOR_PATTERN = Pattern
            .compile("default.site$", Pattern.CASE_INSENSITIVE);
    /**
     * Component suffix pattern.
     */
    public static final Pattern COMPONENT_SUFFIX_PATTERN = Pattern
            .compile("\\.component$", Pattern.CASE_INSENSITIVE);
    /**
     * Template suffix pattern.
     */
    public static final Pattern TEMPLATE_SUFFIX_PATTERN = Pattern
            .compile("\\.template$", Pattern.CASE_INSENSITIVE);

    /**
     * Pattern of the characters allowed in a LiveSite file base name.
     */
    public static final Pattern LIVESITE_FILENAME_CHAR_PATTERN = Pattern
            .compile("^[a-zA-Z0-9\\u00A0-\\uFFFF\\-'\\(\\)\\._]+( ?[a-zA-Z0-9\\u00A0-\\uFFFF\\-'\\(\\)\\._])*$");

    /**
     * Protected constructor to prevent instantiation of this class.
     */
    protected FileCommandUtils() {
    }
  
    /**
     * Checks to see if it is okay for the specified node to file operations.
     *
     * @param vpath The TeamSite path to the file.
     * @return True, if it's okay to perform file operations on this node, false otherwise.
     */
    public static boolean fileOpsAllowed(final String vpath) {
        // A layout canvas folder overrides every other check, so a site, site map, taxonomy or
        // area data path still allows file operations when it lies in one.
        final VPathHelper helper = VPathHelper.getInstance();

        // These helper calls run a second time only when debug logging is on; the returned result
        // never depends on them.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("fileOpsAllowed: node: " + vpath + ", isSiteFile: " + helper.isSiteFile(vpath));
            LOGGER.debug("fileOpsAllowed: node: " + vpath + ", isSiteMapFile: " + helper.isSiteMapFile(vpath));
            LOGGER.debug("fileOpsAllowed: node: " + vpath + ", isTaxonomyFile: " + helper.isTaxonomyFile(vpath));
            LOGGER.debug("fileOpsAllowed: node: " + vpath + ", isInAreaData: " + helper.isInAreaData(vpath));
            LOGGER.debug("fileOpsAllowed: node: " + vpath + ", isInLayoutCanvasFolder: " + helper.isInLayoutCanvasFolder(vpath));
        }

        return (!helper.isSiteFile(vpath) && !helper.isSiteMapFile(vpath) && !helper.isTaxonomyFile(vpath) && !helper
                .isInAreaData(vpath)) || VPathHelper.getInstance().isInLayoutCanvasFolder(vpath);
    }

    /**
     * Checks to see if it is okay for the specified container node to file operations. Allows operations outside
     * the area data and inside layout canvas folders.
     *
     * @param node The file node.
     * @return True, if it's okay to perform file operations on this node, false otherwise.
     */
    public static boolean fileOpsAllowedOnContainer(final CSNode node)
    {
        final VPathHelper helper = VPathHelper.getInstance();
        final String vpath = node.getVPath().toString();

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("fileOpsAllowedOnContainer: node: " + vpath + ", isInAreaData: " + helper.isInAreaData(vpath));
            LOGGER.debug("fileOpsAllowedOnContainer: node: " + vpath + ", isInLayoutCanvasFolder: " + helper
                    .isInLayoutCanvasFolder(vpath));
        }

        // Containers are checked only against area data and layout canvas folders; the site, site
        // map and taxonomy checks that fileOpsAllowed makes are not applied here.
        return !helper.isInAreaData(vpath) || helper.isInLayoutCanvasFolder(vpath);
    }

    /**
     * Checks to see if the non-extension portion of the specified path is a valid TeamSite/LiveSite file name. This
     * method only validates the file name portion of the path.
     *
     * @param path The path for which the base file name is to be validated.
     * @return True, if the specified path has a valid TeamSite/LiveSite file name, false otherwise.
     */
    public static boolean isValidFileBaseName(String path)
    {
        // strip the path information.
        path = path.replaceFirst(".*[\\\\|/](.+)$", "$1");

        // strip the file extension from the path, if it exists.
        path = path.replaceFirst("(.*)\\.[a-zA-Z0-9]+$", "$1");

        // Example: "a/b/My File (2).page" becomes "My File (2)" and matches. The name may contain
        // single spaces between allowed characters, but not leading, trailing or doubled spaces.
        // An empty name, or a path ending in a separator, does not match.
        return LIVESITE_FILENAME_CHAR_PATTERN.matcher(path).matches();
    }

    /**
     * Get the collection of simple files for the CSNodeContext.
     *
     * @param nodeCtx The CSNodeContext.
     * @return The collection of files in the specified CSNodeContext.
     */
    public static Collection<CSSimpleFile> getSimpleFiles(final CSNodeContext nodeCtx)
    {
        // Vpath strings already added; a file reached twice, directly or through its directory, is
        // returned once.
        final Set<String> tmp = new HashSet<String>();
        // LinkedList keeps the order in which files were first met.
        final Collection<CSSimpleFile> files = new LinkedList<CSSimpleFile>();

        try
        {
            CSIterator i;
            String key;
            for (CSNode node : nodeCtx.getNodes())
            {
                key = node.getVPath().toString();
                // Only nodes of kind 1 or 2 contribute; any other kind is skipped without error.
                if (node.getKind() == 1)
                {
                    if (!tmp.contains(key))
                    {
                        files.add((CSSimpleFile) node);
                        tmp.add(key);
                    }
                }
                else if (node.getKind() == 2)
                {
                    // Every entry this iterator returns is cast to CSSimpleFile.
                    i = ((CSDir) node).getFiles(4, null, -1, null, 0, -1);
                    while (i.hasNext())
                    {
                        node = (CSNode) i.next();
                        // treat the vpath of the file as the unique identifier.
                        key = node.getVPath().toString();
                        if (!tmp.contains(key))
                        {
                            files.add((CSSimpleFile) node);
                            tmp.add(key);
                        }
                    }
                }
            }
        }
        catch (final CSException cse)
        {
            // CSException is checked, so it is wrapped to let callers use this method without a
            // throws clause; the first failure abandons the whole scan.
            throw new RuntimeException("Error while communicating with TeamSite: " + cse.getMessage(), cse);
        }
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("loadFilesFromContextSet: loaded " + files.size() + " files from the context set.");
        }

        return files;
    }

    /**
     * Update the assets identified by the specified guids to use the new vpath.
     *
     * @param idPathMap Map of the guids of the assets, LSO vpaths of the files.
     * @param daoFactory The DAO factory for obtaining DAO class instances from.
     */
    public static void updateAssetVpaths(final Map<String, CSVPath> idPathMap, final DataAccessObjectFactory daoFactory)
    {
        // When the database is disabled, this method does nothing and the map is not read.
        if (RequestUtils.isDatabaseEnabled())
        {
            DataAccessObject dao;
            DataAccessObject contentDao = null;
            DataAccessObject siteDao = null;
            TeamSiteAsset asset;
            CSVPath vpath;
            for (final String id : idPathMap.keySet())
            {
                // The server part is dropped before the site file check and before branch and
                // relative path are taken.
                vpath = idPathMap.get(id).getPathNoServer();
                dao = null;

                // identify the proper DAO class to use, based upon the LSO vpath.
                if (VPathHelper.getInstance().isSiteFile(vpath.toString()))
                {
                    // Each DAO is fetched from the factory at most once per call and reused for
                    // later ids of the same type.
                    dao = siteDao == null ? daoFactory.getInstance(Site.class) : siteDao;
                    siteDao = dao;
                }
                else
                {

                    dao = contentDao == null ? daoFactory.getInstance(Content.class) : contentDao;
                    contentDao = dao;
                }
                asset = (TeamSiteAsset) dao.findById(id);
                // A new list is made for each id, so each call to makePersistent receives at most
                // one asset.
                final List assetsToUpdate = new LinkedList();
                // An id with no stored asset is skipped, and nothing is persisted for it.
                if (asset != null)
                {
                    asset.setBranch(vpath.getBranch().toString());
                    asset.setRelativePath(vpath.getAreaRelativePath().toString());
                    assetsToUpdate.add(asset);

                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug("updateAssetVpaths: successfully marked asset for update in database, id: " + id
                                + ", vpath: " + vpath.toString() + ", asset type: " + dao.getPersistentClass().getName());
                    }
                }
                else if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("updateAssetVpaths: no asset found in database with id: " + id
                            + ", no database deletion necessary.");
                }
                final int count = assetsToUpdate.size();
                if (count > 0)
                {
                    dao.makePersistent(assetsToUpdate);

                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug("updateAssetVpaths: successfully updated " + count + " assets.");
                    }
                }
            }
        }
        else
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("updateAssetVpaths: database functionality is disabled, skipping vpath update.");
            }
        }
    }

    /**
     * Filter the collection based upon whether the simple files contained a specified extended attribute.
     *
     * @param eaName The name of the extended attribute.
     * @param files The collection of files to be filtered.
     * @return The filtered collection of files, which have the specified extended attribute.
     */
    public static Collection<CSSimpleFile> filterByExtendedAttribute(final String eaName,
            final Collection<CSSimpleFile> files)
    {
        final List<CSSimpleFile> result = new LinkedList<CSSimpleFile>();
        try
        {
            for (final CSSimpleFile file : files)
            {
                // Files are kept in input order; an empty input gives an empty list, and one
                // CSException aborts the whole filter.
                if (NodeHelper.getStringEA(file, eaName) != null)
                {
                    result.add(file);
                }
            }
        }
        catch (final CSException e)
        {
            throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * Get the associated LSO id from the specified file.
     *
     * @param file The file.
     * @return The unique Id.
     * @throws CSException If there is an issue accessing the extended attribute for the file.
     */
    public static String getLiveSiteId(final CSSimpleFile file) throws CSException
    {
        return NodeHelper.getStringEA(file, "TeamSite/LiveSite/Id");
    }

    /**
     * If not already present, append the suffix related to the specified file, to the specified path.
     *
     * @param file The file which is being checked.
     * @param fileDestination The destination path for which the path might need a corresponding suffix.
     * @return The CSVPath which is the specified path including the suffix.
     */
    public static CSVPath appendLiveSiteFileSuffix(final CSSimpleFile file, final CSVPath fileDestination)
    {
        final VPathHelper helper = VPathHelper.getInstance();
        final String srcPath = file.getVPath().toString();

        String destPath = fileDestination.toString();
        final String lowerDestPath = destPath.toLowerCase();

        // Only the first matching type in the order page, site, component, template is considered.
        // The suffix check ignores case, so a destination "/x/Home.PAGE" keeps its name, while
        // "/x/home" for a page becomes "/x/home.page".
        if (helper.isPage(srcPath) && !lowerDestPath.endsWith(".page"))
        {
            destPath = destPath + ".page";
            destPath = PAGE_SUFFIX_PATTERN.matcher(destPath).replaceFirst(".page");

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("appendLiveSiteFileSuffix: added page suffix: " + ".page"
                        + ", to destination vpath: " + fileDestination.toString());
            }
        }
        else if (helper.isSiteFile(srcPath) && !lowerDestPath.endsWith("default.site"))
        {
            // No separator is inserted, so the destination is expected to end where the descriptor
            // name should start.
            destPath = destPath + "default.site";
            destPath = SITE_DESCRIPTOR_PATTERN.matcher(destPath).replaceFirst("default.site");

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("appendLiveSiteFileSuffix: changed file name to site file name: "
                        + "default.site" + ", for destination vpath: " + fileDestination.toString());
            }
        }
        else if (helper.isComponent(srcPath) && !lowerDestPath.endsWith(".component"))
        {
            destPath = destPath + ".component";
            destPath = COMPONENT_SUFFIX_PATTERN.matcher(destPath).replaceFirst(".component");

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("appendLiveSiteFileSuffix: added component suffix: " + ".component"
                        + ", to destination vpath: " + fileDestination.toString());
            }
        }
        else if (helper.isTemplate(srcPath) && !lowerDestPath.endsWith(".template"))
        {
            destPath = destPath + ".template";
            destPath = TEMPLATE_SUFFIX_PATTERN.matcher(destPath).replaceFirst(".template");

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("appendLiveSiteFileSuffix: added template suffix: " + ".template"
                        + ", to destination vpath: " + fileDestination.toString());
            }
        }

        // When no branch applies, the result has the same path as fileDestination but is a new
        // object.
        return new CSVPath(destPath);
    }

    /**
     * Given a old page vpath and a new page vpath update the site map model suh that the old vpath is replaced with
     * the new vpath.
     *
     * @param oldPath The vpath being replaced.
     * @param newPath The new vpath.
     * @param lsContext The LiveSiteContext.
     */
    public static void updateSiteMapPagePath(final CSVPath oldPath, final CSVPath newPath,
            final LiveSiteContext lsContext)
    {
        final BusinessSiteMap siteMapBiz = lsContext.getBusinessSiteMap();
        // The full vpath strings are passed here; removeSiteMapPageLinks strips the server part
        // instead.
        siteMapBiz.updatePagePath(oldPath.toString(), newPath.toString());
    }

    /**
     * Given pages' old vpaths and new vpaths update the site map model such that the old vpaths are replaced with
     * the new vpaths.
     *
     * @param oldPathsToNewPaths Page vpaths to update in the site map, key is the old vpath, value is the new vpath.
     * @param lsContext The LiveSiteContext.
     */
    public static void updateSiteMapPagePaths(final Map<CSVPath, CSVPath> oldPathsToNewPaths,
            final LiveSiteContext lsContext)
    {
        final BusinessSiteMap siteMapBiz = lsContext.getBusinessSiteMap();

        for (final Map.Entry<CSVPath, CSVPath> entry : oldPathsToNewPaths.entrySet())
        {
            siteMapBiz.updatePagePath(entry.getKey().toString(), entry.getValue().toString());
        }
    }

    /**
     * Given page vpaths, clear all links to the specified pages. Pages whose links cannot be removed are skipped.
     *
     * @param pages The pages, the links to which are to be removed.
     * @param lsContext The LiveSiteContext.
     */
    public static void removeSiteMapPageLinks(final Collection<CSVPath> pages, final LiveSiteContext lsContext)
    {
        final BusinessSiteMap siteMapBiz = lsContext.getBusinessSiteMap();
        String vpath;

        for (final CSVPath page : pages)
        {
            // Links are cleared by the vpath without its server part.
            vpath = page.getPathNoServer().toString();

            try
            {
                siteMapBiz.clearLinksToPage(vpath);

                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("removePagesFromSiteMap: removed links for page: " + vpath);
                }
            }
            catch (final BusinessException be)
            {
                // A BusinessException for one page is logged and the loop goes on; any other
                // exception ends the loop.
                if (LOGGER.isErrorEnabled())
                {
                    LOGGER.error("removePagesFromSiteMap: could not remove links for page: " + vpath + ", skipping.");
                }
            }
        }
    }

    /**
     * Given segment vpaths' old vpaths and new vpaths update the site map model such that the old vpaths are replaced
     * with the new vpaths.
     *
     * @param oldPathsToNewPaths Segment vpaths to update in the site map, key is the old vpath, value is the new vpath.
     * @param lsContext The LiveSiteContext.
     */
    public static void updateSiteMapSegmentPaths(final Map<CSVPath, CSVPath> oldPathsToNewPaths,
            final LiveSiteContext lsContext)
    {
        final BusinessSiteMap siteMapBiz = lsContext.getBusinessSiteMap();

        siteMapBiz.updateSegmentPaths(oldPathsToNewPaths);
    }

    /**
     * Given segment's old vpath the new vpath update the site map model such that the old vpath is replaced
     * with the new vpath.
     *
     * @param oldVpath The segment's old vpath.
     * @param newVpath The segment's new vpath.
     * @param lsContext The LiveSiteContext.
     */
    public static void updateSiteMapSegmentPath(final CSVPath oldVpath, final CSVPath newVpath,
            final LiveSiteContext lsContext)
    {
        // A single pair is wrapped in a map so the bulk segment update does the work.
        final Map<CSVPath, CSVPath> oldPathsToNewPaths = new HashMap<CSVPath, CSVPath>();
        oldPathsToNewPaths.put(oldVpath, newVpath);
        updateSiteMapSegmentPaths(oldPathsToNewPaths, lsContext);
    }

    /**
     * Remove the site map segment represented by the specified virtual path.
     *
     * @param vpath The vpath of the segment.
     * @param lsContext The LiveSiteContext.
     */
    public static void removeSiteMapSegment(final String vpath, final LiveSiteContext lsContext)
    {
        final BusinessSiteMap siteMapBiz = lsContext.getBusinessSiteMap();
        siteMapBiz.deleteSegments(new String[]{vpath});
    }

    /**
     * Remove the site map segments represented by the specified virtual paths.
     *
     * @param segments The collection of vpaths identifying the segments.
     * @param lsContext The LiveSiteContext.
     */
    public static void removeSiteMapSegments(final List<CSVPath> segments, final LiveSiteContext lsContext)
    {
        final BusinessSiteMap siteMapBiz = lsContext.getBusinessSiteMap();
        // The set drops duplicate vpaths, and the order of segments is not kept.
        siteMapBiz.deleteSegments(new HashSet(VPathHelper.getInstance().asStrings(segments)));
    }
}
