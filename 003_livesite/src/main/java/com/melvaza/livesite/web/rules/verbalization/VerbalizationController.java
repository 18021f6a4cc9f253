/*
 * Handles the rule-editing endpoints under /rules/verbalization for both conditions and actions.
 * The create and createAction handlers load the available categories. The edit and editAction
 * handlers load an existing State, check it with checkVerbalization and expose it as JSON. The
 * save and saveActions handlers turn posted JSON into Conditions or Action and insert or update it
 * depending on the form's edit mode. The verbalization handler fetches a single verbalization. In
 * the create and edit handlers, the UI name from WhichUIContext picks the response: "estudio" gets
 * a JSON object written straight to the body with null returned, and other values get a JSP view
 * name. Failures are reported as message keys under "insertError".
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
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.util.JsonResponse;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.access.WhichUIContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 *
 * VerbalizationController handles requests from client for verbalization fetch,
 * conditions fetch and save.
 *
 */
@Controller
@RequestMapping("/rules/verbalization")
public class VerbalizationController extends LivesiteController {

	/**
	 * These are message resource keys, not display text; each failure path puts one of them under
	 * "insertError" in the error map.
	 */
	private static final String MESSAGE_RESOURCE_ERROR_DUPLICATE_CONDITION = "Conditions.Error.Create.DuplicateName";
    private static final String MESSAGE_RESOURCE_ERROR_DUPLICATE_ACTION = "Actions.Error.Create.DuplicateName";
	private static final String MESSAGE_RESOURCE_ERROR_SAVE_CONDITION = "Conditions.Error.Save";
    private static final String MESSAGE_RESOURCE_ERROR_SAVE_ACTION = "Actions.Error.Save";
    private static final String MESSAGE_RESOURCE_ERROR_GENERAL_CONDITION = "Conditions.Error.General";
    private static final String MESSAGE_RESOURCE_ERROR_GENERAL_ACTION = "Actions.Error.General";
    private static final String MESSAGE_RESOURCE_ERROR_VERBALIZATION = "Actions.Error.Edit.Verbalization";
	/**
	 * The edit and editAction handlers store their serialized error JSON under this request
	 * attribute, so the view they still return can show the failure.
	 */
	private static final String ERROR_JSON = "errorJson";
	/**
	 * These are view names returned to Spring MVC; the _ccstd variants are chosen only when the UI
	 * context is "ccstd", and the plain ones are used otherwise.
	 */
	private static final String SUCCESS = "/Rules/Conditions/ConditionsLoader_ccpro";
    private static final String SUCCESS_CCSTD = "/Rules/Conditions/ConditionsLoader_ccstd";
	private static final String SUCCESS_ACTIONS = "/Rules/Actions/ActionsLoader_ccpro";
    private static final String SUCCESS_ACTIONS_CCSTD = "/Rules/Actions/ActionsLoader_ccstd";
	/**
	 * Each of these names is used both as a request attribute for the JSP and as a key in the JSON
	 * object written for the "estudio" UI.
	 */
	private static final String VERBALIZATION_LIST = "verbalizationList";
	private static final String RESOURCE_ROOT = "resourceRoot";
	private static final String V_PATH = "vpath";
	private static final String STATE="state";
	private static final String CONDITIONS = "conditions";
	/**
	 * These substrings are searched for in the posted conditions JSON; if either appears, save
	 * rewrites the timezone field values before parsing.
	 */
	private static final String CLIENT_DATE_TIME_XML = "conditions/client-date-time.xml";
	private static final String CLIENT_TIME_XML = "conditions/client-time.xml";
	/**
	 * These are the property names walked by updateTimeZoneRequestParam, in nesting order:
	 * statements, then paragraphs, then sentences, then fields.
	 */
	private static final String STATEMENTS = "statements";
	private static final String PARAGRAPHS = "paragraphs";
	private static final String SENTENCES = "sentences";
	private static final String VERBALIZATION = "verbalization";
	private static final String FIELDS = "fields";

    /**
     * Prepare to add conditions.
     *
     *
     * @param vForm
     *            form bean that carries the request data
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     * @return String JSP for incoming request
     */
    @RequestMapping("/create")
    public String create(@ModelAttribute("vForm") VerbalizationForm vForm, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
    	// It starts empty so the catch block can compare it even when the failure happens before
    	// the UI context is read; in that case the error goes out through jsonResponse.
    	String uiCtx="";
    	try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessRules businessRules = lsContext.getBusinessRules();

            ContextSet cs = lsContext.getContextSet();
            WhichUIContext whichUiCtx = (WhichUIContext) cs.getContext(WhichUIContext.class, true);
            uiCtx = whichUiCtx.getWhichUI();

            // The categories are serialized once and reused for both the request attribute and the
            // "estudio" JSON payload.
            String conditionCategories = JsonUtils.toJson(businessRules.getConditionCategories());
                // pass the json string to jsp to process
                request.setAttribute(VERBALIZATION_LIST, conditionCategories);

                // The resource root comes from the form-bound vpath, whereas the vpath attribute
                // set below is copied from the raw request parameter.
                String resourceRoot = VPathHelper.getInstance().getRulesFilesDir(vForm.getVpath());
                request.setAttribute(RESOURCE_ROOT, resourceRoot);

                String vPathString = request.getParameter(V_PATH);
                request.setAttribute(V_PATH, vPathString);

                // The content type is set before the branch, so the "estudio" JSON body is also
                // sent under this header.
                response.setContentType("text/xml; charset=UTF-8");

                // For "estudio" the payload is written directly to the response and null is
                // returned instead of a view name.
                if (uiCtx.equals("estudio")) {
                    HashMap<String, String> estudioMessages = new HashMap<>();
                    estudioMessages.put(VERBALIZATION_LIST, conditionCategories);
                    estudioMessages.put(RESOURCE_ROOT, resourceRoot);
                    estudioMessages.put(V_PATH, vPathString);
            		response.getWriter().write(new JSONObject(estudioMessages).toString());
                	return null;
            	}

                // For example, "ccstd" yields SUCCESS_CCSTD; any other value, such as "ccpro",
                // yields SUCCESS.
                return uiCtx.equals("ccstd") ? SUCCESS_CCSTD : SUCCESS;
		} catch (Exception e) {
			// Any failure, including one while reading the UI context, is reported with the
			// save-condition key.
			HashMap<String, String> messages = new HashMap<>();

            messages.put("insertError", MESSAGE_RESOURCE_ERROR_SAVE_CONDITION);
            mLogger.error("Failed to create condition", e);

            if (uiCtx.equals("estudio"))
            {
	            response.getWriter().write(new JSONObject(messages).toString());
        		return null;
    		}

    		return jsonResponse(request, response, messages);
		}
    }


    /**
     * Prepare to add action.
     *
     *
     * @param vForm
     *            form bean that carries the request data
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     * @return String JSP for incoming request
     */
    @RequestMapping("/createAction")
    public String createAction(@ModelAttribute("vForm") VerbalizationForm vForm, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
    	// As in create, an empty value makes an early failure fall through to jsonResponse rather
    	// than the "estudio" branch.
    	String uiCtx="";
    	try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

            ContextSet cs = lsContext.getContextSet();
            WhichUIContext whichUiCtx = (WhichUIContext) cs.getContext(WhichUIContext.class, true);
            uiCtx = whichUiCtx.getWhichUI();

			BusinessRules businessRules = lsContext.getBusinessRules();

            String actionCategories = JsonUtils.toJson(businessRules.getActionCategories());
            // pass the json string to jsp to process
            request.setAttribute(VERBALIZATION_LIST, actionCategories);

            String resourceRoot = VPathHelper.getInstance().getRulesFilesDir(vForm.getVpath());
            request.setAttribute(RESOURCE_ROOT, resourceRoot);

            String vPathString = request.getParameter(V_PATH);
            request.setAttribute(V_PATH, vPathString);

            response.setContentType("text/xml; charset=UTF-8");

            if (uiCtx.equals("estudio")) {
        		HashMap<String, String> messages = new HashMap<>();
        		messages.put(VERBALIZATION_LIST, actionCategories);
        		messages.put(RESOURCE_ROOT, resourceRoot);
        		messages.put(V_PATH, vPathString);
            	response.getWriter().write(new JSONObject(messages).toString());
            	return null;
        	}

            // "ccstd" selects SUCCESS_ACTIONS_CCSTD; every other UI value selects SUCCESS_ACTIONS.
            return uiCtx.equals("ccstd") ? SUCCESS_ACTIONS_CCSTD : SUCCESS_ACTIONS;
		} catch (Exception e) {
        	HashMap<String, String> messages = new HashMap<>();

            messages.put("insertError", MESSAGE_RESOURCE_ERROR_SAVE_ACTION);
			mLogger.error("Failed to create action", e);

			if (uiCtx.equals("estudio")) {
	            response.getWriter().write(new JSONObject(messages).toString());
				return null;
			}

			return jsonResponse(request, response, messages);
		}
    }

    /**
     * Called from client to get conditions and list of verbalizations
     *
     * @param vForm
     *            form bean that carries the request data
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     * @return String JSP for incoming request
     */
    @RequestMapping("/edit")
    public String edit(@ModelAttribute("vForm") VerbalizationForm vForm, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

    	// This runs outside the try block, so an exception here propagates out of the method
    	// instead of becoming error JSON.
    	String resourceRoot = VPathHelper.getInstance().getRulesFilesDir(vForm.getVpath());
        request.setAttribute(RESOURCE_ROOT, resourceRoot);

        String vpath = request.getParameter(V_PATH);
        String injectionModeNone = request.getParameter("injection.mode.none");
        
        // In duplicate mode the last path segment is dropped, so the view receives the parent
        // folder; for example, "a/b/c" becomes "a/b". The value comes from the request parameter,
        // not the form.
        if (request.getParameter("editMode").equals("duplicate"))
        {
        	vpath = vpath.substring(0, vpath.lastIndexOf("/"));
        }
        
        request.setAttribute("vpath", vpath);

        // It defaults to "ccpro" so that, if the lookup fails, the code after the catch still
        // returns SUCCESS.
        String uiCtx = "ccpro";
        HashMap<String, String> messages = new HashMap<>();
        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            // get current UI context
            ContextSet cs = lsContext.getContextSet();
            WhichUIContext whichUiCtx = (WhichUIContext) cs.getContext(WhichUIContext.class, true);
            uiCtx = whichUiCtx.getWhichUI();

            BusinessRules businessRules = lsContext.getBusinessRules();

            // get conditions details (passes in the original vpath, not the new
            // processed version)
            State state = businessRules.getConditions(vForm.getVpath());

            // Make sure the conditions verbalizations is correct
            JsonResponse jResponse = businessRules.getConditionCategories();
            // If the state uses an unknown verbalization, this throws before the list and
            // conditions attributes are set, so the catch block only sets ERROR_JSON.
            checkVerbalization((List<VerbalizationSelector>) jResponse.get("verbalizations"), state);
            // get list of verbalizations and categories
            String conditionCategories = JsonUtils.toJson(jResponse);
                // pass the json string to jsp to process
                request.setAttribute(VERBALIZATION_LIST, conditionCategories);
                // The state JSON is computed once and used for both the request attribute and the
                // "estudio" payload.
                String stateJsonString = state.toJson();
                    // pass the json string to jsp to process
                    request.setAttribute(CONDITIONS, stateJsonString);
                    response.setContentType("text/xml; charset=UTF-8");
                    
                    // The "estudio" success path returns here inside the try block; an "estudio"
                    // failure instead falls through to the write after the catch.
                    if (uiCtx.equals("estudio")) {
                		messages = new HashMap<>();
                		messages.put(VERBALIZATION_LIST, conditionCategories);
                		messages.put(CONDITIONS, stateJsonString);
                		messages.put(RESOURCE_ROOT, resourceRoot);
                		messages.put(V_PATH, vpath);
                    	response.getWriter().write(new JSONObject(messages).toString());
                    	return null;
                	}
        } catch (Exception e) {
            mLogger.error("Failed to get conditions", e);
        	messages = new HashMap<>();

        	// An invalid verbalization gets its own key; every other failure gets the general
        	// condition key.
        	if (e instanceof BusinessException && ((BusinessException) e).getErrorCode() == BusinessErrors.INVALID_VERBALIZATION) {
        		messages.put("insertError", MESSAGE_RESOURCE_ERROR_VERBALIZATION);
        	} else {
	            messages.put("insertError", MESSAGE_RESOURCE_ERROR_GENERAL_CONDITION);
        	}

            request.setAttribute(ERROR_JSON, getJsonResponse(request, messages).toJson());
		}

		// Non-"estudio" requests reach this point on success and on failure alike. For "ccstd",
		// injection.mode.none equal to "true" selects the ccpro loader SUCCESS, and anything else,
		// including absence, selects SUCCESS_CCSTD.
		if (uiCtx.equals("ccstd")) {
            if (injectionModeNone != null && injectionModeNone.equals("true")) {
                return SUCCESS;
            } else {
            	return SUCCESS_CCSTD;
            }
        } else if (uiCtx.equals("estudio")) {
    		// "estudio" only gets here after a failure, so messages holds the insertError entry.
    		response.getWriter().write(new JSONObject(messages).toString());
        	return null;
    	}

        return SUCCESS;
    }

    /**
     * Called from client to get action and list of verbalizations
     *
     * @param vForm
     *            form bean that carries the request data
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     * @return String JSP for incoming request
     */
    @RequestMapping("/editAction")
    public String editAction(@ModelAttribute("vForm") VerbalizationForm vForm, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

    	// As in edit, this runs before the try block, so its exceptions are not turned into error
    	// JSON.
    	String resourceRoot = VPathHelper.getInstance().getRulesFilesDir(vForm.getVpath());
        request.setAttribute(RESOURCE_ROOT, resourceRoot);
        // V_PATH and "vpath" are the same attribute name, so the set after the duplicate trim
        // overwrites this untrimmed value.
        request.setAttribute(V_PATH, request.getParameter(V_PATH));        

        String vpath = request.getParameter(V_PATH);
        String injectionModeNone = request.getParameter("injection.mode.none");
        // Duplicate mode keeps only the parent folder, as in edit; for example, "x/y" becomes "x".
        if (request.getParameter("editMode").equals("duplicate"))
        {
        	vpath = vpath.substring(0, vpath.lastIndexOf("/"));
        }
        request.setAttribute("vpath", vpath);

        // This default makes a failed UI lookup end at the SUCCESS_ACTIONS return.
        String uiCtx = "ccpro";
        HashMap<String, String> messages = new HashMap<>();
        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            // get current UI context
            ContextSet cs = lsContext.getContextSet();
            WhichUIContext whichUiCtx = (WhichUIContext) cs.getContext(WhichUIContext.class, true);
            uiCtx = whichUiCtx.getWhichUI();

            BusinessRules businessRules = lsContext.getBusinessRules();

			// get action details (passes in the original vpath, not the new
			// processed version)
			State state = businessRules.getAction(vForm.getVpath());

			// Make sure the action verbalizations is correct
			JsonResponse jResponse = businessRules.getActionCategories();
			// An unknown verbalization throws here, leaving the state and list attributes unset
			// and routing to the invalid-verbalization key.
			checkVerbalization((List<VerbalizationSelector>) jResponse.get("verbalizations"),
					state);
			
			// Actions are exposed under "state", whereas edit uses "conditions" for the same kind
			// of JSON.
			request.setAttribute(STATE, state.toJson());

			// get list of verbalizations and categories
			String actionCategories = JsonUtils.toJson(jResponse);

			// pass the json string to jsp to process
			request.setAttribute(VERBALIZATION_LIST, actionCategories);
			response.setContentType("text/xml; charset=UTF-8");

			if (uiCtx.equals("estudio")) {
            		messages = new HashMap<>();
            		messages.put(VERBALIZATION_LIST, actionCategories);
            		messages.put(STATE, state.toJson());
            		messages.put(RESOURCE_ROOT, resourceRoot);
            		// Unlike the request attribute, this payload entry carries the raw parameter,
            		// not the duplicate-trimmed vpath.
            		messages.put(V_PATH, request.getParameter(V_PATH));
                	response.getWriter().write(new JSONObject(messages).toString());
                	return null;
            	}
			
        } catch (Exception e) {
            mLogger.error("Failed to get action", e);
        	messages = new HashMap<>();

        	if (e instanceof BusinessException && ((BusinessException) e).getErrorCode() == BusinessErrors.INVALID_VERBALIZATION) {
        		messages.put("insertError",
					MESSAGE_RESOURCE_ERROR_VERBALIZATION);
        	} else {
	            messages.put("insertError", MESSAGE_RESOURCE_ERROR_GENERAL_ACTION);
        	}

            request.setAttribute(ERROR_JSON, getJsonResponse(request, messages).toJson());
		}

        // This uses the same selection as edit, but with the action loader views.
        if (uiCtx.equals("ccstd")) {
            if (injectionModeNone != null && injectionModeNone.equals("true")) {
                return SUCCESS_ACTIONS;
            } else {
            	return SUCCESS_ACTIONS_CCSTD;
            }
        } else if (uiCtx.equals("estudio")) {
    		response.getWriter().write(new JSONObject(messages).toString());
        	return null;
    	}

        return SUCCESS_ACTIONS;
    }

    /**
     * Make sure every verbalization used by the state is among the known
     * verbalizations; otherwise the rule asset can't be edited.
     *
     * @param cats
     *            known verbalization selectors
     * @param state
     *            conditions or action to check
     * @throws BusinessException
     *             with error code 999 if a verbalization is not known
     */
    protected void checkVerbalization(List<VerbalizationSelector> cats, State state) {
		// Each selector the state uses is checked with List.contains, so a match depends on
		// VerbalizationSelector equality. The first unknown one aborts the check, and a state with
		// no selectors passes.
		for (Iterator<VerbalizationSelector> i = state.getVerbalizationSelectors(); i
				.hasNext();) {
			VerbalizationSelector vs = i.next();
			if (!cats.contains(vs)) {
				throw new BusinessException(BusinessErrors.INVALID_VERBALIZATION,
						"can't edit rule asset dues to invalid verbalization "
								+ vs.getId());
			}
		}
    }

    /**
     * insert or update condition
     *
     * @param vForm
     *            form bean that carries the request data
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     * @return String JSP for incoming request
     */
    @RequestMapping("/save")
    public String save(@ModelAttribute("vForm") VerbalizationForm vForm, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
    	
        try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);
			BusinessRules businessRules = lsContext.getBusinessRules();
			// A missing "conditions" parameter makes contains throw; the generic catch then
			// reports it as the save-condition error.
			String conditionsString = request.getParameter("conditions");
			// Only payloads that reference one of the client time XML files go through the
			// timezone rewrite.
			if(conditionsString.contains(CLIENT_DATE_TIME_XML) || conditionsString.contains(CLIENT_TIME_XML)) {
				conditionsString  = updateTimeZoneRequestParam(conditionsString);
			}			
			
			// The form defaults to EDIT, so the record is updated unless the client sends another
			// mode; any other value inserts a new record.
			if (vForm.getEditMode().equals(EditMode.EDIT.getName())) {
				businessRules.updateConditions(vForm.getVpath(), new Conditions(
						conditionsString,
						businessRules.getVerbalizationBuilder()));
			} else {
				businessRules.insertConditons(vForm.getVpath(), new Conditions(
						conditionsString,
						businessRules.getVerbalizationBuilder()));
			}
			response.setContentType("text/xml; charset=UTF-8");
			// Passing null messages produces the success response.
			return jsonResponse(request, response, null);
		} catch (BusinessException e) {
			HashMap<String, String> messages = new HashMap<>();

			// A duplicate record gets the duplicate-name key; any other business error gets the
			// generic save key.
			if (e.getErrorCode() == BusinessErrors.DUPLICATE_RECORD) {
				messages.put("insertError",
						MESSAGE_RESOURCE_ERROR_DUPLICATE_CONDITION);
			} else {
				messages.put("insertError", MESSAGE_RESOURCE_ERROR_SAVE_CONDITION);
			}

			mLogger.error("Failed to save conditions", e);

			return jsonResponse(request, response, messages);
		} catch (Exception e) {
        	HashMap<String, String> messages = new HashMap<>();

            messages.put("insertError", MESSAGE_RESOURCE_ERROR_SAVE_CONDITION);

            mLogger.error("Failed to save conditions", e);

            return jsonResponse(request, response, messages);
		}
    }
    

	/**
	 * This parses the conditions JSON and, for each statement, visits only the fields of the first
	 * sentence of the first paragraph. In each field value's string form it replaces "GMT " with
	 * "GMT+"; for example, "GMT 05:30" becomes "GMT+05:30". If parsing fails, the original string
	 * is returned. If a later step throws, the object is already non-null, so its partly rewritten
	 * form is returned.
	 */
	private String updateTimeZoneRequestParam(String conditions) {
		JSONObject jsnobject = null;
		try {
			jsnobject = new JSONObject(conditions);
			JSONArray jsonArray = jsnobject.getJSONArray(STATEMENTS);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONArray paragraph = (JSONArray) jsonArray.getJSONObject(i).get(PARAGRAPHS);
				JSONArray sentence = (JSONArray) paragraph.getJSONObject(0).get(SENTENCES);
				JSONObject fileds = (JSONObject) sentence.getJSONObject(0).get(FIELDS);
				Iterator<String> keysItr = fileds.keys();
				while (keysItr.hasNext()) {
					String key = keysItr.next();
					// Calling toString makes every field value a string, so numbers or nested
					// objects are stored back as text.
					String gmtString = fileds.get(key).toString().replace("GMT ", "GMT+");
					fileds.put(key, gmtString);
				}
			}

		} catch (Exception e) {
			mLogger.error("Failed to update timezone string", e);
		}
		// The original input is returned only when the JSON could not be parsed at all.
		return jsnobject != null ? jsnobject.toString() : conditions;
	}

	/**
	 * insert or update Action
	 *
	 * @param vForm
	 *            form bean that carries the request data
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @return String JSP for incoming request
	 */
	@RequestMapping("/saveActions")
	public String saveActions(@ModelAttribute("vForm") VerbalizationForm vForm, HttpServletRequest request,
					HttpServletResponse response) throws IOException, ServletException {
		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);
			BusinessRules businessRules = lsContext.getBusinessRules();
			// The edit mode decides update or insert, as in save; the action JSON is read from the
			// "actions" parameter.
			if (vForm.getEditMode().equals(EditMode.EDIT.getName())) {
				businessRules.updateAction(
						vForm.getVpath(),
						new Action(request.getParameter("actions"),
								businessRules.getVerbalizationBuilder()));
			} else {
				businessRules.insertAction(
						vForm.getVpath(),
						new Action(request.getParameter("actions"),
								businessRules.getVerbalizationBuilder()));
			}

			response.setContentType("text/xml; charset=UTF-8");

			return jsonResponse(request, response, null);
		}
         catch (BusinessException e) {
			HashMap<String, String> messages = new HashMap<>();

			// A duplicate record gets the duplicate-action key; other business errors get the
			// generic action save key.
			if (e.getErrorCode() == BusinessErrors.DUPLICATE_RECORD) {
				messages.put("insertError",
								MESSAGE_RESOURCE_ERROR_DUPLICATE_ACTION);
			} else {
				messages.put("insertError", MESSAGE_RESOURCE_ERROR_SAVE_ACTION);
			}

			mLogger.error("Failed to save conditions", e);

			return jsonResponse(request, response, messages);
		}
         catch (Exception e) {
        	// This catches non-business failures, including a missing or malformed "actions"
        	// parameter during Action construction.
        	HashMap<String, String> messages = new HashMap<>();

            messages.put("insertError", MESSAGE_RESOURCE_ERROR_SAVE_ACTION);

            mLogger.error("Failed to save actions", e);

            return jsonResponse(request, response, messages);
		}
    }

    /**
     * Called when client needs to refresh/update a verbalization.
     *
     * @param vForm
     *            form bean that carries the request data
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     * @return String JSP for incoming request
     */
    @RequestMapping("/verbalization")
    public String verbalization(@ModelAttribute("vForm") VerbalizationForm vForm, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

    	// The name is read before the try block so the catch can build its message key from it.
    	String name = vForm.getName();
        try {

            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

            BusinessRules businessRules = lsContext.getBusinessRules();
            // The verbalization is resolved for the request's locale.
            Verbalization v = businessRules.getVerbalization(name, request.getLocale());

            response.setContentType("text/xml; charset=UTF-8");

            // The verbalization JSON is returned under the "verbalization" key, with no error
            // messages.
            return jsonResponse(request, response, VERBALIZATION, v.getJsonObject(), null);
		} catch (Exception e) {
        	HashMap<String, String> messages = new HashMap<>();

            // The name is appended with no separator; for example, the name "x" gives
            // "Conditions.Error.Verbalizationx".
            messages.put("insertError", "Conditions.Error.Verbalization" + name);
            mLogger.error("Failed to get verbalization", e);

            // Violations are returned under "violations" along with the messages only when the
            // cause is a VerbalizationException that has them; otherwise only the messages are
            // returned.
            if (e.getCause() instanceof VerbalizationException) {
            	VerbalizationException ve = (VerbalizationException) e.getCause();
                if (ve.hasViolations()) {
                    return jsonResponse(request, response, "violations", ve.getViolations(), messages);
                }
            }

            return jsonResponse(request, response, messages);
		}
    }
}
