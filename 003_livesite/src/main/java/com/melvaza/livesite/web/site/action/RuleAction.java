/*
 * Serves the JSON calls that load, save and describe rules, taking the business rules object from
 * the per-request LiveSite context each time. load fills the rule form and writes it as JSON, and
 * save reads posted JSON back into the same form through the same allow-list config before
 * inserting or updating. getDescription returns a single field. On failure each method logs the
 * error and sends an ActionMessages JSON response, choosing between content-rule and segment
 * message keys by rule type.
 */
package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.rule.Rule;
import com.melvaza.livesite.ui.EditMode;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.RuleForm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * This action class provides action methods for rule data loading and saving
 */
public class RuleAction extends LivesiteAction {

    /**
     * The ContentRule keys are used for rules of type content or with no type, and the Segment
     * keys for every other type.
     */
    private static final String MESSAGE_RESOURCE_ERROR_DUPLICATE_NAME = "ContentRule.Error.Create.DuplicateName";

    private static final String MESSAGE_RESOURCE_ERROR_DUPLICATE_SEGMENT_NAME = "Segment.Error.Create.DuplicateName";

    private static final String MESSAGE_RESOURCE_ERROR_GENERAL = "ContentRule.Error.General";

    private static final String MESSAGE_RESOURCE_ERROR_GENERAL_SEGMENT = "Segment.Error.General";

    /**
     * load serializes and save deserializes through this one config, so both directions cover the
     * same form properties, with rule.* admitting the nested rule's own properties.
     */
    protected static final JsonConfig JSON_CONFIG_RULE_FORM = new JsonConfig();

    static {
        JSON_CONFIG_RULE_FORM.allow("vpath");
        JSON_CONFIG_RULE_FORM.allow("resourceRoot");
        JSON_CONFIG_RULE_FORM.allow("editMode");
        JSON_CONFIG_RULE_FORM.allow("ruleType");
        JSON_CONFIG_RULE_FORM.allow("rule.*");
    }

    /**
     * Writes the filled form straight to the response and returns null, so Struts performs no
     * forward; only failures go through jsonResponse.
     */
    public ActionForward load(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        final RuleForm ruleForm = (RuleForm) form;

        // Defaults to content so a failure before the type is known still picks the content error
        // key.
        String type = "content";
        try {
            debugForm(form);

            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessRules bizRule = lsContext.getBusinessRules();
            ruleForm.setResourceRoot(VPathHelper.getInstance().getRulesFilesDir(ruleForm.getVpath()));
            // A null edit mode throws here and is reported through the catch block as a load
            // error.
            if (ruleForm.getEditMode().equals(EditMode.EDIT.getName()) || ruleForm.getEditMode().equals(EditMode.DUPLICATE.getName())) {
                Rule rule = bizRule.getRule(ruleForm.getVpath());
                type = rule.getType();

                // A duplicate keeps the stored rule's contents but takes its name from the vpath
                // through VPathHelper.getName.
                if (ruleForm.getEditMode().equals(EditMode.DUPLICATE.getName())) {
                    VPathHelper vph = VPathHelper.getInstance();
                    rule.setName(vph.getName(ruleForm.getVpath()));
                }
                ruleForm.setRule(rule);
            } else {
                Rule r = new Rule();
                // For a new rule the type comes only from the ruleType request parameter; if it is
                // missing, errors fall back to the content key through getErrorMessageKey.
                type = request.getParameter("ruleType");
                r.setType(type);
                ruleForm.setRule(r);
            }

            response.getWriter().write(JsonUtils.toJson(ruleForm, JSON_CONFIG_RULE_FORM));

            return null;
        } catch (Exception e) {
            ActionMessages messages = new ActionMessages();
            messages.add("insertError", new ActionMessage(getErrorMessageKey(type)));
            mLogger.error("Failed to get data for rule (type: " + type + ")", e);
            return jsonResponse(request, response, messages);
        }
    }

    /**
     * Updates the rule at the form's vpath in EDIT mode and inserts it in every other mode,
     * including duplicates and new rules. It always answers through jsonResponse, with no messages
     * on success.
     */
    public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        RuleForm ruleForm = (RuleForm) form;
        // Stays null if parsing fails, which makes the error key fall back to content.
        String ruleType = null;
        ActionMessages messages = new ActionMessages();
        try {

            String jsonText = request.getParameter("json");
            // The JSON is bound onto the same form object, so ruleForm sees the posted vpath, edit
            // mode and rule.
            JsonUtils.fromJson(jsonText, form, JSON_CONFIG_RULE_FORM);

            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessRules bizRule = lsContext.getBusinessRules();

            // The type is captured before persisting so that errors from updateRule or insertRule
            // can pick the matching message key.
            ruleType = ruleForm.getRule().getType();
            if (ruleForm.getEditMode().equals(EditMode.EDIT.getName())) {
                bizRule.updateRule(ruleForm.getVpath(), ruleForm.getRule());
            } else {
                bizRule.insertRule(ruleForm.getVpath(), ruleForm.getRule(), false);
            }
        } catch (BusinessException e) {
            // error code 10: a rule with this name already exists
            if (e.getErrorCode() == BusinessErrors.DUPLICATE_RECORD) {
                // A null or blank type and "content" get the content duplicate message; every
                // other type gets the segment one.
                String key = StringUtils.isBlank(ruleType) || ruleType.equals("content") ? MESSAGE_RESOURCE_ERROR_DUPLICATE_NAME
                        : MESSAGE_RESOURCE_ERROR_DUPLICATE_SEGMENT_NAME;
                messages.add("insertError", new ActionMessage(key));
            } else {
                messages.add("insertError", new ActionMessage(getErrorMessageKey(ruleType)));
            }

            mLogger.error("Failed to save rule (type: " + ruleType + ")", e);
        } catch (Exception e) {
            messages.add("insertError", new ActionMessage(getErrorMessageKey(ruleType)));
            mLogger.error("Failed to save rule (type: " + ruleType + ")", e);
        }

        return jsonResponse(request, response, messages);
    }

    /**
     * Reads vpath from the request parameter rather than the form and writes {"description": ...}.
     * Errors always use the content-rule general key, whatever the rule's type.
     */
    public ActionForward getDescription(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessRules bizRule = lsContext.getBusinessRules();

            String vpath = request.getParameter("vpath");

            String description = bizRule.getDescription(vpath);

            Map data = new HashMap<>();
            data.put("description", description);

            response.getWriter().write(JsonUtils.toJson(data));

            return null;
        } catch (Exception e) {
            mLogger.error(e);
            ActionMessages messages = new ActionMessages();
            messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR_GENERAL));
            return jsonResponse(request, response, messages);
        }
    }

    /**
     * Example: null, "" or "content" give ContentRule.Error.General, and any other non-blank type
     * gives Segment.Error.General.
     */
    private String getErrorMessageKey(String ruleType) {
        String type = StringUtils.isNotBlank(ruleType) ? ruleType : "content";
        return type.equals("content") ? MESSAGE_RESOURCE_ERROR_GENERAL : MESSAGE_RESOURCE_ERROR_GENERAL_SEGMENT;
    }

}
