/*
 * Serves the rule editor's condition and action screens. Each public method gets the BusinessRules
 * for the caller's CSClient through LiveSiteContextServiceFactory, reads or writes rule state at
 * the form's vpath, and returns a fresh map of string entries keyed by constants such as
 * verbalizationList, resourceRoot or insertError. The load methods pair category JSON with the
 * rules resource directory. The edit loaders first check that every verbalization the stored state
 * uses is still among the offered categories. The save methods choose update or insert from the
 * form's edit mode. Most failures are logged and turned into message-resource keys, but saveAction
 * has no catch, so its exceptions reach the caller.
 */
package com.melvaza.wcm.service.verbalization;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.spring.XMLMessageResources;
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
import com.melvaza.wcm.service.livesite.LiveSiteContextService;
import com.melvaza.wcm.service.livesite.LiveSiteContextServiceFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;


@Service
public class VerbalizationServiceImpl extends LivesiteController implements VerbalizationService{

    /**
     * These are message-resource keys, not display text; every error path below stores one of them
     * as the value of the insertError entry.
     */
    private static final String MESSAGE_RESOURCE_ERROR_DUPLICATE_CONDITION = "Conditions.Error.Create.DuplicateName";
    private static final String MESSAGE_RESOURCE_ERROR_SAVE_CONDITION = "Conditions.Error.Save";
    private static final String MESSAGE_RESOURCE_ERROR_SAVE_ACTION = "Actions.Error.Save";
    private static final String MESSAGE_RESOURCE_ERROR_GENERAL_CONDITION = "Conditions.Error.General";
    private static final String MESSAGE_RESOURCE_ERROR_GENERAL_ACTION = "Actions.Error.General";
    private static final String MESSAGE_RESOURCE_ERROR_VERBALIZATION = "Actions.Error.Edit.Verbalization";
    /**
     * Keys of the returned maps: verbalizationList holds the category JSON, resourceRoot the rules
     * files directory for the vpath, and state the action state JSON (editAction only).
     */
    private  static final String VERBALIZATION_LIST = "verbalizationList";
    private static final String RESOURCE_ROOT = "resourceRoot";
    private static final String STATE = "state";

    /**
     * Not used by the methods of this class; each method builds and returns its own local map.
     */
    protected Map<String, String > messages ;
    protected  static final String ERROR_SELECT = "selectError";
    /**
     * Used as the error key for load failures as well as save failures, so callers look for it
     * after any call.
     */
    protected  static final String ERROR_INSERT = "insertError";
    protected  static final String ERROR_UPDATE = "updateError";
    protected static final String MESSAGE = "message";
    protected static final String ERROR = "error";
    protected static final String VPATH = "vpath";
    protected static final String METHOD = "method";
    /**
     * In verbalization this constant is both key and value, acting as a flag that violation
     * details are present.
     */
    protected static final String VIOLATIONS = "violations";


    /**
     * Matched as plain substrings of the raw conditions text, so a mention of either path anywhere
     * in the string triggers the GMT rewrite of the whole payload.
     */
    private static final String CLIENT_DATE_TIME_XML = "conditions/client-date-time.xml";
    private static final String CLIENT_TIME_XML = "conditions/client-time.xml";
    private static final String CONDITIONS = "conditions";
    private static final String STATEMENTS = "statements";
    private static final String PARAGRAPHS = "paragraphs";
    private static final String SENTENCES = "sentences";
    private static final String FIELDS = "fields";


    /**
     * getClass() names the logger after the runtime class, so a subclass logs under its own name.
     */
    protected Log mLogger = LogFactory.getLog(getClass());

    @Autowired
    private  XMLMessageResources messageResourcesSpring;


    /**
     * Retrieves the condition categories and the rules resource root for a new condition.
     *
     * @return a map with the condition categories json and the resource root, or an error entry
     */

    @Override
    public Map<String, String>  create(CSClient csClient, VerbalizationForm vForm){
        // Entries are added only after every lookup succeeds, so a failure leaves the caller with
        // just the error entry and never partial data.
        Map<String, String> messages;
        try{
            LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(csClient);
            BusinessRules businessRules = lsContext.getBusinessRules();
            String  conditionCategories = JsonUtils.toJson(businessRules.getConditionCategories());
            String resourceRoot = VPathHelper.getInstance().getRulesFilesDir(vForm.getVpath());
            messages = new HashMap<String, String>();
            messages.put(VERBALIZATION_LIST,conditionCategories);
            messages.put(RESOURCE_ROOT, resourceRoot);
        }catch(Exception e){
            messages = new HashMap<String, String>();
            messages.put(ERROR_INSERT, MESSAGE_RESOURCE_ERROR_SAVE_CONDITION);
            mLogger.error("Failed to create condition", e);
        }
        return messages;
    }

    /**
     * Returns the verbalization's JSON object under VerbalizationJson; the map is raw, so that
     * value need not be a String. A lookup failure always adds the insertError entry, and
     * violation details are added only in the case checked below.
     */
    @Override
    public Map<String, String> verbalization(CSClient csClient, VerbalizationForm vForm, Locale locale) {

        final String name = vForm.getName();
        Map messages = new HashMap<String, String>();
        try {

            LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(csClient);
            BusinessRules businessRules = lsContext.getBusinessRules();
            Verbalization v = businessRules.getVerbalization(name, locale);
            messages.put("VerbalizationJson", v.getJsonObject());
            return messages;
        } catch (Exception e) {
            messages.put(ERROR_INSERT, "Conditions.Error.Verbalization" + name);

            mLogger.error("Failed to get verbalization", e);
            // Only a VerbalizationException that is the direct cause is inspected; one thrown
            // itself, or nested deeper, adds no violation entries. When violations exist,
            // getViolations holds their toString() text.
            if (e.getCause() instanceof VerbalizationException) {
                VerbalizationException ve = (VerbalizationException) e.getCause();
                if (ve.hasViolations()) {
                    messages.put(VIOLATIONS, VIOLATIONS);
                    messages.put("getViolations", ve.getViolations().toString());
                    return messages;
                }
            }

        }
        return messages;
    }


    /**
     * Inserts or updates the conditions, depending on the form's edit mode.
     *
     * @return error messages from saving the conditions
     */
    @Override
    public Map<String, String> saveCondition(CSClient csClient, String conditionsString, VerbalizationForm vForm) {
        Map<String, String> messages = new HashMap<String, String >();
        try{
            // The timezone rewrite must run before the Conditions object is built from the string,
            // since that object is what gets stored.
            if(conditionsString.contains(CLIENT_DATE_TIME_XML)|| conditionsString.contains(CLIENT_TIME_XML)){
                conditionsString = updateTimeZoneRequestParam(conditionsString);
            }
            LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(csClient);
            BusinessRules businessRules = lsContext.getBusinessRules();
            // Any edit mode other than EDIT's name, including an unknown one, inserts. A null edit
            // mode or null conditions string raises NullPointerException, which the generic catch
            // reports as a save error.
            if (vForm.getEditMode().equals(EditMode.EDIT.getName())) {
                businessRules.updateConditions(vForm.getVpath(),
                        new Conditions(conditionsString, businessRules.getVerbalizationBuilder()));
            } else {
                businessRules.insertConditons(vForm.getVpath(),
                        new Conditions(conditionsString, businessRules.getVerbalizationBuilder()));
            }
        }catch(BusinessException e){
            // The BusinessException catch must come before the Exception catch. A duplicate record
            // maps to the duplicate-name key; any other business error maps to the general save
            // key.
            if (e.getErrorCode() == BusinessErrors.DUPLICATE_RECORD) {
                //Duplicate Condition
                messages.put(ERROR_INSERT, MESSAGE_RESOURCE_ERROR_DUPLICATE_CONDITION);
            } else {
                messages.put(ERROR_INSERT, MESSAGE_RESOURCE_ERROR_SAVE_CONDITION);
            }
            mLogger.error("Failed to save conditions", e);

        }catch(Exception e){
            messages.put(ERROR_INSERT, MESSAGE_RESOURCE_ERROR_SAVE_CONDITION);
            mLogger.error("Failed to save conditions", e);
        }
        return messages;
    }

    /**
     * For each statement, rewrites the fields of only the first sentence of the first paragraph,
     * replacing "GMT " with "GMT+": "GMT 05:30" becomes "GMT+05:30". Each value goes through
     * toString(), so a numeric field is stored back as a string. If a later statement lacks this
     * structure, the error is only logged and statements already rewritten keep their changes.
     */
    private String updateTimeZoneRequestParam(String conditions) {
        JSONObject jsnobject = null;
        try {
            jsnobject = new JSONObject(conditions);
            JSONArray jsonArray = jsnobject.getJSONArray(STATEMENTS);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONArray paragraph = (JSONArray) (jsonArray.getJSONObject(i)).get(PARAGRAPHS);
                JSONArray sentence = (JSONArray) (paragraph.getJSONObject(0)).get(SENTENCES);
                JSONObject fileds = (JSONObject) (sentence.getJSONObject(0)).get(FIELDS);
                Iterator<String> keysItr = fileds.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    String gmtString = fileds.get(key).toString();
                    gmtString = gmtString.replace("GMT ", "GMT+");
                    fileds.put(key, gmtString);
                }
            }
        }catch(Exception e){
            mLogger.error("Failed to update timezone string", e);
        }
        return jsnobject.toString();
    }

    @Override
    public Map<String, String>  createAction(CSClient csClient, VerbalizationForm vForm){
        // The map is created inside the try and replaced in the catch. For example, if
        // getRulesFilesDir throws after verbalizationList was put, the caller receives only the
        // error entry.
        Map<String, String> messages;
        try{
            messages = new HashMap<String, String >();
            LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(csClient);
            BusinessRules businessRules = lsContext.getBusinessRules();
            String actionCategories = JsonUtils.toJson(businessRules.getActionCategories());
            messages.put(VERBALIZATION_LIST, actionCategories);
            String resourceRoot = VPathHelper.getInstance().getRulesFilesDir(vForm.getVpath());
            messages.put(RESOURCE_ROOT, resourceRoot);
        }catch (Exception e){
            messages = new HashMap<String, String >();
            messages.put(ERROR_INSERT, MESSAGE_RESOURCE_ERROR_SAVE_ACTION);
            mLogger.error("Failed to create action", e);
        }
        return messages ;
    }

    @Override
    public Map<String, String>  editCondition(CSClient csClient, VerbalizationForm vForm){
        Map<String, String > messages ;
        // Computed outside the try, so an exception from getRulesFilesDir is not turned into an
        // error entry and reaches the caller.
        String resourceRoot = VPathHelper.getInstance().getRulesFilesDir(vForm.getVpath());
        messages = new HashMap<String, String >();

        try{
            LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(csClient);
            BusinessRules businessRules = lsContext.getBusinessRules();

            //get conditions state and put it into the messages
            State state = businessRules.getConditions(vForm.getVpath());

            //get list of condition categories json and put it into the messages
            JsonResponse jResponse = businessRules.getConditionCategories();

            // The check runs before anything is put in the map, so a state using a verbalization
            // missing from the categories yields only the error entry. The categories are read
            // from the "verbalizations" entry of the response via an unchecked cast.
            checkVerbalization((List<VerbalizationSelector>)jResponse.get("verbalizations"), state);

            String conditionCategories = JsonUtils.toJson(jResponse);
            String stateJsonString = state.toJson();
            messages.put(VERBALIZATION_LIST, conditionCategories);
            messages.put(CONDITIONS, stateJsonString);
            messages.put(RESOURCE_ROOT, resourceRoot);
        }catch (Exception e){
            mLogger.error("Failed to get conditions", e);
            // Only the invalid-verbalization code thrown by checkVerbalization gets its own key;
            // every other failure, business or not, maps to the general condition error.
            if (e instanceof BusinessException && ((BusinessException) e).getErrorCode() == BusinessErrors.INVALID_VERBALIZATION) {
                messages.put(ERROR_INSERT,MESSAGE_RESOURCE_ERROR_VERBALIZATION);
            }else {
                messages.put(ERROR_INSERT,MESSAGE_RESOURCE_ERROR_GENERAL_CONDITION);
            }
        }
        return messages;
    }

    @Override
    public Map<String, String>  editAction(CSClient csClient, VerbalizationForm vForm) {
        String resourceRoot = VPathHelper.getInstance().getRulesFilesDir(vForm.getVpath());
        Map<String, String > messages = new HashMap<String, String>();

        try {

            LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(csClient);
            BusinessRules businessRules = lsContext.getBusinessRules();
            State state = businessRules.getAction(vForm.getVpath());
            JsonResponse jResponse = businessRules.getActionCategories();
            // Same ordering as editCondition, but the stored state is returned under the "state"
            // key instead of "conditions".
            checkVerbalization((List<VerbalizationSelector>)jResponse.get("verbalizations"), state);
            String actionCategories = JsonUtils.toJson(jResponse);
            messages.put(VERBALIZATION_LIST, actionCategories);
            messages.put(STATE, state.toJson());
            messages.put(RESOURCE_ROOT, resourceRoot);
        } catch (Exception e) {
            mLogger.error("Failed to get action", e);
            if (e instanceof BusinessException && ((BusinessException) e).getErrorCode() == BusinessErrors.INVALID_VERBALIZATION) {
                messages.put(ERROR_INSERT, MESSAGE_RESOURCE_ERROR_VERBALIZATION);
            } else {
                messages.put(ERROR_INSERT,MESSAGE_RESOURCE_ERROR_GENERAL_ACTION);
            }
        }
        return messages;
    }

    /**
     * Unlike saveCondition, nothing is caught here, so both BusinessException and runtime failures
     * propagate. It always returns null.
     */
    @Override
    public String saveAction(CSClient csClient, String actionParams, VerbalizationForm vForm) throws BusinessException {
        LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(csClient);
        BusinessRules businessRules = lsContext.getBusinessRules();
        if (vForm.getEditMode().equals(EditMode.EDIT.getName())) {
            businessRules.updateAction(vForm.getVpath(), new Action(actionParams, businessRules.getVerbalizationBuilder()));
        } else {
            businessRules.insertAction(vForm.getVpath(), new Action(actionParams, businessRules.getVerbalizationBuilder()));
        }
        return null ;

    }

    /** Throws a BusinessException (999) if the state uses a verbalization that is not among the given categories. */

    protected void checkVerbalization(List<VerbalizationSelector> cats, State state) {
        // Membership relies on VerbalizationSelector.equals via List.contains. The loop stops at
        // the first missing selector, and a state with no selectors always passes.
        Iterator<VerbalizationSelector> i = state.getVerbalizationSelectors();
        while (i.hasNext()) {
            VerbalizationSelector vs = i.next();
            if (!cats.contains(vs)) {
                throw new BusinessException(BusinessErrors.INVALID_VERBALIZATION, "can't edit rule asset dues to invalid verbalization " + vs.getId());
            }
        }
    }
}
