/*
 * Reads, creates, updates and checks component, module and end-user form files in the content
 * store reached through the session's CS client, and builds preview pages and file listings from
 * them. Component files are XML documents named "<name>.component" whose type and description are
 * also kept as extended attributes. Reads go through getBaseComponent, which parses the XML and
 * fills in name, vpath, revision and owner from the file; writes serialize toElement() and then
 * precompile the component's skin. Preview and container edits work on a per-session temp page
 * held by the WorkingDirectory singleton, and the code synchronizes on the session object around
 * those read-modify-write steps. CSException from the store is rethrown as BusinessException.
 */
package com.melvaza.livesite.business;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSObjectAlreadyExistsException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.xml.DOMWrapper;
import com.melvaza.livesite.common.xml.ValidationError;
import com.melvaza.livesite.common.xml.ValidationHandler;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.file.ComponentTypeFilter;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.file.FileListFilter;
import com.melvaza.livesite.file.WorkingDirectory;
import com.melvaza.livesite.file.impl.CsFileDal;
import com.melvaza.livesite.model.FileListItem;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.page.BaseComponent;
import com.melvaza.livesite.model.page.BaseComponentConverter;
import com.melvaza.livesite.model.page.BaseEUForm;
import com.melvaza.livesite.model.page.BaseEUFormConverter;
import com.melvaza.livesite.model.page.BaseModule;
import com.melvaza.livesite.model.page.BaseModuleConverter;
import com.melvaza.livesite.model.page.ComponentData;
import com.melvaza.livesite.model.page.ComponentProperties;
import com.melvaza.livesite.model.page.ComponentXML;
import com.melvaza.livesite.model.page.ContainerProperties;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.page.Stylesheet;
import com.melvaza.livesite.model.property.PropertyError;
import com.melvaza.livesite.model.rendering.RenderingEngine;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.model.util.TempPage;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.util.filter.NodeFilters;
import com.melvaza.livesite.web.site.form.ComponentForm;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;

/**
 * Component related operations
 *
 */
public class BusinessComponent extends BaseBusiness {

    /**
     * Class logger used by insertModule's error paths; the other methods log through mLogger.
     */
    private static final Log LOGGER = LogFactory.getLog(BusinessComponent.class);
    /**
     * Suffix that createFileListItem checks, case-insensitively, before it falls back to reading a
     * description from a file's contents.
     */
    private static final String DOT_XML = ".xml";

    /**
     * List filter built on the shared component node filter; static, so one instance serves this
     * class and its subclasses.
     */
    protected static final FileListFilter COMPONENT_FILE_LIST_FILTER =
        new FileListFilter(NodeFilters.COMPONENT_FILTER);

    /**
     * List filter built on the shared DCR node filter; getDCRs uses it for a recursive listing
     * without directories.
     */
    protected static final FileListFilter DCR_FILE_LIST_FILTER =
        new FileListFilter(NodeFilters.DCR_FILTER);


    /**
     * Constructor.
     */
    public BusinessComponent(LiveSiteContextService liveSiteContext) {
        // The context service supplies the session, CS client, preferences and site lookups that
        // the methods below use.
        super(liveSiteContext);
    }

    /**
     * get Component Preview Page.
     *
     * @throws BusinessException
     */
    public Page getComponentPreviewPage(ComponentForm componentForm) throws BusinessException {

        // Returns the session's temp page for this component if one exists. Otherwise it wraps a
        // BaseComponent built from the form in a new Page and saves it as the temp page, so later
        // edits such as updateContainer work on the same copy. An IOException from the working
        // directory becomes UNSPECIFIED_ERROR.
        try {

            // The exists-then-read-or-create sequence has to be atomic for one session. Without
            // the lock, two requests could both find no temp page and each write one, so one
            // request's page would overwrite the other's.
            synchronized (mLiveSiteContext.getSession()) {
                //get the working directory
                WorkingDirectory workDir = WorkingDirectory.getInstance();
                CSClient client = mLiveSiteContext.getCSClient();
                Page p = null;

                //get temp page for this property page
                CSVPath vPath = new CSVPath(componentForm.getVpath());

                // Temp pages are keyed by the session string plus the component vpath, so each
                // session edits its own copy.
                if (workDir.tempExists(client.getContext().getSessionString(), vPath)) {

                    // readTempPage returns a TempPage, and getPage selects the page stored for
                    // this component vpath.
                    p = workDir.readTempPage(client, vPath, componentForm.getSiteVpath()).getPage(componentForm.getVpath());
                } else {

                    // The new page is tied to the form's site vpath; writePage persists it as this
                    // session's temp page.
                    p = new Page(new BaseComponent(componentForm), componentForm.getSiteVpath());

                    //write the page out as a temp page
                    writePage(p);
                }

                return p;

            }//end synchronized

        } //end try
        catch (IOException e) {

            // Only IOException is translated here; BusinessException from the calls above passes
            // through unchanged.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to get page.", e);
        }
    }

    //delete temp component
    public void deleteTempComponent(String vPath) throws BusinessException {

        //delete the temp page from the working directory
        WorkingDirectory.getInstance().deleteTempPage(mLiveSiteContext.getCSClient().getContext().getSessionString(),
                                                      new CSVPath(vPath));

    }

    /**
     * Gets the common fields of the base component for display
     *
     */
    public BeanList getBaseComponent(ComponentForm form) throws BusinessException {

        // Loads the latest stored revision of the component and copies its fields into the form
        // for editing. Data and properties are re-serialized with indentation, while the internal
        // properties element is written as a plain string.
        BaseComponent bc = getBaseComponent(form.getVpath());
        ContainerProperties cp = bc.getContainerProperties();
        form.setID(bc.getId());
        form.setName(bc.getName());
        form.setDescription(bc.getDescription());
        form.setData(bc.getData().getXML(true /*indent*/
            ));
        // Internal properties are exposed as raw XML text so they round-trip through the form
        // unchanged.
        form.setInternalProperties(Dom4jUtils.toString(bc.getInternalProperties().getElement()));
        form.setProperties(bc.getProperties().getXML(true /*indent*/
            ));
        // The three lock flags tell the editor which sections (container properties, data,
        // properties) the user may change.
        form.setContainerPropertiesLocked(bc.getIsContainerPropertiesLocked());
        form.setDataLocked(bc.getIsDataLocked());
        form.setPropertiesLocked(bc.isPropertiesLocked());
        form.setSelectedSkin(bc.getSelectedSkin());
        // The container properties block carries layout settings: cache time, colour, size with
        // its unit type, position and runtime rendering.
        form.setCacheTime(cp.getCacheTime());
        form.setBackgroundColor(cp.getBackgroundColor());
        form.setWidth(cp.getWidth());
        form.setWidthPercent(cp.getWidthPercent());
        form.setWidthType(cp.getWidthType());
        form.setHeight(cp.getHeight());
        form.setHeightType(cp.getHeightType());
        form.setTop(cp.getTop());
        form.setLeft(cp.getLeft());
        form.setRenderInRuntime(cp.getRenderInRuntime());

        // Stylesheets are not set on the form; they come back as the method's result, so callers
        // must use the returned list to show the skins.
        BeanList cs = new BeanList();
        Iterator<Stylesheet> i = bc.stylesheets();
        while (i.hasNext()) {

            cs.add(i.next());
        }
        return cs;
    }


    /**
     * Given an existing component's vpath, return a new vpath to use for a
     * different component.
     *
     * @throws BusinessException
     */
    public String getNewComponentVPath(final String vPath) throws BusinessException {

        // Builds a fresh vpath next to an existing component, so a copy can be saved beside it
        // without a name collision.
        try {

            CSNode tmpNode =
                mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath));
            // NodeHelper.getDir yields the directory that the new file name is appended to.
            CSDir parent = NodeHelper.getDir(tmpNode);

            // The new file name is a fresh unique ID plus ".component"; for example, a vpath under
            // ".../components/" gives ".../components/<newid>.component".
            return parent.getVPath().concat(UniqueIDGenerator.newStringID10() + ".component")
                         .toString();
        } catch (CSException e) {
            // Lookup failures are reported with the original vpath in the message.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to get new comp vPAth " + vPath, e);
        }
    }

    /**
     * Returns the vpath of one stored revision of a component, or null when the staging file does
     * not exist.
     */
    public String getComponentVersionVPath( String vPath, long version ) throws BusinessException {
        try {
            // The caller's vpath is first mapped to its component staging location, where
            // revisions are looked up.
            CSVPath fileVPath = new CSVPath( VPathHelper.getInstance().toComponentStaging( vPath ));
            // The revision path is the branch path with the store prefix cut off, then "/" and the
            // version number. For example, branch "/default/main/site" in store "/default" with
            // version 5 gives "/main/site/5".
            String ver = fileVPath.getBranch().toString().substring( fileVPath.getStore().toString().length() ) + "/"
                    + Long.toString( version );
            // A missing file returns null instead of throwing, so callers must check the result.
            CSFile f = (CSFile) mLiveSiteContext.getCSClient().getRoot().lookupByVPath( fileVPath );
            if ( f == null ) {
                return null;
            }
            // The file handle is swapped for the handle of the requested revision, whose vpath is
            // returned.
            f = f.getFileRevision( ver );
            return f.getVPath().toString();
        } catch ( CSException e ) {
            throw new BusinessException( BusinessErrors.UNSPECIFIED_ERROR, "failed to get versioned comp vPAth " + vPath, e );
        }
    }

    /**
     * insert a base component
     *
     * @throws BusinessException
     */
    public void insertComponent(BaseComponent newComponent) throws BusinessException {

        // Saves a new component file and sets its extended attributes. The composite operation
        // label groups the store changes made here, and the finally block clears it even when the
        // insert fails.
        try {

            mLiveSiteContext.setCompositeOperation("iw.livesite.create.component");
            // Drops the session's temp page for this component before saving, because the temp
            // copy is keyed by the vpath the component had while it was being edited.
            deleteTempComponent(newComponent.getVPath());

            //check that the name doesn't exist yet
            CSVPath compPath =
                new CSVPath(newComponent.getVPath()).getParentPath()
                                                    .concat(newComponent.getName() + ".component");


            // The target is the parent directory of the current vpath plus the component name. For
            // example, ".../comps/tmp1.component" with name "Header" gives
            // ".../comps/Header.component"; an existing file there stops the insert with error 15
            // and that path.
            if (NodeHelper.fileExists(compPath.toString(),
                                      mLiveSiteContext.getCSClient())) {

                throw new BusinessException(15,
                                            compPath.toString());
            }

            // The parent directory is looked up again as a node, because createChildSimpleFile
            // needs a CSDir.
            CSNode tmpNode =
                mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(newComponent.getVPath()).getParentPath());
            CSDir parent = NodeHelper.getDir(tmpNode);

            //write the file data
            CSSimpleFile file =
                parent.createChildSimpleFile(newComponent.getName() + ".component");

            // The new file is locked before its attributes and content are written.
            file.lock("create");

            // The Type attribute marks the file as a component. String.valueOf turns a null
            // description into the text "null", which createFileListItem later treats as no
            // description.
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/Type", "component");
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/Description",
                                   String.valueOf(newComponent.getDescription()));

            // The content is the component's element wrapped in a new dom4j document and
            // serialized to a string.
            NodeHelper.writeFileData(file,
                                     Dom4jUtils.toString(DocumentHelper.createDocument(newComponent.toElement())));

            //update the component's vpath
            newComponent.setVPath(file.getVPath().toString());

            //precompile the skin
            precompileComponentSkin(newComponent);
        } catch (CSObjectAlreadyExistsException e) {

            // Caught before the general CSException, so a name collision raised during file
            // creation maps to DUPLICATE_RECORD rather than UNSPECIFIED_ERROR.
            throw new BusinessException(BusinessErrors.DUPLICATE_RECORD,
                                        "component already exists: " + newComponent.getVPath() + "/" +
                                        newComponent.getName() + ".component", e);

        } catch (CSException e) {

            // Any other store failure during insert becomes UNSPECIFIED_ERROR with the cause
            // attached.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to insert base component", e);
        } finally {

            // Clearing here keeps the composite label from leaking into the next store operation
            // in this context.
            mLiveSiteContext.clearCompositeOperation();

        }
    }


    /**
     * insert a module file and mark the files in the module dependency directory as module files
     *
     * @param baseModule The module to create
     * @param moduleFile File to import module to.
     * @param moduleFilenameStr The module filename as a string
     * @param moduleDependencyDirectory CS file handle to the Module Dependencies folder.
     * @throws BusinessException
     */
    public void insertModule(BaseModule baseModule, CSSimpleFile moduleFile,
                             String moduleFilenameStr, CSDir moduleDependencyDirectory) throws BusinessException {

        // Marks the module file with type "module" and its root path, writes the module XML, and
        // then tags the direct simple-file children of the dependency folder as modules. Each
        // stage fails fast by logging the cause and throwing a BusinessException that carries only
        // the message.
        try {
            NodeHelper.setStringEA(moduleFile, "TeamSite/LiveSite/Type", "module");
            NodeHelper.setStringEA(moduleFile, "TeamSite/LiveSite/ModuleRootPath",
                                   baseModule.getRootPath());
        } catch (CSException e) {

            String errorMsg = "Failed to set EA on file: " + moduleFilenameStr;
            LOGGER.error(errorMsg, e);
            throw new BusinessException(errorMsg);
        }

        try {

            // The module is written only after both attributes were set successfully.
            NodeHelper.writeFileData(moduleFile,
                                     Dom4jUtils.toString(DocumentHelper.createDocument(baseModule.toElement())));
        } catch (CSException e) {

            String errorMsg = "Failed to write module file to disk: " + moduleFilenameStr;
            LOGGER.error(errorMsg, e);
            throw new BusinessException(errorMsg);
        }

        // set Extended Attributes on all files in Module Dependencies directory.
        CSNode[] files;
        // This outer handler catches CSException not covered by the inner ones; the inner catch
        // blocks call getName outside their own try.
        try {

            try {

                // Only direct children are listed; subdirectories are not walked.
                files = moduleDependencyDirectory.getChildren();
            } catch (CSException e) {

                String errorMsg =
                    "Failed to get list of module dependency files in directory: '" +
                    moduleDependencyDirectory.getName() + "'.";
                LOGGER.error(errorMsg, e);
                throw new BusinessException(errorMsg);
            }

            // Directories and other non-simple nodes are skipped. The first child that fails stops
            // the loop, so children before it keep their new attribute.
            for (CSNode file : files) {

                if (file instanceof CSSimpleFile) {

                    try {

                        // Dependency files get the same "module" Type attribute as the module file
                        // itself.
                        NodeHelper.setStringEA((CSSimpleFile) file,
                                               "TeamSite/LiveSite/Type", "module");
                    } catch (CSException e) {

                        String errorMsg = "Failed to set EA on file: " + ((CSFile) file).getName();
                        LOGGER.error(errorMsg, e);
                        throw new BusinessException(errorMsg);
                    }
                }
            }
        } catch (CSException e) {

            // The message refers to the directory handle and does not name a particular file.
            String errorMsg = "Failed to get filehandle to module dependencies directory.";
            LOGGER.error(errorMsg, e);
            throw new BusinessException(errorMsg);
        }
    }

    /**
     * insert a component
     *
     * @throws BusinessException
     */
    public void insertComponent(ComponentForm form) throws BusinessException {
        // Builds the component from the form and gives it a new unique ID. The ID is also written
        // back to the form so the caller sees the ID that was saved.
        BaseComponent bc = new BaseComponent(form);
        String id = UniqueIDGenerator.newStringID10();
        bc.setId(id);
        form.setID(id);

        // After this call bc holds the vpath of the saved file, not the temp vpath, so the
        // preference below records the real file.
        insertComponent(bc);

        //store the preview site information
        Preferences prefs = mLiveSiteContext.getSession().getPreferences();

        //update the preference and save the updated preference
        prefs.setPreviewSiteVPath(bc.getVPath(), form.getSiteVpath());
        // Remembers which site the new component should be previewed with and saves the updated
        // preferences.
        mLiveSiteContext.getBusinessPreferences().updatePreferences(prefs);
    }

    /**
     * update a component
     *
     * @throws BusinessException
     */
    public void updateComponent(ComponentForm form) throws BusinessException {

        // The component is rebuilt entirely from the form, so the whole stored file is overwritten
        // with the form's state.
        updateComponent(new BaseComponent(form));
    }

    /**
     * Overwrites an existing component file in place at bc's vpath, refreshing the Description
     * attribute, the XML content and the precompiled skin.
     */
    public void updateComponent(BaseComponent bc) throws BusinessException {

        try {

            CSNode tmpNode =
                mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(bc.getVPath()));

            CSSimpleFile file = (CSSimpleFile) tmpNode;

            // The Description attribute is rewritten on each update so listings, which read it,
            // match the XML; null becomes the text "null" as in insert.
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/Description",
                                   String.valueOf(bc.getDescription()));

            // The full XML is regenerated from the component; there is no merge with the stored
            // file.
            NodeHelper.writeFileData(file,
                                     Dom4jUtils.toString(DocumentHelper.createDocument(bc.toElement())));

            //precompile the skin
            precompileComponentSkin(bc);
        } catch (CSException e) {

            // The message says insert, but this path is an update failure.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to insert base component", e);
        }
    }

    /**
     * update a container
     *
     * @throws BusinessException
     */
    public void updateContainer(String vPath, String componentID, long width, long height,
                                long top, long left) {

        // Resizes and repositions one component's container inside the session's temp page and
        // saves the page again. vPath is used both as the temp-page key and as the site vpath
        // argument.
        try {

            // Same per-session lock as getComponentPreviewPage, so a preview build and a container
            // edit cannot interleave.
            synchronized (mLiveSiteContext.getSession()) {

                //get the working directory
                WorkingDirectory workDir = WorkingDirectory.getInstance();
                // Reads the temp page that getComponentPreviewPage saved earlier for this vpath.
                TempPage tempPage =
                    workDir.readTempPage(mLiveSiteContext.getCSClient(), new CSVPath(vPath),
                                         vPath);


                //read the page based on the component vpath
                Page p = tempPage.getPage(vPath);

                //get the base component and its container properties
                ContainerProperties cp =
                    p.getComponent(componentID).getContainerProperties();


                // set container properties
                cp.setHeight(height);
                // Width, height, top and left are stored as given, in whatever units the
                // container's width and height types specify.
                cp.setWidth(width);
                cp.setTop(top);
                cp.setLeft(left);

                // write the page
                writePage(p);

            } //end synchronized
        } catch (Exception e) {
            // Any exception, including a missing component ID, is rethrown as UNSPECIFIED_ERROR.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to get page.", e);
        }
    }

    /**
     * get a base component based on its vpath
     *
     * @throws BusinessException
     */
    public BaseComponent getBaseComponent(String currentVPath) throws BusinessException {
        // Delegates with version -1L, which NodeHelper.readFileData receives unchanged.
        return getBaseComponent( currentVPath, -1L );
    }

    /**
     * get a base component based on its vpath and version ID
     *
     * @throws BusinessException
     */
    public BaseComponent getBaseComponent( String currentVPath, long version) throws BusinessException {

        // Reads one revision of a component file and converts it to a BaseComponent. The fields
        // that come from the file itself override whatever the XML holds.
        mLogger.debug(currentVPath);

        try {

            //get the component file
            CSVPath componentVPath = new CSVPath(currentVPath);

            //get a csfile reference
            CSSimpleFile file =
                (CSSimpleFile) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(componentVPath);

            // The version value is passed straight to NodeHelper.readFileData to pick the content
            // read.
            String xml = NodeHelper.readFileData(file, version);

            // The name comes from the vpath, not the XML, so a renamed file shows its new name.
            String name = VPathHelper.getInstance().getName(currentVPath);

            //convert xml to base component
            BaseComponent component = BaseComponentConverter.convertXMLToBaseComponent(xml);
            // The same vpath-derived name is used as both the name and the display name.
            component.setName(name);
            component.setDisplayName(name);
            component.setVPath(currentVPath);
            // The revision number comes from the file handle looked up by vpath.
            component.setVersion(file.getRevisionNumber());
            // The owner name comes from the file's owner.
            component.setOwner(file.getOwner().getName());

            return component;
        } catch (CSException e) {

            // Lookup and read failures are reported as INVALID_VPATH.
            throw new BusinessException(BusinessErrors.INVALID_VPATH,
                                        "Failed to get base component from vpath [" + currentVPath +
                                        "]", e);
        }
    }


    /*
     * Get the base component at the component staging vpath for the given vpath.
     */
    public BaseComponent getBaseComponentFromPage(String currentVPath) throws BusinessException {

        // Maps a page-side vpath to its component staging vpath before loading.
        return getBaseComponent(VPathHelper.getInstance().toComponentStaging(currentVPath));
    }

    public BeanList getComponents(String root, String vPath) throws BusinessException {
        // Non-recursive listing that includes directories.
        return getComponents(root, vPath, false, true);
    }

    /**
     * Gets the components directly under the vpath, including directories
     *
     * @throws BusinessException
     */
    public BeanList getRegularComponents(String root, String vPath) throws BusinessException {
        // Same arguments as getComponents(root, vPath): direct children only, with directories.
        return getComponents(root, vPath, false, true);
    }

    /**
     * Gets the components under the vpath
     *
     * @throws BusinessException
     */
    public BeanList getComponents(String root, String vPath, boolean recursive, boolean includeDirs) throws BusinessException {


        // Lists component files below root/vPath with a match-all component type filter; the two
        // flags control recursion and whether directories are listed.
        try {

            // get the requested directory
            CSDir dir = getRootDir(root, vPath);
    
            // The filter is created on each call with the match-all component type.
            return getFileList(dir, new ComponentTypeFilter("-match-all-components-"), recursive, includeDirs);

        } catch (CSException e) {

            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to get Category List", e);
        }
    }

    /**
     * Gets the images under the vpath
     *
     * @throws BusinessException
     */
    public BeanList getAllImages(String root, String vPath) throws BusinessException {


        try {

            // get the requested directory
            CSDir dir = getRootDir(root, vPath);

            // Images are listed recursively from the requested directory, with no directory
            // entries.
            return getFileList(dir, IMAGES_FILE_LIST_FILTER, true, false);

        } catch (CSException e) {

            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to get Images List", e);
        }
    }

    /**
     * Gets the DCRs under the vpath
     *
     * @throws BusinessException
     */
    public BeanList getDCRs(String root, String vPath) throws BusinessException {


        try {

            // get the requested directory
            CSDir dir = getRootDir(root, vPath);

            // DCRs are listed recursively with no directory entries.
            return getFileList(dir, DCR_FILE_LIST_FILTER, true, false);

        } catch (CSException e) {

            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to get Images List", e);
        }
    }

    @Override
    protected FileListItem createFileListItem(CSNode node) throws CSException {
        // Starts from the base item and adds a description and DCR type only for simple files;
        // directories are returned unchanged.
        FileListItem item = super.createFileListItem(node);
        if (node instanceof CSSimpleFile) {
            CSSimpleFile file = (CSSimpleFile) node;

            // Init ext attributes for components
            String description = NodeHelper.getStringEA(file, "TeamSite/LiveSite/Description");
            // When the Description attribute is absent, only files ending in ".xml" (any case)
            // have their content read as a fallback.
            if (description == null && file.getName().toLowerCase().endsWith(DOT_XML)) {

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("file: " + file.getName());
                }

                // no description EA: read the description from the file contents
                mLogger.warn(
                    "Base Component file missing Description EA: " + node.getVPath());
                // Reads the whole file content to extract the description, which costs a file read
                // for each such listing entry.
                description = PageComponent.readDesciption(NodeHelper.readFileData(file));
            } else if ("null".equals(description)) {
                description = null;
            }

            // Blank or missing descriptions leave the item's description unset.
            if (!StringUtils.isBlank(description)) {

                item.setDescription(description);
            }

            // DCR extended attributes
            String eaDcrType = NodeHelper.getStringEA(file, "TeamSite/Templating/DCR/Type");
            if (eaDcrType != null) {

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("setting dcr type EA: " + eaDcrType);
                }
                item.setExtendedAttributes("DCR_CATEGORY_TYPE", eaDcrType);
            }
        }

        return item;
    }

    /**
     * Validate
     * 1.  Parse XML, reject bad XML with validation messages.
     * 2.  Verify that the root node is called Data.
     * 3.  Validate the data against its schema.
     * 4.  Run the generator and validate the properties of the data fields.
     */
    public BeanList validateData(ComponentForm form, FileDal file) throws BusinessException {

        // Each stage runs only if the previous one found no errors, and the method returns the
        // first failing stage's errors. A result with no errors means every stage passed.
        ValidationHandler vh = DOMWrapper.simpleValidate(form.getData());
        if (vh.getErrors().size() == 0) {

            // The root element must be named Data; otherwise a single PropertyError for the Data
            // root is returned.
            if (!ComponentXML.validateNodeName("Data", form.getData())) {

                BeanList bl = new BeanList();
                bl.add(new PropertyError(new String[]{"Data"}, "Component.Error.DOM.Data.Root"));
                return bl;
            }

            // vh is replaced, so the last return reports schema errors when the well-formedness
            // check passed.
            vh = ComponentData.validate(form.getData());
            if (vh.getErrors().size() == 0) {

                ComponentData cd = new ComponentData(form.getData());
                // A site is attached only when the form has a non-empty site vpath; otherwise the
                // data is validated without one.
                if (form.getSiteVpath() != null && form.getSiteVpath().length() > 0) {
                    cd.setSite(mLiveSiteContext.getBusinessSite().getSite(form.getSiteVpath()));
                }
                cd.setFileDal(file);
                // The generator runs before property validation, so property checks see the
                // generated content.
                cd.executeGenerator();

                // Validate the properties of strucutured data fields
                return new BeanList(cd.validateProperties());
            }
        }
        // Reached when parsing or schema validation reported errors.
        return new BeanList(vh.getErrors());
    }

    /**
     * Validate
     * 1.  Parse XML, reject bad XML with validation messages.
     * 2.  Verify that the root node is called Properties.
     * 3.  Validate the properties against their schema.
     * 4.  Validate the values of the properties.
     */
    public BeanList validateProperties(ComponentForm form, FileDal file) throws BusinessException {
        // Same staged checks as validateData, applied to the form's Properties XML, without a
        // generator step.
        ValidationHandler vh = DOMWrapper.simpleValidate(form.getProperties());
        if (vh.getErrors().size() == 0) {

            // The root element must be named Properties.
            if (!ComponentXML.validateNodeName("Properties", form.getProperties())) {

                BeanList bl = new BeanList();
                bl.add(new PropertyError(new String[]{"Properties"}, "Component.Error.DOM.Properties.Root"));
                return bl;
            }

            vh = ComponentProperties.validate(form.getProperties());
            if (vh.getErrors().size() == 0) {

                ComponentProperties cp = new ComponentProperties(form.getProperties());
                if (form.getSiteVpath() != null && form.getSiteVpath().length() > 0) {
                    // As in validateData, a site is attached only for a non-empty site vpath.
                    cp.setSite(mLiveSiteContext.getBusinessSite().getSite(form.getSiteVpath()));
                }
                cp.setFileDal(file);
                // The result lists the property value errors, and is empty when all values pass.
                return new BeanList(cp.validateProperties());
            }
        }
        // Reached when parsing or schema validation reported errors.
        return new BeanList(vh.getErrors());
    }

    /**
     * Validate the skins with their rendering engine's validator.
     * Stops at the first skin with errors and returns its errors, named after the skin;
     * returns an empty list if no errors are found.
     *
     */
    public BeanList validateStylesheets(ComponentForm form) throws BusinessException {

        // The returned list is empty unless a skin fails. Then it holds that skin's errors and is
        // named after the skin.
        BeanList bl = new BeanList();
        String[] xslids = form.getXSLIDs();
        boolean errors = false;
        // Validators resolve referenced files through a file access object rooted at the area
        // vpath of the form's site.
        String pathPrefix = VPathHelper.getInstance().getAreaVPath(form.getSiteVpath());
        FileDal fileDal = new CsFileDal(pathPrefix,
                                        mLiveSiteContext.getCSClient());

        // The errors flag ends the loop after the first skin that reports problems; later skins
        // are not checked.
        for (int i = 0; i < xslids.length && !errors; i++) {

            String renderingEngineId = form.getRenderingEngine(xslids[i]);
            RenderingEngine renderingEngine =
                RenderingEngine.getRenderingEngine(renderingEngineId);

            // An unknown rendering engine ID is a hard failure thrown to the caller, not an entry
            // in the error list.
            if (null == renderingEngine) {

                throw new BusinessException("The ".concat(renderingEngineId).concat(" rendering engine has not been configured for one of the skins"));
            }

            // Engines without a server config or validator are skipped, so their skins always
            // count as valid.
            if (null != renderingEngine.getServerConfig() &&
                null != renderingEngine.getServerConfig().getValidator()) {

                List<ValidationError> errorList =
                    renderingEngine.getServerConfig().getValidator().validate(form.getXSLData(xslids[i]),
                                                                              fileDal);

                if (null != errorList && errorList.size() > 0) {

                    // Replaces the list contents with this skin's errors.
                    bl.setList(errorList);
                    bl.setName(form.getXSLSkinName(xslids[i]));
                    errors = true;
                }
            }
        } //end for

        return bl;
    }

    public boolean componentExists(String vPath) {

        try {

            // Existence is checked at the component staging location, not at the vpath as given.
            String componentVPath =
                VPathHelper.getInstance().toComponentStaging(vPath);

            mLogger.debug("Checking existence of:  " + componentVPath);

            return NodeHelper.fileExists(componentVPath, mLiveSiteContext.getCSClient());

        } catch (CSException e) {

            // Store errors become UNSPECIFIED_ERROR.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access components", e);
        }
    }

    public boolean componentMoved(String vPath) {

        try {
            String componentVPath =
                VPathHelper.getInstance().toComponentStaging(vPath);
            mLogger.debug("Checking location of:  " + componentVPath);

            // Looks up the staging node and asks NodeHelper for its moved location.
            CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(componentVPath));

            node = NodeHelper.getMovedNode(node, mLiveSiteContext.getCSClient());

            // True only if a moved node was found, its vpath is a component vpath, and it exists
            // at staging. componentExists maps the moved vpath to staging again.
            return (node != null && VPathHelper.getInstance().isComponent(node.getVPath().toString()) &&
                    componentExists(node.getVPath().toString()));

        } catch (CSException e) {

            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access components", e);
        }
    }


    public boolean moduleExists(String vPath) {

        try {

            mLogger.debug("Checking existence of:  " + vPath);

            // Unlike componentExists, the module vpath is checked as given, with no staging
            // mapping.
            return NodeHelper.fileExists(vPath, mLiveSiteContext.getCSClient());

        } catch (CSException e) {

            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access modules", e);
        }
    }


    public boolean moduleMoved(String moduleVPath) {

        try {

            mLogger.debug("Checking location of:  " + moduleVPath);

            CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(moduleVPath));

            node = NodeHelper.getMovedNode(node, mLiveSiteContext.getCSClient());

            // A moved module counts only if its new vpath still ends in ".module" and the file
            // exists there.
            return (node != null && node.getVPath().toString().endsWith(".module") &&
                    moduleExists(node.getVPath().toString()));

        } catch (CSException e) {

            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access module", e);
        }
    }

    public boolean euFormExists(String vPath) {

        try {

            mLogger.debug("Checking existence of:  " + vPath);

            // The form vpath is checked as given, like modules.
            return NodeHelper.fileExists(vPath, mLiveSiteContext.getCSClient());

        } catch (CSException e) {

            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access end user forms", e);
        }
    }


    public boolean euFormMoved(String formVPath) {

        try {

            mLogger.debug("Checking location of:  " + formVPath);

            CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(formVPath));

            node = NodeHelper.getMovedNode(node, mLiveSiteContext.getCSClient());

            // A moved form counts only if its new vpath ends in ".form" and the file exists.
            return (node != null && node.getVPath().toString().endsWith(".form") &&
                    euFormExists(node.getVPath().toString()));

        } catch (CSException e) {

            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access end user form", e);
        }
    }

    public String getMovedComponentVPath(String oldComponentVPath) {

        try {

            // Same checks as componentMoved, but returns the new vpath, or null when the component
            // was not moved to a valid component.
            String componentVPath =
                VPathHelper.getInstance().toComponentStaging(oldComponentVPath);

            mLogger.debug("Getting location of:  " + componentVPath);

            CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(componentVPath));

            node = NodeHelper.getMovedNode(node, mLiveSiteContext.getCSClient());

            // For example, a component moved to a path that is no longer a component vpath yields
            // null here.
            if (node != null && VPathHelper.getInstance().isComponent(node.getVPath().toString()) &&
                componentExists(node.getVPath().toString())) {

                return node.getVPath().toString();

            }

            // null covers both "not moved" and "moved somewhere invalid".
            return null;

        } catch (CSException e) {

            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access components", e);
        }
    }


    public String getMovedModuleVPath(String moduleVPath) {

        try {

            mLogger.debug("Getting location of:  " + moduleVPath);

            CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(moduleVPath));

            node = NodeHelper.getMovedNode(node, mLiveSiteContext.getCSClient());

            // Returns the new module vpath only if it still ends in ".module" and exists;
            // otherwise null.
            if (node != null && node.getVPath().toString().endsWith(".module") &&
                moduleExists(node.getVPath().toString())) {

                return node.getVPath().toString();
            }

            // null covers both "not moved" and "moved to a non-module path".
            return null;
        } catch (CSException e) {

            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access module", e);
        }
    }


    public String getMovedEUFormVPath(String formVPath) {

        try {

            mLogger.debug("Getting location of:  " + formVPath);

            CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(formVPath));

            node = NodeHelper.getMovedNode(node, mLiveSiteContext.getCSClient());

            // Returns the new form vpath only if it still ends in ".form" and exists; otherwise
            // null.
            if (node != null && node.getVPath().toString().endsWith(".form") &&
                euFormExists(node.getVPath().toString())) {

                return node.getVPath().toString();
            }

            // null covers both "not moved" and "moved to a non-form path".
            return null;

        } catch (CSException e) {

            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access end user form", e);
        }
    }


    /**
     * Given a vpath, check if the user can create a component at that vpath.
     */
    public boolean canCreateComponent(String vPath) throws BusinessException {

        try {

            // Creation is allowed only in a component branch and inside a workarea; a vpath
            // failing either test returns false without a store lookup.
            if (!VPathHelper.getInstance().isInComponentBranch(vPath) ||
                !VPathHelper.getInstance().isInWorkarea(vPath)) {
                return false;
            }

            // check dir permission
            CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath));

            // A null directory from NodeHelper.getDir counts as no permission.
            CSDir dir = NodeHelper.getDir(node);

            // The user needs both read and write access to the directory.
            if (dir == null || !dir.isReadable() || !dir.isWritable()) {

                return false; // user does not have permission to directory
            }
            return true;
        } catch (CSException e) {

            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to check component creation", e);
        }
    }


    /**
     * Given a vpath to a component, check if the user can edit that component.
     */
    public boolean canEditComponent(String vPath) throws BusinessException {

        try {

            // Editing needs the vpath to be in a component branch, in a workarea, and itself a
            // component; a vpath failing any test returns false before a store lookup.
            if (!VPathHelper.getInstance().isInComponentBranch(vPath) ||
                !VPathHelper.getInstance().isInWorkarea(vPath) ||
                !VPathHelper.getInstance().isComponent(vPath)) {
                return false;
            }

            // check file permission
            CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath));

            // The node is treated as a simple file, as isComponent already accepted the vpath.
            CSSimpleFile component = (CSSimpleFile) node;

            // Only write permission on the file is checked, not on its directory.
            if (!component.isWritable()) {

                return false; // user does not have permission to write the file
            }
            return true;
        } catch (CSException e) {

            // The message mentions creation, but this path is the edit check.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to check component creation", e);
        }
    }

    public void reIdComponent(String componentVpath, ReIdHelper helper) {

        // Loads the latest revision, reassigns its IDs through the helper, and writes it back,
        // which also re-precompiles the skin.
        BaseComponent bc = getBaseComponent(componentVpath);
        bc.reId(helper);
        updateComponent(bc);

    }

    /**
     * Reads one revision of a module file and converts its XML. Unlike getBaseComponent, no name,
     * vpath, revision or owner is set from the file.
     */
    public BaseModule getBaseModule(String currentVPath, long version) throws BusinessException {
        try {

            //get the module file
            CSVPath moduleVPath = new CSVPath(currentVPath);

            //get a csfile reference
            CSSimpleFile file =
                (CSSimpleFile) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(moduleVPath);

            // The version is passed straight to NodeHelper.readFileData.
            String xml = NodeHelper.readFileData(file, version);

            //convert xml to base module
            BaseModule module = BaseModuleConverter.convertXMLToBaseModule(xml);

            // The module holds only what its XML contains.
            return module;
        } catch (CSException e) {

            // Lookup and read failures are reported as INVALID_VPATH with the vpath.
            throw new BusinessException(BusinessErrors.INVALID_VPATH,
                                        "Failed to get base module from vpath [" + currentVPath +
                                        "]", e);
        }
    }

    /**
     * Reads one revision of an end-user form file and converts its XML, with no file-derived
     * fields added.
     */
    public BaseEUForm getBaseEUForm(String currentVPath, long version) throws BusinessException {
        try {

            //get the form
            CSVPath formVPath = new CSVPath(currentVPath);

            //get a csfile reference
            CSSimpleFile file =
                (CSSimpleFile) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(formVPath);

            // The version is passed straight to NodeHelper.readFileData.
            String xml = NodeHelper.readFileData(file, version);

            //convert xml to base end user form
            BaseEUForm form = BaseEUFormConverter.convertXMLToBaseEUForm(xml);

            return form;
        } catch (CSException e) {

            // Lookup and read failures are reported as INVALID_VPATH with the vpath.
            throw new BusinessException(BusinessErrors.INVALID_VPATH,
                                        "Failed to get base end user form from vpath [" +
                                        currentVPath + "]", e);
        }
    }

}
