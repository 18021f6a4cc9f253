package com.melvaza.livesite.business;

import com.melvaza.cssdk.access.CSRole;
import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSStaging;
import com.melvaza.cssdk.filesys.CSStore;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.security.Checksum;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.file.FileListFilter;
import com.melvaza.livesite.file.WorkingDirectory;
import com.melvaza.livesite.file.impl.CsFileDal;
import com.melvaza.livesite.model.FileListItem;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.property.SummaryProperty;
import com.melvaza.livesite.model.rendering.RenderingEngine;
import com.melvaza.livesite.model.util.TempPage;
import com.melvaza.livesite.util.NodeFilter;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.util.filter.NodeFilters;
import com.melvaza.ui.teamsite.g11n.ea.TranslationStatus;
import com.melvaza.wcm.service.g11n.GlobalizationService;
import com.melvaza.wcm.service.g11n.GlobalizationServiceFactory;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * Top level base business object class.
 * 
 */
public abstract class BaseBusiness
{
    /*
     ****************************************************************************
     * Constants *******
     ****************************************************************************
     */
    public static final String EA_VERSION_INFO = "TeamSite/LiveSite/VersionInfo";

    /**
     * The character that dependant URI parts are separated by in component file
     * extended attributes.
     */
    public static final String EA_DEPENDANT_URI_SEPARATOR = ";";

    /**
     * The translation message key for skin is not set jsp.
     */
    public static final String DEFAULT_SKIN_MESSAGE = "Component.SkinDefaultHTML.SelectPresTemplate";

    /**
     * The translation message key for empty skin jsp message
     */
    public static final String DEFAULT_EMPTY_SKIN = "Component.Editor.ComponentXSL.DefaultSkin";

    /**
     * The translation message key for skin is not set jsp in non-dcr mode.
     */
    public static final String DEFAULT_SKIN_MESSAGE_NON_DCR = "Component.SkinDefaultHTML.SelectSummaryPresTemplate";

    /*
     ****************************************************************************
     * Protected data members *******
     ****************************************************************************
     */

    /**
     * Context service this business object works with.
     */
    protected LiveSiteContextService mLiveSiteContext = null;

    /**
     * Filter selecting the image files used as previews.
     */
    protected static final FileListFilter IMAGES_FILE_LIST_FILTER = new FileListFilter(
            NodeFilters.IMAGE_FILTER);

    /**
     * Commons-logging compliant logger.
     */
    protected final Log mLogger = LogFactory
            .getLog(getClass());

    /*
     ****************************************************************************
     * Constructor & initialization *******
     ****************************************************************************
     */

    /**
     * Restricted constructor.
     */
    protected BaseBusiness(LiveSiteContextService liveSiteContext)
    {
        mLiveSiteContext = liveSiteContext;
    }

    /*
     ****************************************************************************
     * Protected methods *******
     ****************************************************************************
     */

    /**
     * Writes the given page into the working directory
     * 
     * @param p
     */
    protected void writePage(Page p) throws IOException
    {
        // The assert only runs when assertions are enabled; otherwise an illegal page is written
        // without any check.
        assert p.isStateLegal() : "Can only write legal pages.";
        TempPage tp = null;

        WorkingDirectory workDir = WorkingDirectory.getInstance();
        CSClient client = mLiveSiteContext.getCSClient();
        CSVPath pageVpath = new CSVPath(p.getVPath());

        // An existing temp copy for this session is reused so its snapshot counter continues from
        // where it was; a new TempPage starts its own count.
        if (workDir.tempExists(client.getContext().getSessionString(),
                pageVpath))
        {
            tp = workDir.readTempPage(client, pageVpath,
                    p.getSiteVPath());
            tp.setPage(p);
        }
        else
        {
            tp = new TempPage(p);
        }
        
        // The snapshot is bumped on every write, whether the temp page was reused or newly made.
        tp.incrementSnapshot();

        // don't check the snapshot value while writing to the file
        workDir.writeTempPage(client, tp, pageVpath, true);

    }

    /**
     * Returns the children of the dir passed in as a sorted BeanList of
     * FileListItems that are JSP EL Expression compatible.
     * 
     * @param dir
     *            dir to be processed
     * @param filter
     *            filter to be applied to child elements
     * @return BeanList of FileListItems;
     * @throws BusinessException
     */
    protected BeanList getFileList(CSDir dir,
            NodeFilter filter) throws BusinessException
    {
        // Defaults: only the direct children pass through the filter, and directories are kept.
        return getFileList(dir, filter, false, true);
    }

    /**
     * Returns the children of the dir passed in as a sorted BeanList of
     * FileListItems that are JSP EL Expression compatible.
     * 
     * @param dir
     *            dir to be processed
     * @param filter
     *            filter to be applied to child elements
     * @return BeanList of FileListItems;
     * @throws BusinessException
     */
    @SuppressWarnings("unchecked")
    protected BeanList getFileList(CSDir dir, NodeFilter filter,
            boolean recursive, boolean includeDirs) throws BusinessException
    {
        // Any failure, including a failing filter or child listing, is rethrown as a
        // BusinessException with code -1.
        try
        {
            BeanList list = new BeanList();

            /*
             * If the user has permissions to read the dir, return the
             * files/dirs that are hidden or not
             */
            if (dir.isReadable())
            {
                // An unreadable directory gives an empty list rather than an error.
                CSNode[] children = dir.getChildren();
                // Filtering happens before directories are dropped, so with recursive set the list
                // can hold nodes from below this directory.
                children = filter.filter(children, recursive);

                for (int i = 0; i < children.length; i++)
                {
                    FileListItem item = createFileListItem(children[i]);

                    // Files are always kept; directories only when includeDirs is true.
                    if (children[i] instanceof CSDir)
                    {
                        if (includeDirs)
                        {
                            list.add(item);
                        }
                    }
                    else
                    {
                        list.add(item);
                    }
                }

                // Sorting relies on the natural ordering of the items in the list.
                Collections.sort(list);
            }

            return list;
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                    "Failed to get Category List", e);
        }
    }

    /**
     * Creates a file list item
     * 
     * @param node
     * @return
     * @throws CSException
     */
    protected FileListItem createFileListItem(CSNode node) throws CSException
    {
        FileListItem item = new FileListItem();
        CSVPath vpath = node.getVPath();

        item.setVpath(vpath.toString());

        if (node instanceof CSDir)
        {
            item.setDirectory(true);
            // A directory's name comes straight from its vpath; a file's name goes through
            // VPathHelper instead.
            item.setName(node.getVPath().getName());
        }
        else
        {
            item.setDirectory(false);
            item.setName(VPathHelper.getInstance().getName(vpath.toString()));

            /*
             * set preview file
             */
            CSNode[] children = node.getParent().getChildren();
            // The preview is searched only among image files in the same directory as this file.
            children = IMAGES_FILE_LIST_FILTER.filter(children, false);

            if (children.length > 0)
            {
                String componentName = item.getName();

                for (CSNode child : children)
                {
                    String childImagePath = child.getVPath().toString();
                    // Everything after the last "/" is the image's file name.
                    String childFileName = childImagePath.substring(childImagePath.lastIndexOf("/") + 1);
                    String childImageName = null;
                    // The image name is cut at the first dot, so "Banner.v2.png" gives "Banner"
                    // and matches an item named "Banner". A name with no dot is compared whole.
                    if (childFileName.contains("."))
                    {
                    	childImageName = StringUtils.substringBefore(childFileName, ".");
                    }else{
                    	childImageName = childFileName;
                    }
                	
                    // The match is case-sensitive, and the first matching image in filter order
                    // wins.
                    if ( componentName.equals(childImageName))
                    {
                        item.setPreviewVpath(child.getVPath().toString());
                        break;
                    }
                }
            }
        }
        return item;
    }

    /**
     * Given a vpath of a branch, return all the workareas for the branch, or
     * only those of the current user if the user has no workarea override role.
     * 
     * @param branch
     *            the vpath of the branch that the workarea belongs to.
     * @return a BeanList of LabelValueBeans of workarea's vpath and its name.
     * @throws BusinessException
     */
    @SuppressWarnings("unchecked")
    public BeanList getLivesiteWorkareas(CSVPath branch) throws BusinessException
    {
        try
        {
            BeanList list = new BeanList();

            CSClient client = mLiveSiteContext.getCSClient();
            // The cast fails if the vpath is not a branch, and a failed lookup fails on first use.
            // Both end up in the BusinessException below.
            CSBranch lsBranch = (CSBranch) client.getRoot().lookupByVPath(
                    branch);

            // Users with an override role see every workarea on the branch; everyone else sees
            // only their own.
            CSWorkarea[] workareas = hasWorkAreaOverride(lsBranch) ? lsBranch.getWorkareas() : lsBranch
                    .getWorkareasForUser(client.getCurrentUser(), false);

            for (int i = 0; i < workareas.length; i++)
            {
                String vpath = workareas[i].getVPath().toString();

                LabelValueBean workarea = new LabelValueBean(
                        workareas[i].getName(), vpath);
                list.add(workarea);
            }

            // Workareas are sorted before the STAGING entry is added, so that entry stays first
            // rather than being sorted in.
            Collections.sort(list);
            BeanList l = new BeanList();

            // component and template branches list their staging area first
            if (branch.equals(VPathHelper.getInstance().getComponentBranch()))
            {
                l.add(new LabelValueBean("STAGING",
                        VPathHelper.getInstance().getComponentStaging().toString()));
            }
            else if (branch.equals(VPathHelper.getInstance().getTemplateBranch()))
            {
                l.add(new LabelValueBean("STAGING",
                        VPathHelper.getInstance().getTemplateStaging().toString()));
            }

            l.addAll(list.toArray());

            return l;
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                    "Failed to get work areas for branch", e);
        }
    }

    /**
     * Checks to see if this user has permission to see workareas created by a
     * different user.
     * 
     * @param branch
     *            currently selected branch.
     * @return true if the user has a role that fulfills the required criteria.
     */
    protected boolean hasWorkAreaOverride(CSBranch branch) throws CSException
    {
        // Roles are taken for the given branch, so the override must be held on that branch.
        CSUser user = mLiveSiteContext.getCSClient().getCurrentUser();

        CSRole[] roles = user.getRoles(branch);

        // One role with override permission is enough. A user with no roles gets false.
        for (int i = 0; i < roles.length; i++)
        {
            if (roles[i].isOverrideWorkareaPermissions())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a list of all branches within the store
     * 
     * @param store
     * @return
     * @throws CSException
     */
    protected List getBranches(CSStore store) throws CSException
    {
        // Top-level branches come first, then each one's sub-branches with their descendants. The
        // order is not strictly level by level. An empty store gives an empty list.
        List l = new ArrayList();
        CSBranch[] branches = store.getBranches();
        l.addAll(Arrays.asList(branches));

        for (int i = 0; i < branches.length; i++)
        {
            // The recursion depth equals the depth of the branch tree.
            getBranches(branches[i], l);
        }

        return l;
    }

    /**
     * Recursively finds other sub-branches within the branch
     * 
     * @param branch
     * @param l
     * @throws CSException
     */
    private void getBranches(CSBranch branch, List l) throws CSException
    {
        CSBranch[] branches = branch.getSubBranches();
        l.addAll(Arrays.asList(branches));

        for(int i = 0; i < branches.length; i++)
        {
            getBranches(branches[i], l);
        }       
    }

    protected CSDir getRootDir(String root, String vPath) throws CSException
    {
        CSClient client = mLiveSiteContext.getCSClient();
        CSDir dir = null;

        // Only the exact string "/" selects the root of the area named by root; any other vPath is
        // looked up directly and root is ignored.
        if (vPath.equals("/"))
        {
            CSNode n = client.getRoot().lookupByVPath(new CSVPath(root));

            // Only workarea and staging nodes have a root dir here; any other kind is rejected.
            switch (n.getKind())
            {
                case 10: // workarea
                    dir = ((CSWorkarea) n).getRootDir();
                    break;
                case 12: // staging
                    dir = ((CSStaging) n).getRootDir();
                    break;
                default:
                    throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                            "Unsupported kind " + n.getKind());
            }
        }
        else
        {
            dir = NodeHelper.getDir(client.getRoot().lookupByVPath(
                    new CSVPath(vPath)));
        }

        return dir;
    }

    /**
     * Returns true when the page XML held in memory has the same checksum as the stored version,
     * and false when the file cannot be found.
     */
    protected boolean compareTempFileChecksum(String vPath,
            TempPage tempPage) throws IOException
    {
        try
        {
            String checksumInMemory = Checksum.getChecksum(tempPage
                    .getPageXML());

            WorkingDirectory workDir = WorkingDirectory.getInstance();
            CSClient client = mLiveSiteContext.getCSClient();
            String checksumOnDisk = new String();

            CSVPath pageVpath = new CSVPath(vPath);

            if (workDir.tempExists(client.getContext().getSessionString(),
                    pageVpath))
            {
                checksumOnDisk = Checksum.getChecksum(workDir.readTempPage(client,
                        pageVpath, tempPage.getSiteVpath()).getPageXML());
            }
            else
            {
                CSSimpleFile file = (CSSimpleFile) client.getFile(pageVpath);
                // A missing file always returns false; it is logged only for non-component paths.
                if (null == file)
                {
                    // if it's a component, don't mind about cases of
                    // the file not existing, since it's most likely in a
                    // sandbox
                    if (!VPathHelper.getInstance().isComponent(pageVpath))
                    {
                        mLogger.error("file not found: " + vPath); //$NON-NLS-1$
                    }
                    return false;
                }
                else
                {
                    checksumOnDisk = Checksum.getChecksum(NodeHelper
                            .readFileData(file));
                }
            }

            return checksumInMemory.equals(checksumOnDisk);
        }
        catch (Exception e)
        {
            // IOException and CS failures alike are wrapped in a BusinessException with code -1.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                    "failed compare checksum for " + vPath, e);
        }
    }

    /**
     * Gets Component Id.
     * 
     * @return componentId
     */
    protected String getId(String vPath) throws CSException
    {
        // Returns null for anything that is not a simple file, including a path that resolves to
        // no file, because instanceof is false for null.
        CSFile file = mLiveSiteContext.getCSClient().getFile(
                new CSVPath(vPath));
        if (file instanceof CSSimpleFile)
        {
            return getId((CSSimpleFile) file);
        }
        else
        {
            return null;
        }
    }

    /**
     * Gets Component Id
     * 
     * @return componentId
     */
    protected String getId(CSSimpleFile file) throws CSException
    {
        // The id is read from the file's extended attribute under the key "TeamSite/LiveSite/Id".
        return NodeHelper.getStringEA(file, "TeamSite/LiveSite/Id"); //$NON-NLS-1$
    }

    public void breakLinkageToMaster(String vPath)
    {
        try
        {
            CSClient client = mLiveSiteContext.getCSClient();
            GlobalizationService g11nHelper = GlobalizationServiceFactory
                    .getInstance(client);
            CSSimpleFile file = (CSSimpleFile) client.getFile(new CSVPath(vPath));
            // The link of type "rendition" between this file and its parent file is removed.
            g11nHelper.removeLink(g11nHelper.getParentFile(file),
                    "rendition", file);

        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                    "Failed to set translation status on rendition locales for: "
                            + vPath, e);
        }
    }

    /**
     * Only renditions whose locale is in the given set are changed; other renditions are left as
     * they are.
     */
    @SuppressWarnings("unchecked")
    public void setTranslationStatus(String vPath, Set<Locale> locales,
            TranslationStatus status)
    {
        try
        {
            CSClient client = mLiveSiteContext.getCSClient();
            GlobalizationService g11nHelper = GlobalizationServiceFactory
                    .getInstance(client);
            CSVPath csVpath = new CSVPath(vPath);
            CSWorkarea area = client.getWorkarea(csVpath.getArea(), true);
            // The raw list from the globalization service is cast to a typed list, so a wrong
            // element type only fails inside the loop.
            for (CSSimpleFile file : (List<CSSimpleFile>) (List) g11nHelper.getRenditionFiles(
                    (CSSimpleFile) client.getFile(csVpath), area))
            {
                if (locales.contains(g11nHelper.getLocaleOfFile(file)))
                {
                    g11nHelper.setTranslationStatus(file, status);
                }
            }
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                    "Failed to set translation status on rendition locales for: "
                            + vPath, e);
        }
    }

    public void setTranslationStatus(String vPath, TranslationStatus status)
    {
        try
        {
            CSClient client = mLiveSiteContext.getCSClient();
            CSSimpleFile file = (CSSimpleFile) client.getFile(new CSVPath(vPath));
            GlobalizationServiceFactory.getInstance(client)
                    .setTranslationStatus(file, status);
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                    "Failed to set translation status for: " + vPath, e);
        }
    }

    public List<Locale> getRenditionLocales(String vPath)
    {
        // An empty filter excludes no status, so every rendition's locale is returned.
        return getRenditionLocales(vPath, Collections.EMPTY_SET);
    }

    @SuppressWarnings("unchecked")
    public List<Locale> getRenditionLocales(String vPath,
            Set<TranslationStatus> filterList)
    {
        try
        {
            CSClient client = mLiveSiteContext.getCSClient();
            GlobalizationService g11nHelper = GlobalizationServiceFactory
                    .getInstance(client);
            CSVPath csVpath = new CSVPath(vPath);
            CSWorkarea area = client.getWorkarea(csVpath.getArea(), true);
            List<Locale> list = new ArrayList<Locale>();
            for (CSSimpleFile file : (List<CSSimpleFile>) (List) g11nHelper.getRenditionFiles(
                    (CSSimpleFile) client.getFile(csVpath), area))
            {
                // Renditions whose translation status is in filterList are skipped.
                if (!filterList.contains(GlobalizationService
                        .getTranslationStatusOfFile(file)))
                {
                    list.add(g11nHelper.getLocaleOfFile(file));
                }
            }
            return list;
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                    "Failed to get rendition locales for: " + vPath, e);
        }
    }

    /**
     * Returns the branch's locales that have no rendition yet, in the order the branch config
     * gives them.
     */
    public List<Locale> getNonRenditionLocales(String vPath)
    {
        try
        {
            CSClient client = mLiveSiteContext.getCSClient();

            List<Locale> used = getRenditionLocales(vPath);
            List<Locale> list = new ArrayList<Locale>();

            CSBranch branch = client.getBranch(new CSVPath(vPath).getBranch(),
                    true);

            for (Locale locale : mLiveSiteContext.getBusinessBranchConfig()
                    .getBranchLocales(branch))
            {
                if (!used.contains(locale))
                {
                    list.add(locale);
                }
            }
            return list;
        }
        catch (BusinessException e)
        {
            throw e;
        }
        catch (CSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                    "Failed to get non-rendition locales for: " + vPath, e);
        }
    }

    /**
     * Precompiles the component's skin and records its prerender states.
     * 
     * @param component
     *            the component to process.
     */
    protected void precompileComponentSkin(PageComponent component)
    {
        String renderingEngineId = component.getSelectedStylesheet().getSkinRenderingEngine();

        RenderingEngine engine = RenderingEngine
                .getRenderingEngine(renderingEngineId);

        // save summary info and prerender files
        SummaryProperty summaryComponent = component.fetchSummaryElement();
        // Summary and source prerender states are recorded before the precompile check, so they
        // are set even for engines that cannot precompile.
        if (summaryComponent != null) {
                     
            /* if summary value is set and not null value 
             * record the summary and source prerender states
             */            
            if (!StringUtils.isEmpty(summaryComponent.getValue())) {
                component.setPrerenderSummaryState(mLiveSiteContext
                        .getCSClient());
                component.setPrerenderSourceState(mLiveSiteContext
                        .getCSClient());
            }

        }

        // do not precompile if rendering engine do not support it
        if (!engine.isPrecompilable())
        {
            return;
        }

        // The file access object is rooted at the area that holds the page (a base component, which
        // no page holds, at its own area).
        CSVPath areaVpath = new CSVPath(VPathHelper.getInstance().getAreaVPath(
                null != component.getPage() ? component.getPage().getVPath() : component.getVPath()));

        CsFileDal fileDal = new CsFileDal(areaVpath.toString(),
                mLiveSiteContext.getCSClient());

        String precompiled = null;

        // The component's own XML is the data passed to the precompiler.
        Document data = DocumentHelper.createDocument(component.toElement());

        // A skin-file wrapper is precompiled from its skin path; otherwise the inline XSL text is
        // precompiled.
        if (component.getSelectedStylesheet().isSkinFileWrapper())
        {
            // Precompile output
            precompiled = engine.getServerConfig().getPrecompiler()
                    .precompileFile(
                            component.getSelectedStylesheet().getSkinPath(),
                            data, fileDal);
        }
        else
        {
            // Precompile Skin
            precompiled = engine.getServerConfig().getPrecompiler()
                    .precompile(component.getSelectedStylesheet().getXSL(),
                            data, fileDal);
        }

        // set precompiled skin
        component.getSelectedStylesheet().setPrecompiledSkin(precompiled);
        // The data prerender state is recorded only after a successful precompile, against the
        // page's site.
        if (null != component.getPage())
        {
            component.setPrerenderDataState(mLiveSiteContext.getCSClient(),
                    mLiveSiteContext.getBusinessSite().getSite(
                            component.getPage().getSiteVPath()));
        }
    }
}
