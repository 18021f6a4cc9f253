/*
 * Serves the rule editor. load fills a RuleForm with an existing rule or a new one, save binds
 * submitted JSON onto the form and then updates or inserts the rule, and getDescription returns a
 * rule's description. Each call gets its BusinessRules from LiveSiteContextServiceFactory for the
 * given client. No exception escapes any of the three methods; they return a map holding an
 * "insertError" message key instead.
 */
package com.melvaza.wcm.service.verbalization;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.rule.Rule;
import com.melvaza.livesite.ui.EditMode;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;
import com.melvaza.wcm.service.livesite.LiveSiteContextServiceFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class RuleServiceImpl extends LivesiteController implements RuleService
{
    private static final String MESSAGE_RESOURCE_ERROR_DUPLICATE_NAME         = "ContentRule.Error.Create.DuplicateName";
    private static final String MESSAGE_RESOURCE_ERROR_DUPLICATE_SEGMENT_NAME = "Segment.Error.Create.DuplicateName";
    private static final String MESSAGE_RESOURCE_ERROR_GENERAL                = "ContentRule.Error.General";
    private static final String MESSAGE_RESOURCE_ERROR_GENERAL_SEGMENT        = "Segment.Error.General";

    /**
     * Lists the form properties that save binds from JSON; "rule.*" admits the nested rule's
     * properties, and canEnableSegment is not listed.
     */
    protected static final JsonConfig JSON_CONFIG_RULE_FORM = new JsonConfig();
    static
    {
        JSON_CONFIG_RULE_FORM.allow("vpath");
        JSON_CONFIG_RULE_FORM.allow("resourceRoot");
        JSON_CONFIG_RULE_FORM.allow("editMode");
        JSON_CONFIG_RULE_FORM.allow("ruleType");
        JSON_CONFIG_RULE_FORM.allow("rule.*");
    }

    @Override
    public Map<String, Object> load(CSClient csClient, String ruleType, RuleForm ruleForm)
    {
         // could be a content rule or segment
        String type = "content";
        Map<String, Object> messages = new HashMap<String, Object>();

        try
        {
            debugForm(ruleForm);
            LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(csClient);
            BusinessRules bizRule = lsContext.getBusinessRules();
            // The resource root is recomputed from the form's vpath on every load, overwriting any
            // earlier value.
            ruleForm.setResourceRoot(VPathHelper.getInstance().getRulesFilesDir(ruleForm.getVpath()));

            // Both EDIT and DUPLICATE load the stored rule at the vpath; any other mode name falls
            // through to building an empty rule of the requested type.
            if (ruleForm.getEditMode().equals(EditMode.EDIT.getName()) || ruleForm.getEditMode().equals(EditMode.DUPLICATE.getName()))
            {
                Rule rule = bizRule.getRule(ruleForm.getVpath());
                // Takes the type from the stored rule so that a later failure picks the matching
                // error key.
                type = rule.getType();

                // set default name
                if (ruleForm.getEditMode().equals(EditMode.DUPLICATE.getName()))
                {
                    VPathHelper vph = VPathHelper.getInstance();
                    // A duplicate starts with the name VPathHelper derives from the source vpath.
                    rule.setName(vph.getName(ruleForm.getVpath()));
                }
                ruleForm.setRule(rule);
            }
            else
            {
                Rule r = new Rule();
                type = ruleType;
                r.setType(type);
                ruleForm.setRule(r);
            }

            messages.put("ruleForm", ruleForm);
        }
        catch (Exception e)
        {
            // If the failure came before a type was known, for example in getRule, type is still
            // "content" and the general content rule key is used.
            messages.put("insertError", getErrorMessageKey(type));
            mLogger.error("Failed to get data for rule (type: " + type + ")", e);
        }

        return messages;
    }

    @Override
    public Map<String, String> save(CSClient csClient, String jsonText, RuleForm ruleForm)
    {
        // could be a content rule or segment
        String ruleType = null;
        Map<String, String> messages = new HashMap<String, String>();

        try
        {
            // Binding happens first, so the edit mode and vpath tested below are those in the
            // submitted JSON wherever the config admits them.
            JsonUtils.fromJson(jsonText, ruleForm, JSON_CONFIG_RULE_FORM);
            LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(csClient);
            BusinessRules bizRule = lsContext.getBusinessRules();
            ruleType = ruleForm.getRule().getType();

            // Only EDIT updates in place; DUPLICATE and every other mode insert a new rule at the
            // vpath.
            if (ruleForm.getEditMode().equals(EditMode.EDIT.getName()))
            {
                bizRule.updateRule(ruleForm.getVpath(), ruleForm.getRule());
            }
            else
            {
                bizRule.insertRule(ruleForm.getVpath(), ruleForm.getRule(), false);
            }
        }
        catch (BusinessException e)
        {
            // A duplicate record maps to the name-clash key, which is the content rule key for
            // type "content" and the segment key for any other type.
            if (e.getErrorCode() == BusinessErrors.DUPLICATE_RECORD)
            {
                String key = (ruleType.equals("content")) ? MESSAGE_RESOURCE_ERROR_DUPLICATE_NAME
                        : MESSAGE_RESOURCE_ERROR_DUPLICATE_SEGMENT_NAME;
                messages.put("insertError", key);
            }
            else
            {
                messages.put("insertError", getErrorMessageKey(ruleType));
            }
            mLogger.error("Failed to save rule (type: " + ruleType + ")", e);
        }
        catch (Exception e)
        {
            messages.put("insertError", getErrorMessageKey(ruleType));
            mLogger.error("Failed to save rule (type: " + ruleType + ")", e);
        }

        // An empty map means the save succeeded.
        return messages;
    }

    @Override
    public Map getDescription(CSClient csClient, String vpath, RuleForm ruleForm)
    {
        try
        {
            LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(csClient);
            BusinessRules bizRule = lsContext.getBusinessRules();
            String description = bizRule.getDescription(vpath);

            Map data = new HashMap();
            data.put("description", description);
            return data;
        }
        catch (Exception e)
        {
            // Any failure yields the general content rule key, whatever the rule's type.
            mLogger.error(e);
            Map messages = new HashMap();
            messages.put("insertError", MESSAGE_RESOURCE_ERROR_GENERAL);
            return messages;
        }
    }

    private String getErrorMessageKey(String ruleType)
    {
        // Example: a null or blank type becomes "content" and gives the general content rule key,
        // while "segment", or any other non-content value, gives the segment key.
        String type = StringUtils.isNotBlank(ruleType) ? ruleType : "content";
        return (type.equals("content")) ? MESSAGE_RESOURCE_ERROR_GENERAL
                : MESSAGE_RESOURCE_ERROR_GENERAL_SEGMENT;
    }
}
