/*
 * Serves a taxonomy editor through handlers with the Struts action signature. One handler builds
 * the editor page from request attributes. Most of the others answer AJAX calls: they write an XML
 * or plain-text document straight to the response and return null. Nearly every handler casts the
 * form to TaxonomyForm, gets a BusinessTaxonomy from a LiveSiteContext built from the request and
 * response, and hands the work to it; failures become an error document or an ActionMessage keyed
 * by a message resource. Write operations first check isTaxonomyWriteable, and placements also
 * check isDestinationAllowed. The create and update-details flows post through an iframe: on
 * success they publish the changed nodes, set the form's method to the follow-up handler's name
 * and forward to iframeDone; on error they show the node-details form again with messages.
 */
package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.business.BusinessTaxonomy;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.AjaxUtils;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.nodetree.NodeTreeNode;
import com.melvaza.livesite.model.nodetree.NodeTreeRoot;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.TaxonomyForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Holds only constants, so handlers share no instance state; each request's data lives in its
 * form, its request attributes and the LiveSiteContext obtained for that request.
 */
public class TaxonomyAction extends LivesiteAction {
   
   /**
    * Keys under which handlers publish values as request attributes before forwarding; renaming
    * one changes the attribute name the forwarded page receives.
    */
   private static final String BEAN_ROOT_NODES                = "rootNodes";
   private static final String BEAN_RELOGIN                   = "relogin";
   private static final String BEAN_CHANGED_NODES             = "changedNodes";
   private static final String BEAN_IS_RULES_ENABLED          = "isRulesEnabled";
   private static final String BEAN_AUTO_LOAD_VIEW_CHILDREN   = "autoLoadViewChildrenNodeId";
   private static final String BEAN_AUTO_LOAD_VIEW_DETAILS    = "autoLoadViewDetailsNodeId";
   private static final String BEAN_WORKAREA_VPATH            = "workareaVpath";
   private static final String BEAN_USER_HAS_WORKAREA         = "userHasWorkarea";
   private static final String BEAN_USER_CAN_SUBMIT           = "userCanSubmit";
   private static final String BEAN_USER_CAN_EDIT_CONTENT_RULE= "userCanEditContentRule";

   /**
    * Forward names resolved through mapping.findForward, so each must match a forward configured
    * for this action's mapping.
    */
   private static final String TARGET_EDITOR           = "editor";
   private static final String TARGET_IFRAME_DONE      = "iframeDone";

   /**
    * Values written into the form's method property with setMethod; each equals the name of a
    * handler method in this class.
    */
   private static final String METHOD_CREATE_NODE            = "createNode";
   private static final String METHOD_UPDATE_NODE_DETAILS    = "updateNodeDetails";
   private static final String METHOD_GET_TAXONOMIES         = "getTaxonomies";
   private static final String METHOD_GET_NODE_CHILDREN      = "getNodeChildren";

   /**
    * Shared by the create and edit flows: both the new-node form and the edit-details form forward
    * here.
    */
   private static final String TARGET_NODE_DETAILS_FORM      = "nodeDetailsForm";

   /**
    * Message resource keys. Forwarded pages receive them as ActionMessages, and AJAX replies
    * resolve them with getMessage into error documents; the Exists key also takes the node name as
    * an argument.
    */
   private static final String MESSAGE_RESOURCE_ERROR_READ             = "Taxonomy.Error.Read";
   private static final String MESSAGE_RESOURCE_ERROR_WRITE            = "Taxonomy.Error.Write";
   private static final String MESSAGE_RESOURCE_ERROR_LOCKED           = "Taxonomy.Error.Locked";
   private static final String MESSAGE_RESOURCE_ERROR_DISALLOWED       = "Taxonomy.Error.ChildrenNotAllowed";
   private static final String MESSAGE_RESOURCE_ERROR_EXISTS           = "Taxonomy.Error.Exists";
   private static final String MESSAGE_RESOURCE_ERROR_INVALID_NAME     = "Taxonomy.Error.InvalidName";


   /**
    * Builds the editor page. It publishes the taxonomy areas as root nodes, the rules flag, the
    * two auto-load node ids from the session preferences, and whether the user has a work area; it
    * then raises permission flags from the areas. Only BusinessException is caught here, and the
    * page still renders after a read failure.
    */
   public ActionForward editor(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
         throws IOException, ServletException {
      debugForm(form);

      LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
      BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
      ActionMessages messages = new ActionMessages();
      try {
         Preferences prefs = lsContext.getSession().getPreferences();
         // The same BeanList is published as rootNodes and then walked below to derive the
         // permission flags.
         BeanList taxonomies = businessTaxonomy.getTaxonomyAreas();
         request.setAttribute(BEAN_ROOT_NODES, taxonomies);
         // String.valueOf stores the text "true" or "false", not a Boolean, on this success path.
         request.setAttribute(BEAN_IS_RULES_ENABLED, String.valueOf(lsContext.isRulesEnabled()));
         request.setAttribute(BEAN_AUTO_LOAD_VIEW_DETAILS,
                              prefs.getTaxonomyViewDetails());
         request.setAttribute(BEAN_AUTO_LOAD_VIEW_CHILDREN,
                              prefs.getTaxonomyViewChildren());
         // The flag is true only when at least one work area is available for the given command
         // key; for example, an empty list of length 0 gives "false".
         BeanList workareas = lsContext.getBusinessSite().getAvailableWorkAreas("iw.cmd.livesite.create.site");
         boolean hasWorkarea = workareas.getLength() > 0;
         request.setAttribute(BEAN_USER_HAS_WORKAREA, String.valueOf(hasWorkarea));

/**
 * Iterate through the root nodes and set the BEAN_USER_CAN_SUBMIT and
 * BEAN_USER_CAN_EDIT_CONTENT_RULE flags if they apply to any of the taxonomy areas.
 */
         Iterator iter = taxonomies.iterator();
         // Each flag is set to "yes" as soon as any area grants that permission, and later areas
         // only set it again. When no area grants it, the attribute is never set, so the page
         // receives null rather than "no".
         while (iter.hasNext()) {
        	 // The cast expects every element of the area list to be a NodeTreeRoot; any other
        	 // element would throw ClassCastException, which the BusinessException catch below
        	 // does not handle.
        	 NodeTreeRoot taxonomy = (NodeTreeRoot)iter.next();
             if(taxonomy.getCanSubmit()) {
                 request.setAttribute(BEAN_USER_CAN_SUBMIT, "yes");
             }
             if(taxonomy.getCanEditContentRule()) {
                 request.setAttribute(BEAN_USER_CAN_EDIT_CONTENT_RULE, "yes");
             }
         }
      } catch (BusinessException e) {
         // catch taxonomy read problems
         setStackTrace(request, e);
         // Falls back to an empty root list and blank auto-load ids so the page can still render.
         // Attributes already set before the failure, such as the work-area flag or permission
         // flags, stay as they are.
         messages.add("updateError",
                      new ActionMessage(MESSAGE_RESOURCE_ERROR_READ));
         request.setAttribute(BEAN_ROOT_NODES, new BeanList());
         // In this branch the rules flag is stored as a Boolean, unlike the string stored on
         // success.
         request.setAttribute(BEAN_IS_RULES_ENABLED, false);
         request.setAttribute(BEAN_AUTO_LOAD_VIEW_DETAILS, "");
         request.setAttribute(BEAN_AUTO_LOAD_VIEW_CHILDREN, "");
      }

      // Messages are saved only when a read error was recorded, so a successful load leaves no
      // message entry.
      if (!messages.isEmpty()) {
         saveMessages(request, messages);
      }
      return mapping.findForward(TARGET_EDITOR);
   }

   /**
    * Returns child nodes as XML and picks one of three business calls. When the form carries no
    * nodeIds, a non-empty excludeId selects the exclude variant; otherwise isAutoLoader is passed.
    * When nodeIds holds entries, for example two ids, the array variant is used, and nodeId and
    * excludeId are ignored. Any exception, including a null nodeIds array, becomes a read-error
    * document.
    */
   public ActionForward getNodeChildren(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
         throws IOException, ServletException {

      debugForm(form);
      // The content type and charset are set before getWriter is called, so the writer encodes the
      // reply as UTF-8.
      response.setContentType("text/xml; charset=UTF-8");
      String ajaxResult;
      try {
            TaxonomyForm taxonomyForm = (TaxonomyForm)form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
            if (taxonomyForm.getNodeIds().length == 0) {
               // Both the null check and the empty-string check must pass before excludeId is
               // used; a blank excludeId falls through to the auto-loader variant.
               if(taxonomyForm.getExcludeId()!=null && !"".equals(taxonomyForm.getExcludeId())){
                  ajaxResult = businessTaxonomy.getChildNodes(taxonomyForm.getVpath(), 
                                                          taxonomyForm.getNodeId(), 
                                                          taxonomyForm.getExcludeId());
               }
               else{
                  ajaxResult = businessTaxonomy.getChildNodes(taxonomyForm.getVpath(), 
                                                          taxonomyForm.getNodeId(), 
                                                          taxonomyForm.getIsAutoLoader());
               }
            } else {
               ajaxResult = businessTaxonomy.getChildNodes(taxonomyForm.getVpath(), taxonomyForm.getNodeIds());
            }
      } catch (Exception e) {
         // Every exception is logged and answered with a well-formed error document, so the client
         // always receives a parseable reply rather than a server error page.
         mLogger.error("ajax call failed", e);
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      // Returning null tells Struts the response is already written and no forward should follow.
      return null;
   }

   /**
    * Returns the nodes offered for reassignment, using only vpath and excludeId from the form;
    * nodeId plays no part.
    */
   public ActionForward getNodeDescendants(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
         throws IOException, ServletException {

      debugForm(form);
      response.setContentType("text/xml; charset=UTF-8");
      String ajaxResult;
      try {
            TaxonomyForm taxonomyForm = (TaxonomyForm)form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
            // The business layer builds the XML reply, and this handler writes it unchanged.
            ajaxResult = businessTaxonomy.getReassignmentNodes(taxonomyForm.getVpath(), taxonomyForm.getExcludeId());
      } catch (Exception e) {
         mLogger.error("ajax call failed", e);
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

     /**
      * Always answers with a success document carrying "true" and never consults the form or the
      * business layer. The catch covers only a failure while building that document.
      */
     public ActionForward hasMapping(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
         throws IOException, ServletException {

        debugForm(form);
        response.setContentType("text/xml; charset=UTF-8");
        String ajaxResult;
        try {            
            ajaxResult = AjaxUtils.createSuccessDocument("true");
        } catch (Exception e) {
            mLogger.error("ajax call failed", e);
            ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
        }
        debugAjaxResult(ajaxResult);
        response.getWriter().print(ajaxResult);
        return null;
   }

   /**
    * Returns the taxonomies for the form's vpath and nodeId as XML built by the business layer.
    */
   public ActionForward getTaxonomies(ActionMapping mapping,
                                      ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response)
         throws IOException, ServletException {

      debugForm(form);
      response.setContentType("text/xml; charset=UTF-8");
      String ajaxResult;
      try {
            TaxonomyForm taxonomyForm = (TaxonomyForm)form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
            ajaxResult = businessTaxonomy.getTaxonomies(taxonomyForm.getVpath(), taxonomyForm.getNodeId());
      } catch (Exception e) {
         mLogger.error("ajax call failed", e);
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Moves a node relative to a target node at a given position. The order of checks decides the
    * error: a taxonomy that is not writeable yields Locked, and a rejected destination yields
    * ChildrenNotAllowed. The move runs only when both checks pass.
    */
   public ActionForward moveNode(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
         throws IOException, ServletException {
      debugForm(form);
      // The form is cast outside the try because the catch block logs the form; a cast failure
      // therefore propagates to the caller instead of becoming an error document.
      TaxonomyForm taxonomyForm = (TaxonomyForm)form;
      response.setContentType("text/xml; charset=UTF-8");
      String ajaxResult;
      try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
            if (businessTaxonomy.isTaxonomyWriteable(taxonomyForm.getVpath())) {
               if (businessTaxonomy.isDestinationAllowed(taxonomyForm.getVpath(),
                                                         taxonomyForm.getTargetNodeId(),
                                                         taxonomyForm.getPosition())) {
                  // The reply document comes from the business layer, so its success format is
                  // defined there.
                  ajaxResult = businessTaxonomy.moveNode(taxonomyForm.getVpath(),
                                                         taxonomyForm.getNodeId(),
                                                         taxonomyForm.getTargetNodeId(),
                                                         taxonomyForm.getPosition());
               } else {
                  ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_DISALLOWED));
               }
            } else {
               ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_LOCKED));
            }
      } catch (Exception e) {
         mLogger.error("ajax call failed", e);
         // The form's contents are logged after the stack trace to record the inputs of the failed
         // move.
         mLogger.error(taxonomyForm.toString());
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_WRITE));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Works like moveNode with the same two guards and error keys, but copies the node. The form is
    * cast inside the try, so the catch has no form to log.
    */
   public ActionForward copyNode(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
         throws IOException, ServletException {
      debugForm(form);
      response.setContentType("text/xml; charset=UTF-8");
      String ajaxResult;
      try {
         TaxonomyForm taxonomyForm = (TaxonomyForm)form;
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
         if (businessTaxonomy.isTaxonomyWriteable(taxonomyForm.getVpath())) {
            if (businessTaxonomy.isDestinationAllowed(taxonomyForm.getVpath(),
                                                      taxonomyForm.getTargetNodeId(),
                                                      taxonomyForm.getPosition())) {
               ajaxResult = businessTaxonomy.copyNode(taxonomyForm.getVpath(),
                                                      taxonomyForm.getNodeId(),
                                                      taxonomyForm.getTargetNodeId(),
                                                      taxonomyForm.getPosition());
            } else {
               ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_DISALLOWED));
            }
         } else {
            ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_LOCKED));
         }
      } catch (Exception e) {
         mLogger.error("ajax call failed", e);
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_WRITE));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Handles the posted new-node form. For a taxonomy node it creates a taxonomy at the vpath; for
    * any other node it checks the destination and creates the node under the target at the given
    * position. On success it publishes the changed nodes, sets the follow-up method and forwards
    * to iframeDone. Any message sends the user back to the create form with the entered details.
    */
   public ActionForward createNode(ActionMapping mapping,
                                   ActionForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response)
         throws IOException, ServletException {
      debugForm(form);

      TaxonomyForm taxonomyForm = (TaxonomyForm)form;
      ActionMessages messages = new ActionMessages();
      try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
            if (businessTaxonomy.isTaxonomyWriteable(taxonomyForm.getVpath())) {
               if (taxonomyForm.getIsTaxonomyNode()) {
                  // createTaxonomy returns nothing that is used here, so the changed-node list is
                  // built by hand from the vpath alone.
                  businessTaxonomy.createTaxonomy(taxonomyForm.getVpath(), taxonomyForm.getNodeDetails());

                  Collection changedNodes = new ArrayList();
                  changedNodes.add(taxonomyForm.getVpath());
                  request.setAttribute(BEAN_CHANGED_NODES, changedNodes);
                  // The follow-up method is set to getTaxonomies because a new taxonomy changes
                  // the root list rather than some node's children.
                  taxonomyForm.setMethod(METHOD_GET_TAXONOMIES);
               } else {
                  // Only a plain node is checked against its destination; a new taxonomy has no
                  // target node or position.
                  if (businessTaxonomy.isDestinationAllowed(taxonomyForm.getVpath(),
                                                            taxonomyForm.getTargetNodeId(),
                                                            taxonomyForm.getPosition())) {
                     // The business layer reports which nodes changed, and that Set is published
                     // as it stands so those nodes' children can be fetched again.
                     Set changedNodes = businessTaxonomy.createNode(taxonomyForm.getVpath(),
                                                                   taxonomyForm.getNodeDetails(),
                                                                   taxonomyForm.getTargetNodeId(),
                                                                   taxonomyForm.getPosition());
                     taxonomyForm.setMethod(METHOD_GET_NODE_CHILDREN);
                     request.setAttribute(BEAN_CHANGED_NODES, changedNodes);
                  } else {
                     messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_DISALLOWED));
                  }
               }
            } else {
               messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_LOCKED));
            }
      } catch (Exception e) {
         setStackTrace(request, e);
         // The exception text picks the message by prefix, and the match is case-sensitive. For
         // example, text starting "Taxonomy already" gives the Exists message with the entered
         // node name, and text starting "Invalid Character" gives InvalidName. A null or any other
         // text gives the generic write error.
         String exceptionMessageString = e.getMessage();
         if((null != exceptionMessageString &&  exceptionMessageString.startsWith("Invalid Character")))
         {
             messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_INVALID_NAME));
         }
         else if((null != exceptionMessageString &&  exceptionMessageString.startsWith("Taxonomy already")))
         {
             messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_EXISTS, taxonomyForm.getNodeDetails().getName()));
         }
         else
         {
             messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_WRITE));
         }
      }

      // With messages present, the private createNodeForm skips resetting the form, so the user's
      // entered details are shown again alongside the errors.
      if (!messages.isEmpty()) {
         return createNodeForm(mapping, form, request, response, messages);
      }
      // Request attributes are logged before the forward, so the debug output shows the changed
      // nodes being passed on.
      debugAttributes(request);
      return mapping.findForward(TARGET_IFRAME_DONE);
   }

   /**
    * Marks the iframe reply with relogin "yes" and forwards to iframeDone; it reads neither the
    * form nor the context.
    */
   public ActionForward relogin(ActionMapping mapping,
                                ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response)
         throws IOException, ServletException {
      request.setAttribute(BEAN_RELOGIN, "yes");
      return mapping.findForward(TARGET_IFRAME_DONE);
   }

   /**
    * Enables or disables a node, with the enable flag and the recursive flag passed through from
    * the form. A taxonomy that is not writeable yields Locked. In this handler, exceptions become
    * a write-error document without being logged.
    */
   public ActionForward enable(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
         throws IOException, ServletException {
      debugForm(form);

      response.setContentType("text/xml; charset=UTF-8");
      String ajaxResult;
      try {
            TaxonomyForm taxonomyForm = (TaxonomyForm)form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
            if (businessTaxonomy.isTaxonomyWriteable(taxonomyForm.getVpath())) {
               ajaxResult = businessTaxonomy.enable(taxonomyForm.getVpath(),
                                                    taxonomyForm.getNodeId(),
                                                    taxonomyForm.getEnable(),
                                                    taxonomyForm.getRecursive());
            } else {
               ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_LOCKED));
            }
      } catch (Exception e) {
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_WRITE));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Always replies with a fixed error document whose text is hard-coded rather than taken from
    * the message resources; the business layer is never called.
    */
   public ActionForward deleteNode(ActionMapping mapping,
                                   ActionForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response)
         throws IOException, ServletException {
      debugForm(form);
      response.setContentType("text/xml; charset=UTF-8");
      String ajaxResult = AjaxUtils.createErrorDocument("Nodes can not be deleted.");
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Like deleteNode, always refuses with a hard-coded error document and never calls the business
    * layer.
    */
   public ActionForward deleteTaxonomy(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
         throws IOException, ServletException {
      debugForm(form);
      response.setContentType("text/xml; charset=UTF-8");
      String ajaxResult = AjaxUtils.createErrorDocument("Taxonomies can not be deleted.");
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Calls undo on the business layer with nothing from the form, and answers with a plain success
    * document; any failure gives a write-error document.
    */
   public ActionForward undo(ActionMapping mapping,
                             ActionForm form,
                             HttpServletRequest request,
                             HttpServletResponse response)
         throws IOException, ServletException {
      debugForm(form);
      response.setContentType("text/xml; charset=UTF-8");
      String ajaxResult;
      try {
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
         businessTaxonomy.undo();
         ajaxResult = AjaxUtils.createSuccessDocument();
      } catch (Exception e) {
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_WRITE));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * isUndoAvailable already returns the reply text, and this handler writes it unchanged; a
    * failure gives a read-error document instead.
    */
   public ActionForward getUndoAvailability(ActionMapping mapping,
                                            ActionForm form,
                                            HttpServletRequest request,
                                            HttpServletResponse response)
         throws IOException, ServletException {
      debugForm(form);
      response.setContentType("text/xml; charset=UTF-8");
      String ajaxResult;
      try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
            ajaxResult = businessTaxonomy.isUndoAvailable();
      } catch (Exception e) {
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * The counterpart of undo: calls redo without form input, and answers with success or a
    * write-error document.
    */
   public ActionForward redo(ActionMapping mapping,
                             ActionForm form,
                             HttpServletRequest request,
                             HttpServletResponse response)
         throws IOException, ServletException {
      debugForm(form);
      response.setContentType("text/xml; charset=UTF-8");
      String ajaxResult;
      try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
            businessTaxonomy.redo();
            ajaxResult = AjaxUtils.createSuccessDocument();
      } catch (Exception e) {
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_WRITE));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Returns one node's details as XML for the form's vpath and nodeId; a failure gives a
    * read-error document, which is not logged.
    */
   public ActionForward getNodeDetails(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
         throws IOException, ServletException {
      debugForm(form);
      response.setContentType("text/xml; charset=UTF-8");
      String ajaxResult;

      try {
            TaxonomyForm taxonomyForm = (TaxonomyForm)form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
            ajaxResult = businessTaxonomy.getNodeDetailsXml(taxonomyForm.getVpath(), taxonomyForm.getNodeId());
      } catch (Exception e) {
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Returns the details of the area at the form's vpath as XML; nodeId plays no part.
    */
   public ActionForward getAreaDetails(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
         throws IOException, ServletException {
      debugForm(form);
      response.setContentType("text/xml; charset=UTF-8");
      String ajaxResult;
      try {
            TaxonomyForm taxonomyForm = (TaxonomyForm)form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
            ajaxResult = businessTaxonomy.getAreaDetailsXml(taxonomyForm.getVpath());
      } catch (Exception e) {
         ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_ERROR_READ));
      }
      debugAjaxResult(ajaxResult);
      response.getWriter().print(ajaxResult);
      return null;
   }

   /**
    * Shared worker for showing the edit-details form. Empty messages mean a first display, so the
    * node's stored details are loaded into the form. Non-empty messages mean a failed update, so
    * the submitted details are kept and the errors are shown. In both cases the form's method is
    * set to updateNodeDetails, so the next post reaches the update handler.
    */
   private ActionForward editNodeDetailsForm(ActionMapping mapping,
                                             ActionForm form,
                                             HttpServletRequest request,
                                             HttpServletResponse response,
                                             ActionMessages messages)
         throws IOException, ServletException {
      debugForm(form);

      TaxonomyForm taxonomyForm = (TaxonomyForm)form;
      // add link of where to create the workarea
      if (taxonomyForm.getIsTaxonomyNode()) {
         // For a taxonomy node, publishes the area vpath that VPathHelper derives from the form's
         // vpath.
         request.setAttribute(BEAN_WORKAREA_VPATH,
                 VPathHelper.getInstance().getAreaVPath(taxonomyForm.getVpath()));
      }
      // Loading is skipped on the error path; otherwise it would overwrite the details the user
      // just submitted.
      if (messages.isEmpty()) {
         try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
            taxonomyForm.setNodeDetails(businessTaxonomy.getNodeDetails(taxonomyForm.getVpath(),
                                                                        taxonomyForm.getNodeId()));
         } catch (Exception e) {
            setStackTrace(request, e);
            // A load failure adds a read error, and the form is still shown with whatever details
            // it already held.
            messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_READ));
         }
      }
      if (!messages.isEmpty()) {
         saveMessages(request, messages);
      }
      // The method is set on both paths, so a form shown again after an error still posts to
      // updateNodeDetails.
      taxonomyForm.setMethod(METHOD_UPDATE_NODE_DETAILS);
      debugAttributes(request);
      return mapping.findForward(TARGET_NODE_DETAILS_FORM);
   }

   /**
    * Entry point for first display: passing an empty message set makes the worker load the node's
    * current details.
    */
   public ActionForward editNodeDetailsForm(ActionMapping mapping,
                                            ActionForm form,
                                            HttpServletRequest request,
                                            HttpServletResponse response)
         throws IOException, ServletException {
      return editNodeDetailsForm(mapping, form, request, response, new ActionMessages());
   }

   /**
    * Taxonomy details share the node update path; the form's isTaxonomyNode flag decides which
    * follow-up method and changed set result.
    */
   public ActionForward updateTaxonomyDetails(ActionMapping mapping,
                                              ActionForm form,
                                              HttpServletRequest request,
                                              HttpServletResponse response)
         throws IOException, ServletException {
      return updateNodeDetails(mapping, form, request, response);
   }

   /**
    * Saves edited details when the taxonomy is writeable; otherwise it records Locked. On success
    * it publishes the changed nodes and the follow-up method, then forwards to iframeDone. Any
    * message sends the user back to the edit form through the private editNodeDetailsForm, which
    * keeps the submitted details.
    */
   public ActionForward updateNodeDetails(ActionMapping mapping,
                                          ActionForm form,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
         throws IOException, ServletException {
      debugForm(form);

      TaxonomyForm taxonomyForm = (TaxonomyForm)form;
      ActionMessages messages = new ActionMessages();
      try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessTaxonomy businessTaxonomy = lsContext.getBusinessTaxonomy();
            if (businessTaxonomy.isTaxonomyWriteable(taxonomyForm.getVpath())) {
               Set changedNodes = businessTaxonomy.updateNodeDetails(taxonomyForm.getVpath(),
                                                                     taxonomyForm.getNodeId(),
                                                                     taxonomyForm.getNodeDetails());
               if (taxonomyForm.getIsTaxonomyNode()) {
                  // For a taxonomy node, the Set returned by the business layer is replaced by one
                  // holding just the vpath, paired with getTaxonomies so the root list is
                  // refreshed.
                  changedNodes = new HashSet();
                  changedNodes.add(taxonomyForm.getVpath());
                  taxonomyForm.setMethod(METHOD_GET_TAXONOMIES);
               } else {
                  taxonomyForm.setMethod(METHOD_GET_NODE_CHILDREN);
               }
               request.setAttribute(BEAN_CHANGED_NODES, changedNodes);
            } else {
               messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_LOCKED));
            }
      } catch (Exception e) {
         setStackTrace(request, e);
         // The form is logged because this is the only record of the inputs that failed to save;
         // the form is cast before the try so the catch can reach it.
         mLogger.error(taxonomyForm.toString());
         messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_WRITE));
      }
      if (!messages.isEmpty()) {
         return editNodeDetailsForm(mapping, form, request, response, messages);
      }
      debugAttributes(request);
      return mapping.findForward(TARGET_IFRAME_DONE);
   }

   /**
    * Shared worker for the new-node form. On first display it installs a fresh NodeTreeNode that
    * allows children, turns the clicked node into the target and clears nodeId, then sets the
    * method to createNode. On the error path it only saves the messages, so the submitted details
    * and ids stay as they were.
    */
   private ActionForward createNodeForm(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response,
                                        ActionMessages messages)
         throws IOException, ServletException {
      debugForm(form);

      TaxonomyForm taxonomyForm = (TaxonomyForm)form;
      // add link of where to create the workarea
      if (taxonomyForm.getIsTaxonomyNode()) {
         request.setAttribute(BEAN_WORKAREA_VPATH,
                 VPathHelper.getInstance().getAreaVPath(taxonomyForm.getVpath()));
      }
      if (messages.isEmpty()) {
         NodeTreeNode taxonomyNode = new NodeTreeNode();
         taxonomyNode.setAllowChildren(true);
         taxonomyForm.setNodeDetails(taxonomyNode);
         // The copy must come before nodeId is cleared. For example, nodeId "N" becomes
         // targetNodeId "N" and nodeId "", so createNode places the new node relative to N.
         taxonomyForm.setTargetNodeId(taxonomyForm.getNodeId()); // make sure we have the id of target
         taxonomyForm.setNodeId("");
         taxonomyForm.setMethod(METHOD_CREATE_NODE);
      } else {
         saveMessages(request, messages);
      }
      debugAttributes(request);
      return mapping.findForward(TARGET_NODE_DETAILS_FORM);
   }

   /**
    * Entry point for first display: passing an empty message set makes the worker prepare a blank
    * node.
    */
   public ActionForward createNodeForm(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
         throws IOException, ServletException {
      return createNodeForm(mapping, form, request, response, new ActionMessages());
   }

   /**
    * Stores the node id whose children view loads automatically into the session preferences, then
    * persists them through the preferences business object. The reply is empty on success or
    * "error" on failure, and ajaxResponse sends it.
    */
   public ActionForward setTaxonomyViewChildren(ActionMapping mapping,
                                                ActionForm form,
                                                HttpServletRequest request,
                                                HttpServletResponse response)
         throws IOException, ServletException {
      response.setContentType("text/plain; charset=UTF-8");
      String ajaxResult = "";
      try {
         TaxonomyForm taxonomyForm = (TaxonomyForm)form;
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         Preferences prefs = lsContext.getSession().getPreferences();
         prefs.setTaxonomyViewChildren(taxonomyForm.getNodeId());
         lsContext.getBusinessPreferences().updatePreferences(prefs);
      } catch (Exception e) {
         mLogger.error("ajax call failed", e);
         ajaxResult = "error";
      }
      return ajaxResponse(ajaxResult, response);
   }

   /**
    * Same pattern as setTaxonomyViewChildren, storing the node id whose details view loads
    * automatically; the editor reads this value back as the auto-load details id.
    */
   public ActionForward setTaxonomyViewDetails(ActionMapping mapping,
                                               ActionForm form,
                                               HttpServletRequest request,
                                               HttpServletResponse response)
         throws IOException, ServletException {
      response.setContentType("text/plain; charset=UTF-8");
      String ajaxResult = "";
      try {
         TaxonomyForm taxonomyForm = (TaxonomyForm)form;
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         Preferences prefs = lsContext.getSession().getPreferences();
         prefs.setTaxonomyViewDetails(taxonomyForm.getNodeId());
         lsContext.getBusinessPreferences().updatePreferences(prefs);
      } catch (Exception e) {
         mLogger.error("ajax call failed", e);
         ajaxResult = "error";
      }
      return ajaxResponse(ajaxResult, response);
   }

   /**
    * Records a node as open in the preferences and sets the taxonomy purge flag before persisting;
    * the reply is empty or "error".
    */
   public ActionForward setTaxonomyNodeOpen(ActionMapping mapping,
                                            ActionForm form,
                                            HttpServletRequest request,
                                            HttpServletResponse response)
           throws IOException, ServletException {
      response.setContentType("text/plain; charset=UTF-8");
      String ajaxResult = "";
      try {
         TaxonomyForm taxonomyForm = (TaxonomyForm)form;
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         Preferences prefs = lsContext.getSession().getPreferences();
         prefs.setTaxonomyNodeOpen(taxonomyForm.getNodeId());
         // The purge flag is set together with the open state, so both are saved in the same
         // updatePreferences call.
         prefs.setTaxonomyPurge(true);
         lsContext.getBusinessPreferences().updatePreferences(prefs);
      } catch (Exception e) {
         mLogger.error("ajax call failed", e);
         ajaxResult = "error";
      }
      return ajaxResponse(ajaxResult, response);
    }

   /**
    * Mirror of setTaxonomyNodeOpen: records the node as shut, also sets the purge flag, and
    * persists both in one update.
    */
   public ActionForward setTaxonomyNodeShut(ActionMapping mapping,
                                            ActionForm form,
                                            HttpServletRequest request,
                                            HttpServletResponse response)
           throws IOException, ServletException {
      response.setContentType("text/plain; charset=UTF-8");
      String ajaxResult = "";
      try {
         TaxonomyForm taxonomyForm = (TaxonomyForm)form;
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         Preferences prefs = lsContext.getSession().getPreferences();
         prefs.setTaxonomyNodeShut(taxonomyForm.getNodeId());
         prefs.setTaxonomyPurge(true);
         lsContext.getBusinessPreferences().updatePreferences(prefs);
      } catch (Exception e) {
         mLogger.error("ajax call failed", e);
         ajaxResult = "error";
      }
      return ajaxResponse(ajaxResult, response);
   }

   /**
    * Indexes the taxonomy identified by the form's nodeId field, which the debug log labels as the
    * vpath. Unlike the other plain-text handlers, it sets no content type before replying with an
    * empty string or "error".
    */
   public ActionForward saveTaxonomy(ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response)
           throws IOException, ServletException {
      String ajaxResult = "";
      try {
         TaxonomyForm taxonomyForm = (TaxonomyForm)form;
         // The isDebugEnabled guard means the message string is built only when debug logging is
         // on.
         if (mLogger.isDebugEnabled()) mLogger.debug("taxonomy vpath " + taxonomyForm.getNodeId());
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         lsContext.getBusinessTaxonomy().indexTaxonomy(taxonomyForm.getNodeId());
      } catch (Exception e) {
         mLogger.error("ajax call failed", e);
         ajaxResult = "error";
      }
      return ajaxResponse(ajaxResult, response);
   }

}
