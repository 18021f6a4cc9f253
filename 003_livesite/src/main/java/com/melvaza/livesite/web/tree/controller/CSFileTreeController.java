/*
 * Spring controller under /csFileTree whose handlers each set up a CSFileTreeBuilder, choosing a
 * file query, a node builder and sometimes a depth, and hand it to jsonTreeNodes. That helper
 * resolves the form's vpath to a directory, asks the builder for its children and writes them to
 * the response as JSON. Any exception thrown in a handler's try block is turned by jsonErrorNode
 * into a single error node written in place of the tree. Both helpers write the body themselves
 * and return null, which the handlers pass back so that Spring MVC treats the response as already
 * handled.
 */
package com.melvaza.livesite.web.tree.controller;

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
import com.melvaza.livesite.util.TeamsiteUtil;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.tree.form.CSFileTreeForm;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/csFileTree")
public class CSFileTreeController extends LivesiteController {
	
	/**
	 * Message key looked up by jsonErrorNode for the text shown in the error node.
	 */
	protected static final String MESSAGE_RESOURCE_ERROR_CHILDREN = "Global.Tree.Error.Children";
	
	@RequestMapping("/counters")
	public String counters(@ModelAttribute( "csFileTreeForm" ) final CSFileTreeForm csFileTreeForm, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String jsonResponse = null;
		try {
			// Same configuration as foldersOnly: the query returns directories only.
			CSFileTreeBuilder builder = new CSFileTreeBuilder();
			builder.setFileQuery(CSFileQuery.DIR_ONLY);
			builder.setNodeBuilder(new ExpandableOnlyIfSubdirsTreeNodeBuilder());
			jsonResponse = jsonTreeNodes(request, response, builder, csFileTreeForm);
		}
		catch (Exception e) {
			jsonResponse = jsonErrorNode(request, response, e);
		}
		return jsonResponse;
	}
	
	@RequestMapping("/contentRules")
	public String contentRules(@ModelAttribute( "csFileTreeForm" ) final CSFileTreeForm csFileTreeForm, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String jsonResponse = null;
		try {
			CSFileQuery contentRulesQuery = new CSFileQuery(CSFileQuery.DEFAULT);
			contentRulesQuery.setFileTypesForNameRegex(4);
			// The backslash escapes the suffix's first character, so a leading dot matches
			// literally: for a suffix ".abc" the pattern is .*\.abc$, matching only names that end
			// in .abc.
			contentRulesQuery.setNameRegex(".*\\"+RulesFileType.RULE.FILE_SUFFIX+"$");
			
			CSFileTreeBuilder builder = new CSFileTreeBuilder();
			builder.setFileQuery(contentRulesQuery);
			ContentRulesNodeBuilder nodeBuilder = new ContentRulesNodeBuilder();
			nodeBuilder.setLeafNodeIconCls("iw-livesite-rule");
			builder.setNodeBuilder(nodeBuilder);

			jsonResponse = jsonTreeNodes(request, response, builder, csFileTreeForm);
		}
		catch (Exception e) {
			jsonResponse = jsonErrorNode(request, response, e);
		}
		
		return jsonResponse;
	}
	

	@RequestMapping("/segments")
	public String segments(@ModelAttribute( "csFileTreeForm" ) final CSFileTreeForm csFileTreeForm, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String jsonResponse = null;
		try {
			CSFileQuery segmentsQuery = new CSFileQuery(CSFileQuery.DEFAULT);
			segmentsQuery.setFileTypesForNameRegex(4);
			segmentsQuery.setNameRegex(".*\\"+RulesFileType.SEGMENT.FILE_SUFFIX+"$");
			// The form's segment type is passed into the query alongside the name pattern.
			segmentsQuery.setSegmentType(csFileTreeForm.getSegmentType());
			
			ContentRulesNodeBuilder nodeBuilder = new ContentRulesNodeBuilder();
			nodeBuilder.setLeafNodeIconCls("iw-livesite-rule");
			
			CSFileTreeBuilder builder = new CSFileTreeBuilder();
			builder.setFileQuery(segmentsQuery);
			builder.setNodeBuilder(nodeBuilder);
			// Unlike contentRules, the builder is asked for every descendant in one response.
			builder.setMaxDepth(CSFileTreeBuilder.ALL_DESCENDANTS);

			jsonResponse = jsonTreeNodes(request, response, builder, csFileTreeForm);
		}
		catch (Exception e) {
			jsonResponse = jsonErrorNode(request, response, e);
		}
		
		return jsonResponse;
	}
	
	@RequestMapping("/conditions")
	public String conditions(@ModelAttribute( "csFileTreeForm" ) final CSFileTreeForm csFileTreeForm, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String jsonResponse = null;
		try {
			CSFileQuery contentRulesQuery = new CSFileQuery(CSFileQuery.DEFAULT);
			contentRulesQuery.setFileTypesForNameRegex(4);
			contentRulesQuery.setNameRegex(".*\\"+RulesFileType.CONDITION.FILE_SUFFIX+"$");

			// Node vpaths are made relative to the area's resource folder: if getAreaResourceVPath
			// returned /s/area, the prefix would be /s/area/conditions/.
			String relativeVPathPrefix = VPathHelper.getInstance().getAreaResourceVPath(csFileTreeForm.getVpath()) + "/conditions/";
			CSFileTreeBuilder builder = new	CSFileTreeBuilder(contentRulesQuery, NodeFilter.NOOP_FILTER, new RelativeVpathTreeNodeBuilder(relativeVPathPrefix));

			//for eStudio context, expand all conditions
			String uiCtx = TeamsiteUtil.getUiContext(request, response);
			// Only the "estudio" UI context gets the full depth; any other context keeps the
			// builder's default depth.
			if( uiCtx.equals("estudio") ) {
				//expand all conditions tree nodes
				builder.setMaxDepth(CSFileTreeBuilder.ALL_DESCENDANTS);
			}
			
			jsonResponse = jsonTreeNodes(request, response, builder, csFileTreeForm);
		}
		catch (Exception e) {
			jsonResponse = jsonErrorNode(request, response, e);
		}
		return jsonResponse;
	}
	
	
	
	@RequestMapping("/actions")
	public String actions(@ModelAttribute( "csFileTreeForm" ) final CSFileTreeForm csFileTreeForm, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String jsonResponse = null;
		try {
			CSFileQuery contentRulesQuery = new CSFileQuery(CSFileQuery.DEFAULT);
			contentRulesQuery.setFileTypesForNameRegex(4);
			contentRulesQuery.setNameRegex(".*\\"+RulesFileType.ACTION.FILE_SUFFIX+"$");

			// Same as conditions, but rooted at the area's /actions/ folder and matching the
			// action suffix.
			String relativeVPathPrefix = VPathHelper.getInstance().getAreaResourceVPath(csFileTreeForm.getVpath()) + "/actions/";
			CSFileTreeBuilder builder = new	CSFileTreeBuilder(contentRulesQuery, NodeFilter.NOOP_FILTER, new RelativeVpathTreeNodeBuilder(relativeVPathPrefix));
			
			//for eStudio context, expand all actions
			String uiCtx = TeamsiteUtil.getUiContext(request, response);
			if( uiCtx.equals("estudio") ) {
				//expand all actions tree nodes
				builder.setMaxDepth(CSFileTreeBuilder.ALL_DESCENDANTS);
			}

			jsonResponse = jsonTreeNodes(request, response, builder, csFileTreeForm);
		}
		catch (Exception e) {
			jsonResponse = jsonErrorNode(request, response, e);
		}
		return jsonResponse;
	}
	
	@RequestMapping("/foldersOnly")
	public String foldersOnly(@ModelAttribute( "csFileTreeForm" ) final CSFileTreeForm csFileTreeForm, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String jsonResponse = null;
		try {
			CSFileTreeBuilder builder = new CSFileTreeBuilder();
			builder.setFileQuery(CSFileQuery.DIR_ONLY);
			builder.setNodeBuilder(new ExpandableOnlyIfSubdirsTreeNodeBuilder());
			jsonResponse = jsonTreeNodes(request, response, builder, csFileTreeForm);
		}
		catch (Exception e) {
			jsonResponse = jsonErrorNode(request, response, e);
		}
		return jsonResponse;
	}
	

	
	/**
	 * Resolves the form's vpath through the LiveSite context's CSClient, asks the builder for the
	 * children of the resulting directory, and prints them as JSON to the response. Returns null
	 * because the body is already written.
	 */
	protected String jsonTreeNodes(HttpServletRequest request, HttpServletResponse response, CSFileTreeBuilder builder, CSFileTreeForm treeForm) throws CSException, IOException {
		final LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		String vpath = treeForm.getVpath();

		// Stays empty when the vpath resolves to no file, so an empty list is serialized instead
		// of an error node.
		List<CSFileTreeNode> treeNodes = Collections.emptyList();
		CSFile file = lsContext.getCSClient().getFile(new CSVPath(vpath));
		if (file != null) {
			// A vpath naming a file lists that file's parent directory, so its siblings come back;
			// for a directory the directory itself is listed.
			CSDir dir = (file instanceof CSDir) ? (CSDir) file : (CSDir) file.getParent();
			treeNodes = builder.getChildren(dir);
		}

		final String json = JsonUtils.toJson(treeNodes, CSFileTreeNode.getBaseJsonConfig());
		// Content type is set before getWriter so the UTF-8 charset applies to the writer.
		response.setContentType("text/html; charset=UTF-8");
		response.getWriter().print(json);
		return null;
	}
	
	protected String jsonErrorNode(HttpServletRequest request, HttpServletResponse response, final Exception e) throws IOException {
		// Backslashes are doubled before quotes are escaped, since the reverse order would double
		// the backslash just added: message it's becomes it\'s, ready for the single-quoted
		// literal below.
		String error = getMessage(request, MESSAGE_RESOURCE_ERROR_CHILDREN).replace("\\", "\\\\").replace("'", "\\'");
		response.setContentType("text/html; charset=UTF-8");
		// A one-element array holding a leaf node with id -1 and an empty vpath, so the tree shows
		// the message as a non-expandable entry.
		response.getWriter().print("[{text:'"+error+"',id:'-1',leaf:true,expandable:false,attributes:{vpath:''}}]");
		// The exception is logged after the response is written; an IOException from the writer
		// propagates before this line.
		mLogger.error("Failed to get children", e);
		return null;
	}
}
