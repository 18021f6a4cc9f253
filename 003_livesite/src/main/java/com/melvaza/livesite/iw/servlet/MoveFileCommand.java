package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.impl.context.ContextSetPrivate;
import com.melvaza.ui.base.util.BooleanContext;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.context.CSNodeContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.filesys.ops.FilesysOpsContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides support for moving LiveSite files.
 * Updates the LiveSite file database VPaths for all files after moving them.
 */
public class MoveFileCommand
        extends com.melvaza.ui.teamsite.filesys.ops.MoveFileCommand
{
  // Commons logging instance.
  protected final Log mLogger = LogFactory.getLog(getClass());

  // Tells canHandle to defer to the parent command's canHandle.
  private static final CommandForward FORWARD_TO_PARENT = new CommandForward("parent");

  /** The dao factory id parameter name. */
  public static final String DAO_FACTORY_ID = "dao_factory_id";

  /**
   * Name of the BooleanContext that the subclasses read to choose between prompting and moving.
   * getNeededContexts declares it with the same literal.
   */
  public static final String CONFIRMATION = "confirmation";

  private static final String LS_RESOURCE_BUNDLE = "com.melvaza.livesite.common";

  // The id of the DataAccessObjectFactory we use.
  private String mDaoFactoryId;

  /**
   * Constructor.
   *
   * @param params The command parameters.
   */
  public MoveFileCommand(CommandParameters params)
  {
    // A missing or blank id is only logged and construction still succeeds. The id is used as
    // given when getDaoFactory looks up the bean.
    mDaoFactoryId = params.getParameter(DAO_FACTORY_ID);
    if(StringUtils.isBlank(mDaoFactoryId))
    {
      mLogger.error("MoveFileCommand: invalid dao factory id: " + mDaoFactoryId + ", check required parameter: "
        + DAO_FACTORY_ID);
    }
  }

  /**
   * Compute the allowed status for executing this command on the specified node.
   *
   * @param contextSet The current set of contexts.
   * @param node The node object.
   * @return One of Command.ALLOWED, Command.ALLOWED_BUT_DISABLED, or Command.NOT_ALLOWED.
   * @throws com.melvaza.cssdk.common.CSException If a CSSDK error occurs.
   */
  @Override
  public int isAllowed(ContextSet contextSet, CSNode node) throws CSException
  {
    // Further restrictions apply only when the parent returns 1; any other parent result is
    // returned unchanged.
    int allowed = super.isAllowed(contextSet, node);
    if(allowed == 1)
    {
      CSClientContext ctx = (CSClientContext) contextSet.getContext(CSClientContext.class);
      // disable MOVE if site is in migration
      if(CommandUtils.checkSiteinMigration(ctx.getCSClient(), node.getVPath()))
      {
        if(mLogger.isDebugEnabled())
        {
          mLogger.debug("Site is in migration " + node.getVPath() + " operation not allowed");
        }
        allowed = 2;
      }
      else
      {
        // A node rejected by fileOpsAllowed gets 3, which the branch below turns back into 1 for a
        // master user. A site in migration is never lifted this way.
        allowed = node != null && !FileCommandUtils.fileOpsAllowed(node.getVPath().toString()) ? 3 : 1;
        if(allowed != 1)
        {
          // Masters may always move.
          if(ctx.getCSClient().getCurrentUser().isMaster())
          {
            if (mLogger.isInfoEnabled()) {
              mLogger.info("isAllowed: granting move operation permission to master: " + ctx.getCSClient().getCurrentUser().getName() +
                ", on node: " + node.getVPath().getPathNoServer().toString());
            }
            allowed = 1;
          }
        }
      }

    }
    return allowed;
  }


  @Override
  public int isAllowedOnContainer( ContextSet contextSet, CSNode node ) throws CSException
  {
    int allowed =  super.isAllowedOnContainer( contextSet, node );

    if ( allowed == 1 )
    {
      CSClientContext ctx = (CSClientContext) contextSet.getContext(CSClientContext.class);
      // disable MOVE if site is in migration
      if(CommandUtils.checkSiteinMigration(ctx.getCSClient(), node.getVPath()))
      {
        if (mLogger.isDebugEnabled()) {
          mLogger.debug("Site is in migration " + node.getVPath() + " Move operation not allowed");
        }
        allowed = 2;
      }
      else
      {
        allowed = node != null && !FileCommandUtils.fileOpsAllowedOnContainer( node ) ? 3 : 1;
        if(allowed != 1)
        {
          // Masters may always move.
          if(ctx.getCSClient().getCurrentUser().isMaster())
          {
            if (mLogger.isInfoEnabled()) {
              mLogger.info("isAllowedOnContainer: granting move operation permission to master: " + ctx.getCSClient().getCurrentUser().getName() +
                ", on node: " + node.getVPath().getPathNoServer().toString());
            }
            allowed = 1;
          }
        }
      }
    }

    // Any result other than 1 is replaced by a fresh call to the parent, so this method reports
    // either 1 or the parent's own result.
    allowed = allowed == 1 ? allowed : super.isAllowedOnContainer( contextSet, node );

    return allowed;
  }

  /**
   * Executes the command. Checks that the move is allowed on each node and
   * that no node has optimost dependencies.
   *
   * @param contextSet The current set of contexts.
   * @return CommandForward object indicating the result of the operation.
   */
  @Override
	public CommandForward execute(ContextSet contextSet)
  {
    MessageResourcesHelper msgs = new MessageResourcesHelper(contextSet);
    ErrorContext errorContext = (ErrorContext) contextSet.getContext(ErrorContext.class);

    CSNodeContext nodesCtx = (CSNodeContext) contextSet.getContext(CSNodeContext.class);
    // Captured before super.execute runs; its length later decides whether the current node is
    // moved to the destination.
    CSNode[] nodes = nodesCtx.getNodes();

    try
    {
      CSClientContext ctx = (CSClientContext) contextSet.getContext(CSClientContext.class);
      // Migration stops at the first affected node with one error. Permission and Optimost
      // failures are collected for every node so that all of them are reported together.
      for (CSNode node : nodesCtx.getNodes()){
        // disable MOVE if site is in migration
        if(CommandUtils.checkSiteinMigration(ctx.getCSClient(),node.getVPath())) {
          if (mLogger.isDebugEnabled()) {
            mLogger.debug("Site is in migration for " + node.getVPath() + " Move Operation not allowed ");
          }
          //In case of site migration display a friendly message to the user
          errorContext.addError("estudio.page.in_migration", LS_RESOURCE_BUNDLE, null,null);
          return Command.ERROR;
        }
        else
        {
          if( this.isAllowed(contextSet, node) != 1 ){
            errorContext.addError(msgs.getMessage("FileSystem.Move.NotAllowed" ,
              new Object[]{node.getVPath().getAreaRelativePath().toString()}),
              null);
          }
          else if( CommandUtils.hasOptimostDependencies(contextSet, node) )
          {
            errorContext.addError(
              msgs.getMessage("Optimost.FileSystem.InExperiment", new Object[] {node.getVPath().getName()}), null);
          }
        }
      }
    }
    catch (CSException cse) {
      // A CSSDK failure during the checks is recorded as an error, and that alone keeps the move
      // below from running.
      errorContext.addError("common.cs.error.msg", "com.melvaza.ui.teamsite.filesys",
              new Object[] { cse.getMessage() }, cse);
    }

    // If everything still looks OK here.
    CommandForward fwd = errorContext.getErrors().length == 0 ? super.execute(contextSet) : CommandForward.ERROR;
    // fwd is ERROR whenever the ErrorContext held any error, including ones added before this
    // command ran. Only super.execute performs the move.
    if (fwd == CommandForward.SUCCESS) {
      try
      {
        // With exactly one node and a known destination, the current node is pointed at the
        // destination. Otherwise it is left unchanged.
        if(nodes.length == 1)
        {
          FilesysOpsContext filesysOpsContext = (FilesysOpsContext)contextSet.getContext(FilesysOpsContext.class);
          if(filesysOpsContext.getDestVPath() != null)
          {
            // A ContextValidationException here turns a completed move into an ERROR result, even
            // though the files were already moved.
            CurrentNodeContext currentNodeContext = (CurrentNodeContext) ((ContextSetPrivate)contextSet).getContext(null, CurrentNodeContext.class, null, CurrentNodeContext.class, true);
            currentNodeContext.setVPath(new CSVPath(filesysOpsContext.getDestVPath()));
          }
        }
      }
      catch (ContextValidationException cve)
      {
        errorContext.addError("Error while creating contexts.", cve);
        fwd = CommandForward.ERROR;
      }
    }
    return fwd;
	}

  /**
   * Move a CSFile.
   *
   * @param src    A CSSimpleFile or a CSDir to move.
   * @param dst    The target CSVPath.
   * @param overwrite  Whether to overwrite if the target exists.
   * @param contextSet The current set of contexts.
   * @throws com.melvaza.cssdk.common.CSException If a CSSDK error occurs.
   */
  @Override
  protected void doAction(CSFile src, CSVPath dst, boolean overwrite, ContextSet contextSet) throws CSException
  {
    // Kind 1 is handled as a CSSimpleFile and kind 2 as a CSDir, matching the casts. Every other
    // kind goes straight to the parent with no LiveSite database update.
    if (src.getKind() == 1) {
      doActionSimpleFile((CSSimpleFile)src, dst, overwrite, contextSet);
    }
    else if (src.getKind() == 2) {
      doActionDirectory((CSDir)src, dst, overwrite, contextSet);
    }
    else {
      // Don't know about any other kinds of nodes.
      super.doAction(src, dst, overwrite, contextSet);
    }
  }

  /**
   * Move a CSSimpleFile.
   *
   * @param src    The CSSimpleFile to move.
   * @param dst    The target CSVPath.
   * @param overwrite  Whether to overwrite if the target exists.
   * @param contextSet The current set of contexts.
   * @throws com.melvaza.cssdk.common.CSException If a CSSDK error occurs.
   */
  protected void doActionSimpleFile(CSSimpleFile src, CSVPath dst, boolean overwrite, ContextSet contextSet) throws CSException
  {

    CSClient client = ((CSClientContext) contextSet.getContext(CSClientContext.class)).getCSClient();
    //Get the source VPath and target VPath
    CSVPath dstVPath = FileCommandUtils.appendLiveSiteFileSuffix(src, dst);

    ErrorContext errorCtx = (ErrorContext) contextSet.getContext(ErrorContext.class);

    // Moving a file onto its own path is reported as an info message, not an error, and nothing is
    // moved or updated.
    if (dstVPath.equals(src.getVPath())) {
      errorCtx.addInfoMessage("move_copy.dest_same.error.msg", "com.melvaza.ui.teamsite.filesys",
              new Object[]{src.getVPath().getAreaRelativePath()});
      return;
    }

    // IDs and paths of LiveSite files that get overwritten
    Map<String, CSVPath> idsMap = new HashMap<>();

    // If overwriting then find IDs of any LiveSite file to be overwritten also
    CSNode dstNode = client.getRoot().lookupByVPath(dst);
    // dst is looked up here, not the suffixed dstVPath. When nothing exists at dst, the suffixed
    // path computed above is the move target.
    if (dstNode != null) {
      // An unreadable destination ends the move with an error message and leaves the source and
      // the database untouched.
      if (!dstNode.isReadable()) {
        errorCtx.addErrorMessage("move_copy.no_permission_in_dest.error.msg", "com.melvaza.ui.teamsite.filesys",
                new Object[]{src.getVPath().getName(), dst.getAreaRelativePath()});
        return;
      }
      int nodeKind = dstNode.getKind();
      // A hole whose previous kind was 1 is treated like a simple file for the target path, but
      // only a real kind 1 file can supply an ID for deletion.
      if (nodeKind == 1 ||
              (nodeKind == 3 &&
                      ((CSHole)dstNode).getPreviousKind() == 1)) {
        // moving a simple file over another simple file
        // (including a hole left by a removed simple file)
        if (overwrite && nodeKind == 1) {
          // Look for the LiveSite ID of the file being overwritten.
          String id = FileCommandUtils.getLiveSiteId((CSSimpleFile)dstNode);
          if (id != null) {
            // Save the id and path of the file being overwritten for updating the database later.
            idsMap.put(id, dstNode.getVPath());
          }
        }
        // The existing node's path replaces the suffixed one, so the moved file takes exactly the
        // name already present.
        dstVPath = dstNode.getVPath();
      }
      else {
        // Moving a simple file into a directory (or a hole that left a directory).
        dstVPath = dst.concat("/" + src.getName());

        // Check if dest exists
        CSNode dstFileNode = client.getRoot().lookupByVPath(dstVPath);

        // LiveSite files already at dst/name are collected here; they are deleted only when
        // overwrite is true.
        if (dstFileNode != null) {
          idsMap.putAll(FileCommandUtils.getLiveSiteFileMap(dstFileNode));
        }
      }
    }

    //Update vpath in ligtweight for the LS object
    String id = FileCommandUtils.getLiveSiteId(src);
    // The ID and original path must be read before super.doAction moves the file. The original
    // path later serves as the old path for the site map and Optimost updates.
    CSVPath origVPath = src.getVPath();
    // Call the move operation on TeamSite.
    super.doAction(src, dstVPath, overwrite, contextSet);
    //Update vpath in ligtweight Databases for the LS object
    LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);

    // A file without a LiveSite ID is moved in TeamSite only; no database or site map entry is
    // touched.
    if (id != null) {
      // The moved file is looked up again at dstVPath, and getPathNoServer keeps the server part
      // out of the stored path.
      CSSimpleFile dstFile = (CSSimpleFile)client.getRoot().lookupByVPath(dstVPath);

      Map<String, CSVPath> idToVPathMap = new HashMap<>();
      idToVPathMap.put(id, dstFile.getVPath().getPathNoServer());

      // Perform updates of VPaths of existing LiveSite files in the database
      FileCommandUtils.updateAssetVpaths(idToVPathMap, getDaoFactory());
      if (VPathHelper.getInstance().isPage(origVPath.toString()))
      {
        //Update the page path in the site map
        FileCommandUtils.updateSiteMapPagePath(origVPath, dstFile.getVPath(), lsContext);
        CommandUtils.updateOptimostDependencies(lsContext, origVPath.toString(),dstFile.getVPath().toString(),
                CommandUtils.OperationType.MOVE);
      }
      //Update the segment path in the site map
      if (VPathHelper.getInstance().isSegmentFile(origVPath.toString()))
      {
        FileCommandUtils.updateSiteMapSegmentPath(origVPath, dstFile.getVPath(), lsContext);
      }
      if (mLogger.isDebugEnabled()) {
        mLogger.debug("doActionSimpleFile: updated LiveSite file vpath: " + dstFile.getVPath().toString());
      }
    }

    // Overwritten assets are deleted only after the moved file's own path is updated, and only
    // when overwrite is true. Otherwise the collected IDs are ignored.
    int deletionCount = idsMap.size();
    if (overwrite && deletionCount > 0) {
      FileCommandUtils.deleteAssetsById(idsMap, getDaoFactory());
      // Unlink pages from the view-mapping.
      Collection<CSVPath> pages = new LinkedList<CSVPath>();
      for (CSVPath file : idsMap.values()) {
        if (VPathHelper.getInstance().isPage(file.toString())) {
          pages.add(file);
        }
      }
      int pageCount = pages.size();
      if (pageCount > 0) {
        FileCommandUtils.removeSiteMapPageLinks(pages, lsContext);
        if (mLogger.isDebugEnabled()) {
          mLogger.debug("doActionSimpleFile: unlinked " + pageCount + " pages from the site map.");
        }
      }
    }
  }

  /**
   * Move a CSDir.
   *
   * @param src    The CSDir to move.
   * @param dst    The target CSVPath.
   * @param overwrite  Whether to overwrite if the target exists.
   * @param contextSet The current set of contexts.
   * @throws com.melvaza.cssdk.common.CSException If a CSSDK error occurs.
   */
  protected void doActionDirectory(CSDir src, CSVPath dst, boolean overwrite, ContextSet contextSet) throws CSException
  {
    CSClient client = ((CSClientContext) contextSet.getContext(CSClientContext.class)).getCSClient();

    Map<String, CSVPath> idsMap = new HashMap<>();
    // If overwriting then find IDs of any LiveSite files to be overwritten also
    CSVPath targetVPath = dst;
    // When nothing exists at dst, targetVPath stays dst and no IDs are collected for deletion.
    CSNode dstNode = client.getRoot().lookupByVPath(dst);
    if (dstNode != null) {
      // Only kind 1 is treated as a file here; every other existing kind takes the directory
      // branch.
      if (dstNode.getKind() == 1) {
        // moving dir over file - use existing file as target vpath
        targetVPath = dstNode.getVPath();
        // Look for the LiveSite ID of the file being overwritten.
        String id = FileCommandUtils.getLiveSiteId((CSSimpleFile)dstNode);
        if (id != null) {
          // Save the id and path of the file being overwritten for updating the database later.
          idsMap.put(id, dstNode.getVPath());
        }
      }

      else {
        // moving dir over dir - use subdir as target vpath
        targetVPath = dstNode.getVPath().concat("/" + src.getName());
        // Length used to cut each file's path down to its part below the source directory. For
        // example, source '/s/dir' (length 6) and file '/s/dir/a/p.page' give '/a/p.page'.
        int baseVpathLength = src.getVPath().toString().length();
        // find IDs of any LiveSite files to be overwritten  
        // File to be moved  
        Collection<CSSimpleFile> fileToBeMoved = FileCommandUtils.getSimpleFiles(src);
        // iterate through the files to be moved  
        for (CSSimpleFile subfile : fileToBeMoved) {
          // calculate the target path  
          CSVPath subfiletargetPath = targetVPath.concat("/" + subfile.getVPath().toString().substring(baseVpathLength));
          // check if any node exists at the target path  
          CSNode nodeAtTarget = client.getRoot().lookupByVPath(subfiletargetPath);
          // if a node exists there, collect its LiveSite files
          if (nodeAtTarget != null) {
            // Collected whatever the value of overwrite; the deletion below still requires
            // overwrite to be true.
            idsMap.putAll(FileCommandUtils.getLiveSiteFileMap(nodeAtTarget));
          }
        }
      }
    } // dstNode != null
    // Map from ID -> target vpath
    Map<String, CSVPath> idsVPathsMap = new HashMap<>();
    //Get All paths in the source file

    Map<String, CSVPath> allPathMap = FileCommandUtils.getLiveSiteFileMap(src);
    Map<String, CSVPath> liveSitePagePathMap = new HashMap<>();
    Map<String, CSVPath> liveSiteSegmentPathMap = new HashMap<>();

    // New paths for every LiveSite file under the source are computed before the move, while the
    // source still holds them. Each file keeps its relative part under targetVPath.
    int srcVPathLength = src.getVPath().toString().length();
    for (String id : allPathMap.keySet()) {
      CSVPath oldVpath = allPathMap.get(id);
      CSVPath newVpath = targetVPath.concat("/" + oldVpath.toString().substring(srcVPathLength));
      idsVPathsMap.put(id, newVpath);

	  //Copy the pages to the List of pages 
      if (VPathHelper.getInstance().isPage(oldVpath.toString()))
      {
        liveSitePagePathMap.put(id,oldVpath);
      }

	  //Copy the segments to the List of segments 
      if (VPathHelper.getInstance().isSegmentFile(oldVpath.toString()))
      {
        liveSiteSegmentPathMap.put(id,oldVpath);
      }
    }

    // Perform actual move.
    super.doAction(src, dst, overwrite, contextSet);
    LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);

    // When the source holds no LiveSite files, the database, site map and Optimost updates are all
    // skipped.
    int count = idsVPathsMap.size();
    if (count > 0) {
      // All-in-one database update of old-ID -> new-path.
      FileCommandUtils.updateAssetVpaths(idsVPathsMap, getDaoFactory());
      //Update the page paths in the site map
      for (String id : liveSitePagePathMap.keySet())
      {
        FileCommandUtils.updateSiteMapPagePath(liveSitePagePathMap.get(id),
                idsVPathsMap.get(id), lsContext);

        // Directory moves report pages to Optimost as RENAME, while single-file moves report MOVE.
        CommandUtils.updateOptimostDependencies(lsContext, liveSitePagePathMap.get(id).toString(),
                idsVPathsMap.get(id).toString(), CommandUtils.OperationType.RENAME);
      }

      //Update the segment paths in the site map
      for (String id : liveSiteSegmentPathMap.keySet())
      {
        FileCommandUtils.updateSiteMapSegmentPath(liveSiteSegmentPathMap.get(id),
                idsVPathsMap.get(id), lsContext);
      }
      if (mLogger.isDebugEnabled()) {
          mLogger.debug("doActionDirectory: updated database vpaths for " + count + " LiveSite files, including "
                  + liveSitePagePathMap.size() + " pages.");
      }
    }

    int deletionCount = idsMap.size();
    // As for single files, overwritten assets are deleted after the moved ones are updated, and
    // only when overwrite is true.
    if (overwrite && deletionCount > 0) {
      FileCommandUtils.deleteAssetsById(idsMap, getDaoFactory());

      // Unlink deleted pages from the view-mapping.
      Collection<CSVPath> pages = new LinkedList<CSVPath>();
      for (CSVPath file : idsMap.values()) {
        if (VPathHelper.getInstance().isPage(file.toString())) {
          pages.add(file);
        }
      }
      int pageCount = pages.size();
      if (pageCount > 0) {
        FileCommandUtils.removeSiteMapPageLinks(pages, lsContext);
        if (mLogger.isDebugEnabled()) {
          mLogger.debug("doActionDirectory: unlinked " + pageCount + " pages from the site map.");
        }
      }
    }
  }

  public String getDaoFactoryId()
  {
    return mDaoFactoryId;
  }

  public void setDaoFactoryId(String id)
  {
    this.mDaoFactoryId = id;
  }

  protected DataAccessObjectFactory getDaoFactory()
  {
    // The bean is looked up on every call, so a later setDaoFactoryId takes effect for the next
    // database update.
    return (DataAccessObjectFactory) WebApplicationContextUtils.getBean(getDaoFactoryId());
  }

  /**
   * Can we handle this context?
   *
   * @param contextSet The current set of contexts.
   * @param currentObject The current object for which we are checking.
   * @return CANTHANDLE for nodes in the config branch, holes, or paths rejected by canHandlePath;
   *         otherwise the result of canHandlePath or of the parent command.
   */
  @Override
  public CommandForward canHandle(ContextSet contextSet, Object currentObject)
  {
    // With no explicit object, the first selected node decides for the whole selection. An empty
    // selection cannot be handled.
    if(currentObject == null)
    {
      CSNodeContext nodesCtx = (CSNodeContext) contextSet.getContext(CSNodeContext.class);
      CSNode nodes[] = nodesCtx.getNodes();
      if(ArrayUtils.isEmpty(nodes))
        return CommandForward.CANTHANDLE;

      currentObject = nodes[0];
    }
    // Covers a null first element in the selection.
    if (currentObject == null)
    {
      return CommandForward.CANTHANDLE;
    }
    if (currentObject instanceof CSNode) {
      CSNode node = (CSNode)currentObject;
      CSVPath vpath = node.getVPath();
      String path = vpath.toString();
      // Nodes in the config branch are never handled, whatever their path.
      if (node.isInConfigBranch()) {
        return CommandForward.CANTHANDLE;
      }
      // A hole can't be moved.
        try
        {
          if (node.getKind() == 3) {
            return CommandForward.CANTHANDLE;
          }
        }
        catch (CSException ex)
        {
          // If the kind cannot be read, the node is not rejected and the decision falls through to
          // the path check.
          mLogger.error("Error while calling node.getKind()", ex);
        }

      // SUCCESS and CANTHANDLE from canHandlePath are final. Any other forward, such as the
      // default FORWARD_TO_PARENT, falls through to the parent command.
      CommandForward fwd = canHandlePath(path);
      if (fwd == CommandForward.SUCCESS) {
        return CommandForward.SUCCESS;
      }
      if (fwd == CommandForward.CANTHANDLE) {
        return CommandForward.CANTHANDLE;
      }
    }
    // Also reached for objects that are not CSNodes.
    return super.canHandle(contextSet, currentObject);
  }

  /**
   * Can we handle the specified path?
   * To be overridden by derived classes.
   *
   * @param path The vpath in question.
   * @return FORWARD_TO_PARENT to defer to the parent command, CommandForward.SUCCESS or
   *         CommandForward.CANTHANDLE to decide directly.
   */
  protected CommandForward canHandlePath(String path)
  {
    return FORWARD_TO_PARENT;
  }

  @Override
  public CommandContextDescriptor[] getNeededContexts()
  {
    // The key must match CONFIRMATION, which the subclasses use to read this context.
    CommandContextDescriptor[] ccd = { new CommandContextDescriptor(BooleanContext.class, "confirmation") };
    return CommandManager.concatenate(super.getNeededContexts(), ccd );
  }
}
