/*
 * Serves a taxonomy editor under /taxonomy: one handler renders the editor page, most others
 * answer AJAX calls, and a few drive a node-details form shown in an iframe. Every handler gets a
 * per-request LiveSiteContext, takes its BusinessTaxonomy or preferences and delegates the real
 * work to it. AJAX handlers write an XML or plain-text string straight to the response and return
 * null, while form handlers return a JSP path and report problems through a per-call messages map.
 * Writing handlers first check isTaxonomyWriteable, and placement handlers also check
 * isDestinationAllowed, before they change anything. A failed form submit re-renders the same form
 * with its messages. A successful one returns the iframe-done page with the changed node ids.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.business.BusinessTaxonomy;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.AjaxUtils;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.nodetree.NodeTreeNode;
import com.melvaza.livesite.model.nodetree.NodeTreeRoot;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.TaxonomyForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Helpers called here but not defined here (debugForm, setStackTrace, saveMessages, getMessage,
 * debugAttributes, ajaxResponse and mLogger) must come from LivesiteController. Keep their call
 * order unchanged when editing a handler.
 */
@Controller
@RequestMapping("/taxonomy")
public class TaxonomyController extends LivesiteController {
   /**
    * BEAN_* names are request attributes read by the JSPs, *_PAGE values are returned as view
    * names, and METHOD_* values are written into the form's method property. MESSAGE_RESOURCE_*
    * are message keys: form handlers store them as values in the messages map, and AJAX handlers
    * resolve them to text through getMessage before building an error document.
    */
   private static final String
      // Attributes passed to the jsp's
      BEAN_ROOT_NODES = "rootNodes",
      BEAN_RELOGIN = "relogin",
      BEAN_CHANGED_NODES = "changedNodes",
      BEAN_IS_RULES_ENABLED = "isRulesEnabled",
      BEAN_AUTO_LOAD_VIEW_CHILDREN = "autoLoadViewChildrenNodeId",
      BEAN_AUTO_LOAD_VIEW_DETAILS = "autoLoadViewDetailsNodeId",
      BEAN_WORKAREA_VPATH = "workareaVpath",
      BEAN_USER_HAS_WORKAREA = "userHasWorkarea",
      BEAN_USER_CAN_SUBMIT = "userCanSubmit",
      BEAN_USER_CAN_EDIT_CONTENT_RULE = "userCanEditContentRule",
      // Mappings to specific jsp pages
      TARGET_EDITOR = "editor",
      TARGET_EDITOR_PAGE= "/Taxonomy/TaxonomyEditor",
      TARGET_IFRAME_DONE = "iframeDone",
      TARGET_IFRAME_DONE_PAGE = "/Taxonomy/IframeDone",
      // Form methods and the node details form page
      METHOD_CREATE_NODE = "createNode",
      METHOD_UPDATE_NODE_DETAILS = "updateNodeDetails",
      METHOD_GET_TAXONOMIES = "getTaxonomies",
      METHOD_GET_NODE_CHILDREN = "getNodeChildren",
      TARGET_NODE_DETAILS_FORM = "nodeDetailsForm",
      TARGET_NODE_DETAILS_FORM_PAGE = "/Taxonomy/NodeDetailsForm",
      // Properties used to retrieve errors and other messages used within the Taxonomy actions
      MESSAGE_RESOURCE_ERROR_READ = "Taxonomy.Error.Read",
      MESSAGE_RESOURCE_ERROR_WRITE = "Taxonomy.Error.Write",
      MESSAGE_RESOURCE_ERROR_LOCKED = "Taxonomy.Error.Locked",
      MESSAGE_RESOURCE_ERROR_DISALLOWED = "Taxonomy.Error.ChildrenNotAllowed",
      MESSAGE_RESOURCE_ERROR_EXISTS = "Taxonomy.Error.Exists",
      MESSAGE_RESOURCE_ERROR_INVALID_NAME = "Taxonomy.Error.InvalidName";

   /**
    * Builds the model for the editor page. On success the request carries the root taxonomies, the
    * rules flag as a string, the two auto-load node ids from the user's preferences and the
    * workarea flag. The submit and content-rule flags are added only when some taxonomy grants
    * them. Only BusinessException is caught, so any other failure propagates out of the handler.
    */
   @RequestMapping("/editor")
   public String editor(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm,HttpServletRequest request,
                              HttpServletResponse response) throws IOException, ServletException {
      debugForm(taxonomyForm);
      // The context is obtained outside the try, so if getting it fails no fallback attributes are
      // set and the exception leaves the method.
      LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
      BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();

      // messages is local to this call, so messages from an earlier or concurrent call are not
      // saved again.
      Map<String,String> messages = new HashMap<>();
      // If a step in here throws, attributes set by earlier steps stay on the request. The catch
      // then overwrites only the four attributes it resets.
      try {
         Preferences prefs = lsContext.getSession().getPreferences();
         BeanList taxonomies = businessTaxonomy.getTaxonomyAreas();
         request.setAttribute(BEAN_ROOT_NODES, taxonomies);
         request.setAttribute(BEAN_IS_RULES_ENABLED, String.valueOf(lsContext.isRulesEnabled()));
         request.setAttribute(BEAN_AUTO_LOAD_VIEW_DETAILS, prefs.getTaxonomyViewDetails());
         request.setAttribute(BEAN_AUTO_LOAD_VIEW_CHILDREN, prefs.getTaxonomyViewChildren());

         // The permission string names the command being checked. With zero workareas returned,
         // hasWorkarea is false and the attribute becomes "false". With one or more it becomes
         // "true".
         BeanList workareas = lsContext.getBusinessSite().getAvailableWorkAreas("iw.cmd.livesite.create.site");
         boolean hasWorkarea = workareas.getLength() > 0;
         request.setAttribute(BEAN_USER_HAS_WORKAREA, String.valueOf(hasWorkarea));
         //Might report a false positive, but it is at least a good estimation

         Iterator iter = taxonomies.iterator();
         while (iter.hasNext()) {
            // Every element is assumed to be a NodeTreeRoot. A ClassCastException is not a
            // BusinessException, so it would escape the catch below.
            NodeTreeRoot taxonomy = (NodeTreeRoot) iter.next();

            if (taxonomy.getCanSubmit())
               request.setAttribute(BEAN_USER_CAN_SUBMIT, "yes");
            if (taxonomy.getCanEditContentRule())
               request.setAttribute(BEAN_USER_CAN_EDIT_CONTENT_RULE, "yes");
         }
      }
      catch (BusinessException e) {
         // The stack trace is kept on the request before the editor is rendered with empty
         // defaults in place of the lost data.
         setStackTrace(request, e);
         // The value stored is the message key, not resolved text, under the key "updateError".
         messages.put("updateError", MESSAGE_RESOURCE_ERROR_READ);
         // An empty list lets the page iterate nothing instead of failing on a missing attribute.
         request.setAttribute(BEAN_ROOT_NODES, new BeanList());
         request.setAttribute(BEAN_IS_RULES_ENABLED, false);
         request.setAttribute(BEAN_AUTO_LOAD_VIEW_DETAILS, "");
         request.setAttribute(BEAN_AUTO_LOAD_VIEW_CHILDREN, "");
      }
      // Only a non-empty map is saved, so a successful load adds no message state.
      if (!messages.isEmpty())
         saveMessages(request, messages);
      // The page path is returned as the view name. The TARGET_EDITOR logical name is not used
      // here.
      return TARGET_EDITOR_PAGE;
   }


   //-----------------------------------------------------------------------------------------------
   //
   // ACTIONS AVAILABLE TO ALL AJAX CALLS
   //
   //-----------------------------------------------------------------------------------------------



   @RequestMapping("/getNodeChildren")
   public String getNodeChildren(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                       HttpServletResponse response) throws IOException, ServletException {
      // Returns the children of one or more nodes as XML. An empty nodeIds array selects a
      // single-node lookup by nodeId. A non-empty array selects a batch lookup for all listed ids.
      debugForm(taxonomyForm);
      // The content type must be set before the writer is obtained further down for the charset to
      // apply.
      response.setContentType("text/xml; charset=UTF-8");

      String ajaxResult;

      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
         // Any exception in the try, including a failure to read nodeIds, is turned into a
         // read-error XML document instead of propagating.
         if (taxonomyForm.getNodeIds().length == 0) {

            // In some cases for re-parenting we have an excluded id that should not be listed in its new parent's
            // children list.
            if ( taxonomyForm.getExcludeId() != null && !"".equals(taxonomyForm.getExcludeId()) )
               ajaxResult = businessTaxonomy.getChildNodes(taxonomyForm.getVpath(), taxonomyForm.getNodeId(), taxonomyForm.getExcludeId());
            else
               ajaxResult = businessTaxonomy.getChildNodes(taxonomyForm.getVpath(), taxonomyForm.getNodeId(),
                                                           taxonomyForm.getIsAutoLoader());
         }
         else
            ajaxResult = businessTaxonomy.getChildNodes(taxonomyForm.getVpath(), taxonomyForm.getNodeIds());
      }
      catch (Exception e) {
         // The exception is logged before it is replaced by a localized read-error document, which
         // the client receives as a normal response body.
         mLogger.error("ajax call failed", e);
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
      }
      debugAjaxResult(ajaxResult);
      // The XML is written directly to the response body.
      response.getWriter().print(ajaxResult);
      // Returning null after writing to the response makes Spring MVC treat the request as
      // handled, so no view is resolved.
      return null;
   }

   /**
    * Lists the nodes offered for reassignment within the taxonomy at vpath, with the excludeId
    * node passed to the business call. Failures become a read-error XML document.
    */
   @RequestMapping("/getNodeDescendants")
   public String getNodeDescendants(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                          HttpServletResponse response) throws IOException, ServletException {
      debugForm(taxonomyForm);
      response.setContentType("text/xml; charset=UTF-8");

      String ajaxResult;

      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
         ajaxResult = businessTaxonomy.getReassignmentNodes(taxonomyForm.getVpath(), taxonomyForm.getExcludeId());
      }
      catch (Exception e) {
         mLogger.error("ajax call failed", e);
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Ignores the form and answers with a success document whose value is "true". The catch only
    * applies if building that document fails.
    */
   @RequestMapping("/hasMapping")
   public String hasMapping(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                  HttpServletResponse response) throws IOException, ServletException {
      debugForm(taxonomyForm);
      response.setContentType("text/xml; charset=UTF-8");

      String ajaxResult;

      try {
         ajaxResult = AjaxUtils.createSuccessDocument("true");
      }
      catch (Exception e) {
         mLogger.error("ajax call failed", e);
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Returns the taxonomies for vpath and nodeId as XML.
    */
   @RequestMapping("/getTaxonomies")
   public String getTaxonomies(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                     HttpServletResponse response) throws IOException, ServletException {
      debugForm(taxonomyForm);
      response.setContentType("text/xml; charset=UTF-8");
      // A null vpath after binding is filled from the raw "vpath" request parameter. An empty
      // string is not replaced.
      if(taxonomyForm.getVpath()==null){
          taxonomyForm.setVpath(request.getParameter("vpath"));
      }

      String ajaxResult;

      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
         ajaxResult = businessTaxonomy.getTaxonomies(taxonomyForm.getVpath(), taxonomyForm.getNodeId());
      }
      catch (Exception e) {
         mLogger.error("ajax call failed", e);
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Moves nodeId under targetNodeId at position. A taxonomy that is not writeable yields the
    * locked error. A destination that isDestinationAllowed rejects yields the children-not-allowed
    * error. Only when both checks pass is the business moveNode result returned as-is.
    */
   @RequestMapping("/moveNode")
   public String moveNode(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                HttpServletResponse response) throws IOException, ServletException {
      debugForm(taxonomyForm);
      response.setContentType("text/xml; charset=UTF-8");

      String ajaxResult;

      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
         // The writeable check comes before the destination check, so a locked taxonomy reports
         // locked even when the destination would also be refused.
         if (businessTaxonomy.isTaxonomyWriteable(taxonomyForm.getVpath())) {
            if (businessTaxonomy.isDestinationAllowed(taxonomyForm.getVpath(),taxonomyForm.getTargetNodeId(),
                                                      taxonomyForm.getPosition())) {
               ajaxResult = businessTaxonomy.moveNode(taxonomyForm.getVpath(), taxonomyForm.getNodeId(),
                                                      taxonomyForm.getTargetNodeId(), taxonomyForm.getPosition());
            }
            else
               ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_DISALLOWED));
         }
         else
            ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_LOCKED));
      }
      catch (Exception e) {
         mLogger.error("ajax call failed", e);
         // The whole bound form is logged as well, so the failing node, target and position can be
         // recovered from the log.
         mLogger.error(taxonomyForm.toString());
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_WRITE));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Same checks and error mapping as moveNode, but copyNode is called instead. On an exception
    * only the exception is logged, not the form.
    */
   @RequestMapping("/copyNode")
   public String copyNode(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                HttpServletResponse response) throws IOException, ServletException {
      debugForm(taxonomyForm);
      response.setContentType("text/xml; charset=UTF-8");

      String ajaxResult;

      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
         if (businessTaxonomy.isTaxonomyWriteable(taxonomyForm.getVpath())) {
            if (businessTaxonomy.isDestinationAllowed(taxonomyForm.getVpath(),taxonomyForm.getTargetNodeId(),
                                                      taxonomyForm.getPosition())) {
               ajaxResult = businessTaxonomy.copyNode(taxonomyForm.getVpath(), taxonomyForm.getNodeId(),
                                                      taxonomyForm.getTargetNodeId(), taxonomyForm.getPosition());
            }
            else
               ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_DISALLOWED));
         }
         else
            ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_LOCKED));
      }
      catch (Exception e) {
         mLogger.error("ajax call failed", e);
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_WRITE));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Handles the node-details form submit in create mode. On success it returns the iframe-done
    * page with changedNodes and the form method set. On any recorded message it re-renders the
    * create form with those messages.
    */
   @RequestMapping("/createNode")
   public String createNode(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                  HttpServletResponse response) throws IOException, ServletException {
      debugForm(taxonomyForm);
      Map<String,String> messages = new HashMap<>();
      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
         if (businessTaxonomy.isTaxonomyWriteable(taxonomyForm.getVpath())) {
            // Creating a whole taxonomy skips isDestinationAllowed. The changed-node collection
            // holds just the vpath, and the method is set to getTaxonomies.
            if (taxonomyForm.getIsTaxonomyNode()) {
               businessTaxonomy.createTaxonomy(taxonomyForm.getVpath(), taxonomyForm.getNodeDetails());
               Collection changedNodes = new ArrayList();
               changedNodes.add(taxonomyForm.getVpath());
               request.setAttribute(BEAN_CHANGED_NODES, changedNodes);
               taxonomyForm.setMethod(METHOD_GET_TAXONOMIES);
            }
            else if (businessTaxonomy.isDestinationAllowed(taxonomyForm.getVpath(),taxonomyForm.getTargetNodeId(), taxonomyForm.getPosition())) {
               // For an ordinary node, the business call returns the set of changed node ids,
               // which is placed on the request unchanged.
               Set changedNodes = businessTaxonomy.createNode(taxonomyForm.getVpath(), taxonomyForm.getNodeDetails(),
                                                              taxonomyForm.getTargetNodeId(), taxonomyForm.getPosition());
               taxonomyForm.setMethod(METHOD_GET_NODE_CHILDREN);
               request.setAttribute(BEAN_CHANGED_NODES, changedNodes);
            }
            else {
               // Each error is stored under "selectError", so at most one message key survives per
               // submit.
               messages.put("selectError", MESSAGE_RESOURCE_ERROR_DISALLOWED);
            }
         }
         else {
            messages.put("selectError", MESSAGE_RESOURCE_ERROR_LOCKED);
         }
      }
      catch (Exception e) {
         // The business error is classified by the prefix of its message. For example, "Invalid
         // Character in name" maps to the invalid-name key and "Taxonomy already exists" to the
         // exists key. A null or other message maps to the generic write key.
         setStackTrace(request, e);
         String exceptionMessageString = e.getMessage();
         if ((null != exceptionMessageString) && exceptionMessageString.startsWith("Invalid Character")) {
            messages.put("selectError", MESSAGE_RESOURCE_ERROR_INVALID_NAME);
         }
         else if ((null != exceptionMessageString) && exceptionMessageString.startsWith("Taxonomy already")) {
            messages.put("selectError", MESSAGE_RESOURCE_ERROR_EXISTS);
         }
         else {
            messages.put("selectError", MESSAGE_RESOURCE_ERROR_WRITE);
         }
      }

      // Errors go back through the private createNodeForm with a non-empty map. That path saves
      // the messages and skips resetting the form, so the user's input stays in place.
      if (!messages.isEmpty()) {
         return createNodeForm(taxonomyForm, request, response, messages);
      }

      // Reached only with no messages, so changedNodes and the method have been set by one of the
      // two success branches.
      debugAttributes(request);
      return TARGET_IFRAME_DONE_PAGE;
   }

   @RequestMapping("/relogin")
   public String relogin(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                               HttpServletResponse response) throws IOException, ServletException {
      // Only the relogin flag is set, and the iframe-done page is rendered. The form and business
      // layer are not used.
      request.setAttribute(BEAN_RELOGIN, "yes");

      return TARGET_IFRAME_DONE_PAGE;
   }

   /**
    * Sets the enabled state of nodeId, applied recursively when the form asks for it, once the
    * taxonomy is writeable. Exceptions are turned into a write-error document without logging.
    */
   @RequestMapping("/enable")
   public String enable(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                              HttpServletResponse response)  throws IOException, ServletException {
      debugForm(taxonomyForm);
      response.setContentType("text/xml; charset=UTF-8");

      String ajaxResult;

      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
         if (businessTaxonomy.isTaxonomyWriteable(taxonomyForm.getVpath())) {
            ajaxResult = businessTaxonomy.enable(taxonomyForm.getVpath(), taxonomyForm.getNodeId(),
                                                 taxonomyForm.getEnable(), taxonomyForm.getRecursive());
         }
         else {
            ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_LOCKED));
         }
      }
      catch (Exception e) {
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_WRITE));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Never deletes. Every call answers with the same fixed error document whatever the form holds.
    */
   @RequestMapping("/deleteNode")
   public String deleteNode(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                  HttpServletResponse response) throws IOException, ServletException {
      debugForm(taxonomyForm);
      response.setContentType("text/xml; charset=UTF-8");

      String ajaxResult = AjaxUtils.createErrorDocument("Nodes can not be deleted.");
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Like deleteNode, every call returns a fixed error document and no taxonomy is removed.
    */
   @RequestMapping("/deleteTaxonomy")
   public String deleteTaxonomy(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                      HttpServletResponse response) throws IOException, ServletException {
      debugForm(taxonomyForm);
      response.setContentType("text/xml; charset=UTF-8");

      String ajaxResult = AjaxUtils.createErrorDocument("Taxonomies can not be deleted.");
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Takes nothing from the form and calls undo on the session's BusinessTaxonomy. A success
    * document is sent only after undo returns without throwing.
    */
   @RequestMapping("/undo")
   public String undo(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                            HttpServletResponse response) throws IOException, ServletException {
      debugForm(taxonomyForm);
      response.setContentType("text/xml; charset=UTF-8");

      String ajaxResult;

      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
         businessTaxonomy.undo();
         ajaxResult = AjaxUtils.createSuccessDocument();
      }
      catch (Exception e) {
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_WRITE));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * The business layer returns the availability answer already formatted as the response string,
    * which is written as-is.
    */
   @RequestMapping("/getUndoAvailability")
   public String getUndoAvailability(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                           HttpServletResponse response) throws IOException, ServletException  {
      debugForm(taxonomyForm);
      response.setContentType("text/xml; charset=UTF-8");

      String ajaxResult;

      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
         ajaxResult = businessTaxonomy.isUndoAvailable();
      }
      catch (Exception e) {
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Mirrors undo, calling redo on the BusinessTaxonomy and answering with a success or
    * write-error document.
    */
   @RequestMapping("/redo")
   public String redo(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                            HttpServletResponse response) throws IOException, ServletException  {
      debugForm(taxonomyForm);
      response.setContentType("text/xml; charset=UTF-8");

      String ajaxResult;

      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
         businessTaxonomy.redo();
         ajaxResult = AjaxUtils.createSuccessDocument();
      }
      catch (Exception e) {
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_WRITE));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Mapped to /getNodeDetails. Returns the XML details of nodeId within vpath, or a read-error
    * document on any exception.
    */
   @RequestMapping("/getNodeDetails")
   public String getNodedetails(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                      HttpServletResponse response) throws IOException, ServletException  {
      debugForm(taxonomyForm);
      response.setContentType("text/xml; charset=UTF-8");

      String ajaxResult;

      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
         ajaxResult = businessTaxonomy.getNodeDetailsXml(taxonomyForm.getVpath(), taxonomyForm.getNodeId());
      }
      catch (Exception e) {
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Needs only vpath. Returns the area details XML, or a read-error document on any exception.
    */
   @RequestMapping("/getAreaDetails")
   public String getAreaDetails(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                      HttpServletResponse response) throws IOException, ServletException {
      debugForm(taxonomyForm);
      response.setContentType("text/xml; charset=UTF-8");

      String ajaxResult;

      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
         ajaxResult = businessTaxonomy.getAreaDetailsXml(taxonomyForm.getVpath());
      }
      catch (Exception e) {
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }


   //-----------------------------------------------------------------------------------------------
   //
   // ACTIONS THAT POINT TO SPECIFIC JSP PAGES
   //
   //-----------------------------------------------------------------------------------------------

   
   private String editNodeDetailsForm(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                                   HttpServletResponse response, Map<String,String> messages) throws IOException, ServletException {
      // Shared by the edit-form request and by failed updates, told apart by whether messages is
      // empty. Either way the form leaves with method updateNodeDetails and the details form page
      // is returned.
      debugForm(taxonomyForm);
      // For a taxonomy node, the workarea path is derived from its vpath and exposed to the form
      // page.
      if (taxonomyForm.getIsTaxonomyNode())
         request.setAttribute(BEAN_WORKAREA_VPATH, VPathHelper.getInstance().getAreaVPath(taxonomyForm.getVpath()));

      // Stored details are loaded only when there are no messages. After a failed update this
      // keeps the user's submitted details on the form instead of reloading them.
      if (messages.isEmpty()) {
         try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
            taxonomyForm.setNodeDetails(businessTaxonomy.getNodeDetails(taxonomyForm.getVpath(), taxonomyForm.getNodeId()));
         }
         catch (Exception e) {
            setStackTrace(request, e);
            // A load failure is stored under the same "selectError" key used by the update path.
            messages.put("selectError", MESSAGE_RESOURCE_ERROR_READ);
         }
      }

      if (!messages.isEmpty())
         saveMessages(request, messages);
      // Set on every path, so the next submit of this form goes to updateNodeDetails.
      taxonomyForm.setMethod(METHOD_UPDATE_NODE_DETAILS);

      debugAttributes(request);
      return TARGET_NODE_DETAILS_FORM_PAGE;
   }
   
   @RequestMapping("/editNodeDetailsForm")
   public String editNodeDetailsForm(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                           HttpServletResponse response) throws IOException, ServletException {
   Map<String,String> messages = new HashMap<>();
   // A fresh, empty map selects the load-from-store path of the private overload.
   return editNodeDetailsForm(taxonomyForm, request, response, messages);
   }

   @RequestMapping("/updateTaxonomyDetails")
   public String updateTaxonomyDetails(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                             HttpServletResponse response) throws IOException, ServletException {
      // Shares the update logic with /updateNodeDetails. Whether a taxonomy or a node is updated
      // is decided by the form's isTaxonomyNode flag, not by this mapping.
      return updateNodeDetails(taxonomyForm, request, response);
   }
   
   
   /**
    * Saves the details of nodeId in vpath after a writeable check. On success the changed nodes
    * and next method are put on the request and the iframe-done page is returned. On error the
    * edit form is re-rendered with the message.
    */
   @RequestMapping("/updateNodeDetails")
   public String updateNodeDetails(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                         HttpServletResponse response) throws IOException, ServletException {
      debugForm(taxonomyForm);
      Map<String,String> messages = new HashMap<>();
      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
         if (businessTaxonomy.isTaxonomyWriteable(taxonomyForm.getVpath())) {
            Set changedNodes =businessTaxonomy.updateNodeDetails(taxonomyForm.getVpath(),
                                                                 taxonomyForm.getNodeId(),
                                                                 taxonomyForm.getNodeDetails());
            // For a taxonomy node the set returned by the business call is discarded and replaced
            // by one holding just the vpath, matching what createNode reports for a new taxonomy.
            if (taxonomyForm.getIsTaxonomyNode()) {
               changedNodes = new HashSet();
               changedNodes.add(taxonomyForm.getVpath());
               taxonomyForm.setMethod(METHOD_GET_TAXONOMIES);
            }
            else
               taxonomyForm.setMethod(METHOD_GET_NODE_CHILDREN);
            request.setAttribute(BEAN_CHANGED_NODES, changedNodes);
         }
         else {
            messages.put("selectError", MESSAGE_RESOURCE_ERROR_LOCKED);
         }
      }
      catch (Exception e) {
         setStackTrace(request, e);
         // The bound form is logged next to the stack trace before the generic write error is
         // recorded.
         mLogger.error(taxonomyForm.toString());
         messages.put("selectError", MESSAGE_RESOURCE_ERROR_WRITE);
      }

      if (!messages.isEmpty())
         return editNodeDetailsForm(taxonomyForm, request, response, messages);
      debugAttributes(request);
      return TARGET_IFRAME_DONE_PAGE;
  }

   /**
    * Prepares the details form for creating a node, or shows it again with errors after a failed
    * create.
    */
   private String createNodeForm(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                 HttpServletResponse response, Map<String,String> messages) throws IOException, ServletException {
      debugForm(taxonomyForm);
      if (taxonomyForm.getIsTaxonomyNode()) {
         request.setAttribute(BEAN_WORKAREA_VPATH, VPathHelper.getInstance().getAreaVPath(taxonomyForm.getVpath()));
      }

      // if there are errors, this will prevent clearing the div for presentation of error messages
      if (messages.isEmpty()) {
         NodeTreeNode taxonomyNode = new NodeTreeNode();
         taxonomyNode.setAllowChildren(true);
         // A fresh node that allows children replaces any details on the form. The selected node
         // becomes the target for the new node, and nodeId is cleared so the submit creates rather
         // than updates.
         taxonomyForm.setNodeDetails(taxonomyNode);
         taxonomyForm.setTargetNodeId(taxonomyForm.getNodeId());
         taxonomyForm.setNodeId("");
         taxonomyForm.setMethod(METHOD_CREATE_NODE);
      }
      else {
         // On the error path the form keeps whatever the failed submit carried, including method
         // createNode, so resubmitting goes to createNode again.
         saveMessages(request, messages);
      }

      debugAttributes(request);
      // Both paths render the same node-details form page.
      return TARGET_NODE_DETAILS_FORM_PAGE;
   }


   @RequestMapping("/createNodeForm")
   public String createNodeForm(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm, HttpServletRequest request,
                                      HttpServletResponse response) throws IOException, ServletException {
      Map<String,String> messages = new HashMap<>();
      // An empty map makes the private overload reset the form for a new child of the selected
      // node.
      return createNodeForm(taxonomyForm, request, response, messages);
   }



   //-----------------------------------------------------------------------------------------------
   //
   // DIRECT AJAX CALLS THAT STORE USER PREFERENCES AND INDEX TAXONOMIES
   //
   //-----------------------------------------------------------------------------------------------



   @RequestMapping("/setTaxonomyViewChildren")
   public String setTaxonomyViewChildren(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm,HttpServletRequest request,
                                         HttpServletResponse response) throws IOException, ServletException  {
      // Unlike the XML handlers, the preference handlers answer in plain text: an empty body on
      // success, "error" on failure.
      response.setContentType("text/plain; charset=UTF-8");

      String ajaxResult = "";

      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         Preferences prefs = lsContext.getSession().getPreferences();
         // The node id is stored in the session preferences. The editor handler later reads it
         // back into autoLoadViewChildrenNodeId.
         prefs.setTaxonomyViewChildren(taxonomyForm.getNodeId());
         // The updated session preferences are persisted through the business preferences service.
         // The session copy was changed first, so it keeps the new value even if persisting
         // throws.
         lsContext.getBusinessPreferences().updatePreferences(prefs);
      }
      catch (Exception e) {
         mLogger.error("ajax call failed", e);
         ajaxResult = "error";
      }

      // The result string and response go to the inherited ajaxResponse, whose return value
      // becomes this handler's return value.
      return ajaxResponse(ajaxResult, response);
   }


   /**
    * Stores nodeId as the node whose details auto-load, which the editor exposes as
    * autoLoadViewDetailsNodeId, then persists the preferences.
    */
   @RequestMapping("/setTaxonomyViewDetails")
   public String setTaxonomyViewDetails(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm,HttpServletRequest request,
                                        HttpServletResponse response) throws IOException, ServletException {
      response.setContentType("text/plain; charset=UTF-8");

      String ajaxResult = "";

      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         Preferences prefs = lsContext.getSession().getPreferences();
         prefs.setTaxonomyViewDetails(taxonomyForm.getNodeId());
         lsContext.getBusinessPreferences().updatePreferences(prefs);
      }
      catch (Exception e) {
         mLogger.error("ajax call failed", e);
         ajaxResult = "error";
      }

      return ajaxResponse(ajaxResult, response);
   }


   /**
    * Records nodeId as open in the user's preferences and persists them, answering an empty body
    * or "error".
    */
   @RequestMapping("/setTaxonomyNodeOpen")
   public String setTaxonomyNodeOpen(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm,HttpServletRequest request,
                                     HttpServletResponse response) throws IOException, ServletException {
      response.setContentType("text/plain; charset=UTF-8");

      String ajaxResult = "";

      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         Preferences prefs = lsContext.getSession().getPreferences();
         prefs.setTaxonomyNodeOpen(taxonomyForm.getNodeId());
         // The objective here is to limit growth of the preferences entry
         prefs.setTaxonomyPurge(true);
         lsContext.getBusinessPreferences().updatePreferences(prefs);
      }
      catch (Exception e) {
         mLogger.error("ajax call failed", e);
         ajaxResult = "error";
      }

      return ajaxResponse(ajaxResult, response);
   }


   /**
    * Counterpart of setTaxonomyNodeOpen: records nodeId as shut, sets the same purge flag and
    * persists.
    */
   @RequestMapping("/setTaxonomyNodeShut")
   public String setTaxonomyNodeShut(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm,HttpServletRequest request,
                                     HttpServletResponse response) throws IOException, ServletException {
      response.setContentType("text/plain; charset=UTF-8");

      String ajaxResult = "";

      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         Preferences prefs = lsContext.getSession().getPreferences();
         prefs.setTaxonomyNodeShut(taxonomyForm.getNodeId());
         // The objective here is to limit growth of the preferences entry
         prefs.setTaxonomyPurge(true);
         lsContext.getBusinessPreferences().updatePreferences(prefs);
      }
      catch (Exception e) {
         mLogger.error("ajax call failed", e);
         ajaxResult = "error";
      }

      return ajaxResponse(ajaxResult, response);
   }


   /**
    * Indexes a taxonomy, with the form's nodeId carrying the taxonomy vpath. No content type is
    * set here before the result is handed to ajaxResponse.
    */
   @RequestMapping("/saveTaxonomy")
   public String saveTaxonomy(@ModelAttribute("taxonomyForm") TaxonomyForm taxonomyForm,HttpServletRequest request,
                              HttpServletResponse response) throws IOException, ServletException {
      String ajaxResult = "";

      try {
         // The guard avoids building the debug string when debug logging is off.
         if (mLogger.isDebugEnabled())
            mLogger.debug("taxonomy vpath " + taxonomyForm.getNodeId());

         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         // The index call is the only work done. Any exception is logged and reported to the
         // client as "error".
         lsContext.getBusinessTaxonomy().indexTaxonomy(taxonomyForm.getNodeId());
      }
      catch (Exception e) {
         mLogger.error("ajax call failed", e);
         ajaxResult = "error";
      }

      return ajaxResponse(ajaxResult, response);
   }
}
