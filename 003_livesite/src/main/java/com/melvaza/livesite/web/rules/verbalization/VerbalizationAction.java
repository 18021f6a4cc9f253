/*
 * Struts dispatch controller for the business-rule condition and action editors. create and
 * createAction prepare a blank editor, edit and editAction load an existing rule asset, save and
 * saveActions persist the posted JSON, and verbalization returns one verbalization definition. The
 * page-loading methods put the vpath, resource root and category list on the request and forward
 * to a view chosen by the UI context reported by WhichUIContext. The mutating and lookup methods
 * instead write a JsonResponse directly and return a null forward. Before an existing asset is
 * shown, checkVerbalization checks that every verbalization it uses is still among the available
 * categories.
 */
package com.melvaza.livesite.web.rules.verbalization;

import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.rules.verbalizer.Verbalization;
import com.melvaza.livesite.rules.verbalizer.builder.VerbalizationException;
import com.melvaza.livesite.rules.verbalizer.json.VerbalizationSelector;
import com.melvaza.livesite.rules.verbalizer.json.state.Action;
import com.melvaza.livesite.rules.verbalizer.json.state.Conditions;
import com.melvaza.livesite.rules.verbalizer.json.state.State;
import com.melvaza.livesite.ui.EditMode;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.util.JsonResponse;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.access.WhichUIContext;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * The VerbalizationAction is a Controller for creating, editing and saving
 * business rule conditions and actions and their verbalizations.
 */
public class VerbalizationAction extends LivesiteAction {

    /** Verbalization message resource key */
    private static final String MESSAGE_RESOURCE_ERROR_DUPLICATE_CONDITION = "Conditions.Error.Create.DuplicateName";
    
    /** Verbalization message resource key */
    private static final String MESSAGE_RESOURCE_ERROR_DUPLICATE_ACTION = "Actions.Error.Create.DuplicateName";

    /** Verbalization message resource key */
    private static final String MESSAGE_RESOURCE_ERROR_SAVE_CONDITION = "Conditions.Error.Save";
    
    /** Verbalization message resource key */
    private static final String MESSAGE_RESOURCE_ERROR_SAVE_ACTION = "Actions.Error.Save";
  
    /** Verbalization message resource key */
    private static final String MESSAGE_RESOURCE_ERROR_GENERAL_CONDITION = "Conditions.Error.General";
    
    /** Verbalization message resource key */
    private static final String MESSAGE_RESOURCE_ERROR_GENERAL_ACTION = "Actions.Error.General";

    /** Verbalization message resource key */
    private static final String MESSAGE_RESOURCE_ERROR_VERBALIZATION = "Actions.Error.Edit.Verbalization";

    /** Verbalization errors JSP property  to be process by javascript for
     * output to user's page */
    private static final String ERROR_JSON = "errorJson";
    
    /**
     * Forward names for the condition editor, the action editor and their variants for the "ccstd"
     * UI; each pair is picked by comparing the UI context to "ccstd".
     */
    private static final String SUCCESS = "success";
    
    private static final String SUCCESS_CCSTD = "success_ccstd";
    
    private static final String SUCCESS_ACTIONS = "successActions";
    
    private static final String SUCCESS_ACTIONS_CCSTD = "successActions_ccstd";
        
    public VerbalizationAction() {
        super();
    } 

    /**
     * Loads the condition categories for a new condition. The resource root comes from the form's
     * vpath, while the "vpath" attribute is copied from the raw request parameter.
     */
    public ActionForward create(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        
        try {
            VerbalizationForm vForm = (VerbalizationForm)form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessRules businessRules = lsContext.getBusinessRules();
            
            ContextSet cs = lsContext.getContextSet();
    		// Passing true to getContext presumably creates the context if it is absent; the
    		// returned UI name then selects the forward.
    		WhichUIContext whichUiCtx = (WhichUIContext) cs.getContext(
    				WhichUIContext.class, true);
    		String uiCtx = whichUiCtx.getWhichUI();
            request.setAttribute("verbalization.list",  JsonUtils.toJson(businessRules.getConditionCategories()) );
            String resourceRoot = VPathHelper.getInstance().getRulesFilesDir(vForm.getVpath());
            request.setAttribute("resourceRoot", resourceRoot);
            request.setAttribute("vpath", request.getParameter("vpath"));
            // Only the exact string "ccstd" selects the ccstd view; any other UI name falls back
            // to the default view.
            return uiCtx.equals("ccstd") ? mapping.findForward(SUCCESS_CCSTD) : mapping.findForward(SUCCESS);
        
        } catch (Exception e) {
            // On failure no page is forwarded. A JSON error using the save-condition message is
            // written instead, because jsonResponse returns null.
            ActionMessages messages = new ActionMessages();
            messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR_SAVE_CONDITION));
            mLogger.error("Failed to create condition",e);
            return jsonResponse(request, response, messages);
        } 
    }

    /**
     * Mirrors create, but supplies action categories and the action forwards, and reports failures
     * with the save-action message.
     */
    public ActionForward createAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        
        try {
            VerbalizationForm vForm = (VerbalizationForm)form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            ContextSet cs = lsContext.getContextSet();
    		WhichUIContext whichUiCtx = (WhichUIContext) cs.getContext(
    				WhichUIContext.class, true);
    		String uiCtx = whichUiCtx.getWhichUI();
            BusinessRules businessRules = lsContext.getBusinessRules();
            request.setAttribute("verbalization.list",  JsonUtils.toJson(businessRules.getActionCategories()) );
            String resourceRoot = VPathHelper.getInstance().getRulesFilesDir(vForm.getVpath());
            request.setAttribute("resourceRoot", resourceRoot);
            request.setAttribute("vpath", request.getParameter("vpath"));
            return uiCtx.equals("ccstd") ? mapping.findForward(SUCCESS_ACTIONS_CCSTD) : mapping.findForward(SUCCESS_ACTIONS);
        } catch (Exception e) {
            ActionMessages messages = new ActionMessages();
            messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR_SAVE_ACTION));
            mLogger.error("Failed to create action",e);
            return jsonResponse(request, response, messages);
        } 
    }
    
    /**
     * Loads an existing condition set into the editor. Errors here do not abort the page: they are
     * turned into JSON under ERROR_JSON so the page still renders and its script can show them.
     */
    public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        VerbalizationForm vForm = (VerbalizationForm)form;
        String resourceRoot = VPathHelper.getInstance().getRulesFilesDir(vForm.getVpath());
        
        request.setAttribute("resourceRoot", resourceRoot);
        String vpath = request.getParameter("vpath");
        String injectionModeNone = request.getParameter("injection.mode.none");
        // This runs outside the try block, so the editMode parameter has to be present or the
        // exception escapes to Struts. In duplicate mode the vpath attribute is cut back to its
        // parent folder; for example "/rules/a/cond.xml" becomes "/rules/a", so the copy is saved
        // beside the original.
        if(request.getParameter("editMode").equals("duplicate")){
        	vpath = vpath.substring(0, vpath.lastIndexOf("/"));
        }
        request.setAttribute("vpath", vpath);
        // The default "ccpro" means that if the context lookup fails, the non-ccstd forward is
        // still chosen below.
        String uiCtx = "ccpro";
        try {
        	LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        	ContextSet cs = lsContext.getContextSet();
        	WhichUIContext whichUiCtx = (WhichUIContext) cs.getContext(
        			WhichUIContext.class, true);
        	uiCtx = whichUiCtx.getWhichUI();
        	BusinessRules businessRules = lsContext.getBusinessRules();
        	
        	// The conditions are read from the form's vpath, not the trimmed request vpath, so
        	// duplicate mode still loads the original asset's content.
        	State state = businessRules.getConditions(vForm.getVpath());
        	
        	JsonResponse jResponse = businessRules.getConditionCategories();

        	// The check runs before any attribute is set, so an asset with an unknown
        	// verbalization leaves neither the list nor the conditions on the request, only the
        	// error JSON.
        	checkVerbalization((List<VerbalizationSelector>)jResponse.get("verbalizations"),state);
        	
        	request.setAttribute("verbalization.list",  JsonUtils.toJson(jResponse));
        	request.setAttribute("conditions", state.toJson());
        }catch (Exception e) {
        	mLogger.error("Failed to get conditions", e);
        	ActionMessages messages = new ActionMessages();
        	// Only the INVALID_VERBALIZATION business code gets the specific edit message; every
        	// other exception shows the general condition error.
        	if (e instanceof BusinessException && ((BusinessException)e).getErrorCode() == BusinessErrors.INVALID_VERBALIZATION){
        		messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR_VERBALIZATION));
        	} else {
        		messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR_GENERAL_CONDITION));
        	}
        	request.setAttribute(ERROR_JSON, getJsonResponse(request,  messages).toJson());
        }
        // In the ccstd UI, injection.mode.none="true" falls back to the default view; a missing
        // parameter or any other value keeps the ccstd view.
        if (uiCtx.equals("ccstd")){
        	if (injectionModeNone != null && injectionModeNone.equals("true")){
        		return mapping.findForward(SUCCESS);
        	} else
        		return mapping.findForward(SUCCESS_CCSTD);
    	}else
    		return mapping.findForward(SUCCESS);
    }
    
    /**
     * Same flow as edit, but loads a single action through getAction, validates it against the
     * action categories and exposes it as "state" instead of "conditions".
     */
    public ActionForward editAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        VerbalizationForm vForm = (VerbalizationForm)form;
        String resourceRoot = VPathHelper.getInstance().getRulesFilesDir(vForm.getVpath());
        request.setAttribute("resourceRoot", resourceRoot);
        request.setAttribute("vpath", request.getParameter("vpath"));
        
        String vpath = request.getParameter("vpath");
        String injectionModeNone = request.getParameter("injection.mode.none");
        if(request.getParameter("editMode").equals("duplicate")){
        	vpath = vpath.substring(0, vpath.lastIndexOf("/"));
        }
        request.setAttribute("vpath", vpath);
        String uiCtx = "ccpro";
        try {
        	LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        	ContextSet cs = lsContext.getContextSet();
        	WhichUIContext whichUiCtx = (WhichUIContext) cs.getContext(
        			WhichUIContext.class, true);
        	uiCtx = whichUiCtx.getWhichUI();
        	BusinessRules businessRules = lsContext.getBusinessRules();
        	State state = businessRules.getAction(vForm.getVpath());        	
        	JsonResponse jResponse = businessRules.getActionCategories();                
        	checkVerbalization((List<VerbalizationSelector>)jResponse.get("verbalizations"),state);

        	request.setAttribute("state", state.toJson());
        	request.setAttribute("verbalization.list",  JsonUtils.toJson(jResponse));
        }catch (Exception e) {
        	mLogger.error("Failed to get action", e);
        	ActionMessages messages = new ActionMessages();
        	if (e instanceof BusinessException && ((BusinessException)e).getErrorCode() == BusinessErrors.INVALID_VERBALIZATION){
        		messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR_VERBALIZATION));
        	} else {
        		messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR_GENERAL_ACTION));
        	}
        	
        	request.setAttribute(ERROR_JSON, getJsonResponse(request,  messages).toJson());
        }
        // Same forward choice as edit: ccstd without injection.mode.none="true" selects the ccstd
        // action view, and every other case selects the default action view.
        if (uiCtx.equals("ccstd")){
        	if (injectionModeNone != null && injectionModeNone.equals("true")){
        		return mapping.findForward(SUCCESS_ACTIONS);
        	}else
        		return mapping.findForward(SUCCESS_ACTIONS_CCSTD);
    	}else
    		return mapping.findForward(SUCCESS_ACTIONS);
        
    }
    
    /**
     * Throws a BusinessException (code 999) if the state uses a verbalization
     * that is not among the available categories.
     * @param cats
     * @param state
     */
    protected void checkVerbalization(List<VerbalizationSelector> cats, State state){
    	// Membership is tested with List.contains, so matching depends on VerbalizationSelector's
    	// equals. The check stops at the first selector that is not found; a state with no
    	// selectors always passes.
    	Iterator<VerbalizationSelector> i = state.getVerbalizationSelectors();
    	while (i.hasNext()){
    		VerbalizationSelector vs = i.next();
    		if (!cats.contains(vs)){
    			throw new BusinessException(BusinessErrors.INVALID_VERBALIZATION, "can't edit rule asset dues to invalid verbalization " + vs.getId());
    		}
    	}    	
    }

    /**
     * Stores the posted "conditions" JSON. The form's edit mode equal to the EDIT name means
     * update, and any other value means insert. Success writes an empty, non-error JsonResponse.
     */
    public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        
        try {
            VerbalizationForm vForm = (VerbalizationForm)form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessRules businessRules = lsContext.getBusinessRules();

            if(vForm.getEditMode().equals(EditMode.EDIT.getName())){
                // The Conditions object is built from the raw parameter with the rules'
                // verbalization builder, so malformed JSON fails here and is caught as a general
                // save error.
                businessRules.updateConditions(vForm.getVpath(), new Conditions (request.getParameter("conditions"), businessRules.getVerbalizationBuilder()));
            }else{
                businessRules.insertConditons(vForm.getVpath(),new Conditions (request.getParameter("conditions"), businessRules.getVerbalizationBuilder()));
            }
            
            
            return jsonResponse(request, response, null);
        } catch (BusinessException e) {
            ActionMessages messages = new ActionMessages();
            // A DUPLICATE_RECORD code gets the duplicate-name message; other business errors use
            // the generic save-condition message.
            if (e.getErrorCode() == BusinessErrors.DUPLICATE_RECORD){
                messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR_DUPLICATE_CONDITION));
            } else
                messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR_SAVE_CONDITION));
            mLogger.error("Failed to save conditions", e);
            return jsonResponse(request, response, messages);
        } catch (Exception e) {
            ActionMessages messages = new ActionMessages();
            messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR_SAVE_CONDITION));
            mLogger.error("Failed to save conditions",e);
            return jsonResponse(request, response, messages);
        } 
    }
    
    /**
     * Same as save, but parses the "actions" parameter into an Action and reports duplicate or
     * failed saves with the action message keys.
     */
    public ActionForward saveActions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        
        try {
            VerbalizationForm vForm = (VerbalizationForm)form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessRules businessRules = lsContext.getBusinessRules();

            if(vForm.getEditMode().equals(EditMode.EDIT.getName())){
                businessRules.updateAction(vForm.getVpath(), new Action (request.getParameter("actions"), businessRules.getVerbalizationBuilder()));
            }else{
                businessRules.insertAction(vForm.getVpath(),new Action (request.getParameter("actions"), businessRules.getVerbalizationBuilder()));
            }
            
            
            return jsonResponse(request, response, null);
        } catch (BusinessException e) {
            ActionMessages messages = new ActionMessages();
            if (e.getErrorCode() == BusinessErrors.DUPLICATE_RECORD){
                messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR_DUPLICATE_ACTION));
            } else
                messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR_SAVE_ACTION));
            mLogger.error("Failed to save actions", e);
            return jsonResponse(request, response, messages);
        } catch (Exception e) {
            ActionMessages messages = new ActionMessages();
            messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR_SAVE_ACTION));
            mLogger.error("Failed to save actions",e);
            return jsonResponse(request, response, messages);
        } 
    }

    /**
     * Looks up a verbalization by the form's name and the request locale, and returns its JSON
     * object under the key "verbalization". The name is read before the try so the error message
     * can include it.
     */
    public ActionForward verbalization(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        
        VerbalizationForm vForm = (VerbalizationForm)form;
        String name = vForm.getName();
        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessRules businessRules = lsContext.getBusinessRules();
            Verbalization v = businessRules.getVerbalization(name, request.getLocale());
            return jsonResponse(request, response,  "verbalization", v.getJsonObject(), null); 
        } catch (Exception e) {
            ActionMessages messages = new ActionMessages();
            messages.add("insertError", new ActionMessage("Conditions.Error.Verbalization", name));
            mLogger.error("Failed to get verbalization", e);
            // Only when the wrapped cause is a VerbalizationException carrying violations are
            // those violations returned under "violations" together with the error message. Every
            // other failure returns just the error message.
            if ( e.getCause() instanceof VerbalizationException){
                VerbalizationException ve = (VerbalizationException)e.getCause();
                if (ve.hasViolations()){
                   return jsonResponse(request, response,  "violations", ve.getViolations(), messages);
                }
            }
            return jsonResponse(request, response, messages);
        } 
    }
    
    
}
