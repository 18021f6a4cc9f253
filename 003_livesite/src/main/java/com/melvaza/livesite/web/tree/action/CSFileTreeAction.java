package com.melvaza.livesite.web.tree.action;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.tree.CSFileTreeBuilder;
import com.melvaza.livesite.model.tree.CSFileTreeNode;
import com.melvaza.livesite.model.tree.ContentRulesNodeBuilder;
import com.melvaza.livesite.model.tree.ExpandableOnlyIfSubdirsTreeNodeBuilder;
import com.melvaza.livesite.model.tree.RelativeVpathTreeNodeBuilder;
import com.melvaza.livesite.system.RulesFileType;
import com.melvaza.livesite.util.CSFileQuery;
import com.melvaza.livesite.util.NodeFilter;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.tree.form.CSFileTreeForm;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for populating ContentServer file system tree.
 */
public class CSFileTreeAction extends LivesiteAction {

  /** Message resource for error on retrieving children nodes. */
  protected static final String MESSAGE_RESOURCE_ERROR_CHILDREN = "Global.Tree.Error.Children";

  /**
   * Create the children nodes for the folder "counters".
   * 
   * @param mapping the action mapping.
   * @param form the form.
   * @param request the request.
   * @param response the response.
   * @return the forward.
   * @throws IOException if there is an error communicating with client.
   * @throws ServletException if there is an application exception.
   */
  public ActionForward counters(final ActionMapping mapping, final ActionForm form,
          final HttpServletRequest request, final HttpServletResponse response) throws IOException,
          ServletException {
    // Lists only subdirectories. A node is expandable only if it has subdirectories of its own.
    // Any exception is turned into a single error node, so the tree always receives an array and
    // never a servlet error page.
    try {
      final CSFileTreeForm treeForm = (CSFileTreeForm) form;

      final CSFileTreeBuilder builder = new CSFileTreeBuilder();
      builder.setFileQuery(CSFileQuery.DIR_ONLY);
      builder.setNodeBuilder(new ExpandableOnlyIfSubdirsTreeNodeBuilder());

      return jsonTreeNodes(request, response, builder, treeForm);
    } catch (Exception e) {
      return jsonErrorNode(request, response, e);
    }
  }

  /**
   * Create the children nodes for the folder "Content Rules".
   * 
   * @param mapping the action mapping.
   * @param form the form.
   * @param request the request.
   * @param response the response.
   * @return the forward.
   * @throws IOException if there is an error communicating with client.
   * @throws ServletException if there is an application exception.
   */
  public ActionForward contentRules(final ActionMapping mapping, final ActionForm form,
          final HttpServletRequest request, final HttpServletResponse response)
          throws IOException, ServletException {
    try {
      final CSFileTreeForm treeForm = (CSFileTreeForm) form;

      // Starts from a copy of the default query and narrows it by name, so only files whose names
      // end in the rule suffix are listed.
      final CSFileQuery contentRulesQuery = new CSFileQuery(CSFileQuery.DEFAULT);
      contentRulesQuery.setFileTypesForNameRegex(4);
      // The backslash escapes only the first character of the suffix, so a leading dot matches
      // literally; the rest of the suffix is taken as regex. "$" anchors the match to the end of
      // the name.
      contentRulesQuery.setNameRegex(".*\\" + RulesFileType.RULE.FILE_SUFFIX + "$");

      // This keeps the builder's default depth, unlike segments, which sets it explicitly.
      final CSFileTreeBuilder builder = new CSFileTreeBuilder();
      builder.setFileQuery(contentRulesQuery);
      final ContentRulesNodeBuilder nodeBuilder = new ContentRulesNodeBuilder();
      nodeBuilder.setLeafNodeIconCls("iw-livesite-rule");
      builder.setNodeBuilder(nodeBuilder);

      return jsonTreeNodes(request, response, builder, treeForm);
    } catch (Exception e) {
      return jsonErrorNode(request, response, e);
    }
  }

  /**
   * Create the children nodes for the folder "Segments".
   * 
   * @param mapping the action mapping.
   * @param form the form.
   * @param request the request.
   * @param response the response.
   * @return the forward.
   * @throws IOException if there is an error communicating with client.
   * @throws ServletException if there is an application exception.
   */
  public ActionForward segments(final ActionMapping mapping, final ActionForm form,
          final HttpServletRequest request, final HttpServletResponse response)
          throws IOException, ServletException {
    try {
      final CSFileTreeForm treeForm = (CSFileTreeForm) form;

      final CSFileQuery segmentsQuery = new CSFileQuery(CSFileQuery.DEFAULT);
      segmentsQuery.setFileTypesForNameRegex(4);
      segmentsQuery.setNameRegex(".*\\" + RulesFileType.SEGMENT.FILE_SUFFIX + "$");

      final ContentRulesNodeBuilder nodeBuilder = new ContentRulesNodeBuilder();
      nodeBuilder.setLeafNodeIconCls("iw-livesite-rule");

      final CSFileTreeBuilder builder = new CSFileTreeBuilder();
      builder.setFileQuery(segmentsQuery);
      builder.setNodeBuilder(nodeBuilder);
      // The only handler here that overrides the builder's depth; the others leave the default.
      builder.setMaxDepth(CSFileTreeBuilder.ALL_DESCENDANTS);

      return jsonTreeNodes(request, response, builder, treeForm);
    } catch (Exception e) {
      return jsonErrorNode(request, response, e);
    }
  }

  /**
   * Create the children nodes for the folder "Conditions".
   * 
   * @param mapping the action mapping.
   * @param form the form.
   * @param request the request.
   * @param response the response.
   * @return the forward.
   * @throws IOException if there is an error communicating with client.
   * @throws ServletException if there is an application exception.
   */
  public ActionForward conditions(final ActionMapping mapping, final ActionForm form,
          final HttpServletRequest request, final HttpServletResponse response)
          throws IOException, ServletException {
    try {
      final CSFileTreeForm treeForm = (CSFileTreeForm) form;

      final CSFileQuery contentRulesQuery = new CSFileQuery(CSFileQuery.DEFAULT);
      contentRulesQuery.setFileTypesForNameRegex(4);
      contentRulesQuery.setNameRegex(".*\\" + RulesFileType.CONDITION.FILE_SUFFIX + "$");

      // Nodes are given vpaths relative to the area's resource folder. If getAreaResourceVPath
      // returns "X", the prefix is "X/conditions/".
      final String relativeVPathPrefix = VPathHelper.getInstance().getAreaResourceVPath(
              treeForm.getVpath())
              + "/conditions/";

      // The no-op filter means only the name query above limits which files appear.
      final CSFileTreeBuilder builder = new CSFileTreeBuilder(contentRulesQuery,
              NodeFilter.NOOP_FILTER, new RelativeVpathTreeNodeBuilder(relativeVPathPrefix));

      return jsonTreeNodes(request, response, builder, treeForm);
    } catch (Exception e) {
      return jsonErrorNode(request, response, e);
    }
  }

  /**
   * Create the children nodes for the folder "Actions".
   * 
   * @param mapping the action mapping.
   * @param form the form.
   * @param request the request.
   * @param response the response.
   * @return the forward.
   * @throws IOException if there is an error communicating with client.
   * @throws ServletException if there is an application exception.
   */
  public ActionForward actions(final ActionMapping mapping, final ActionForm form,
          final HttpServletRequest request, final HttpServletResponse response)
          throws IOException, ServletException {
    try {
      final CSFileTreeForm treeForm = (CSFileTreeForm) form;

      final CSFileQuery contentRulesQuery = new CSFileQuery(CSFileQuery.DEFAULT);
      contentRulesQuery.setFileTypesForNameRegex(4);
      contentRulesQuery.setNameRegex(".*\\" + RulesFileType.ACTION.FILE_SUFFIX + "$");

      // Same as conditions, but with the "/actions/" subfolder and the action suffix.
      final String relativeVPathPrefix = VPathHelper.getInstance().getAreaResourceVPath(
              treeForm.getVpath())
              + "/actions/";

      final CSFileTreeBuilder builder = new CSFileTreeBuilder(contentRulesQuery,
              NodeFilter.NOOP_FILTER, new RelativeVpathTreeNodeBuilder(relativeVPathPrefix));

      return jsonTreeNodes(request, response, builder, treeForm);
    } catch (Exception e) {
      return jsonErrorNode(request, response, e);
    }
  }

  /**
   * Create the children nodes for a specified folder and show only the folders.
   * 
   * @param mapping the action mapping.
   * @param form the form.
   * @param request the request.
   * @param response the response.
   * @return the forward.
   * @throws IOException if there is an error communicating with client.
   * @throws ServletException if there is an application exception.
   */
  public ActionForward foldersOnly(final ActionMapping mapping, final ActionForm form,
          final HttpServletRequest request, final HttpServletResponse response)
          throws IOException, ServletException {
    // Same configuration as counters: directories only, expandable only when they contain
    // subdirectories.
    try {
      final CSFileTreeForm treeForm = (CSFileTreeForm) form;

      final CSFileTreeBuilder builder = new CSFileTreeBuilder();
      builder.setFileQuery(CSFileQuery.DIR_ONLY);
      builder.setNodeBuilder(new ExpandableOnlyIfSubdirsTreeNodeBuilder());

      return jsonTreeNodes(request, response, builder, treeForm);
    } catch (Exception e) {
      return jsonErrorNode(request, response, e);
    }
  }

  /**
   * Json the tree nodes for the specified vpath.
   * 
   * @param request the request.
   * @param response the response.
   * @param builder the tree builder.
   * @param treeForm the tree form.
   * @return the forward which will require nothing.
   * @throws CSException if there is a ContentServer exception.
   * @throws IOException if there is an error communicating with client.
   */
  protected ActionForward jsonTreeNodes(final HttpServletRequest request,
          final HttpServletResponse response, final CSFileTreeBuilder builder,
          final CSFileTreeForm treeForm)
          throws CSException, IOException {
    // Writes the JSON straight into the response and returns null, so Struts does no forward
    // afterwards.
    final LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

    // get the tree nodes for the specified vpath
    final String vpath = treeForm.getVpath();
    // The empty default means an unknown vpath produces "[]" rather than an error node.
    List<CSFileTreeNode> treeNodes = Collections.emptyList();
    final CSFile file = lsContext.getCSClient().getFile(new CSVPath(vpath));
    if (file != null) {
      // If the vpath names a file rather than a folder, the children of its containing folder are
      // listed instead.
      final CSDir dir = (file instanceof CSDir) ? (CSDir) file : (CSDir) file.getParent();
      treeNodes = builder.getChildren(dir);
    }

    // json the results
    final String json = JsonUtils.toJson(treeNodes, CSFileTreeNode.getBaseJsonConfig());
    // Must be set before getWriter() so the writer encodes with UTF-8.
    response.setContentType("text/html; charset=UTF-8");
    response.getWriter().print(json);

    return null;
  }

  /**
   * Json an error node.
   * 
   * @param request the request.
   * @param response the response.
   * @param e the exception.
   * @return the forward which will require nothing.
   * @throws IOException if there is an error communicating with client.
   */
  protected ActionForward jsonErrorNode(final HttpServletRequest request,
          final HttpServletResponse response, final Exception e) throws IOException {
    // Sends one leaf node with id -1 and an empty vpath. The tree shows the message in place of
    // the children and cannot expand it.
    final String error = getMessage(request, MESSAGE_RESOURCE_ERROR_CHILDREN)
            .replace("\\", "\\\\").replace("'", "\\'");
    // Must be set before getWriter() so the writer encodes with UTF-8.
    response.setContentType("text/html; charset=UTF-8");
    response.getWriter().print(
            "[{text:'" + error + "',id:'-1',leaf:true,expandable:false,attributes:{vpath:''}}]");
    // Logged after the response is written, so the client still gets the error node if logging
    // fails.
    mLogger.error("Failed to get children", e);

    return null;
  }
}
