package com.melvaza.wcm.service.verbalization;

import com.melvaza.cssdk.common.CSClient;

import java.util.Map;

/**
 * RuleServiceImpl reports failures as an insertError message key in the returned map rather than
 * throwing.
 */
public interface RuleService
{
    /**
     * Load rules for a site or page
     *
     *
     * @param csClient
     * @param name rule type used for a new rule
     * @param ruleForm
     * @return render map
     */
    Map<String, Object> load(CSClient csClient, String name, RuleForm ruleForm);

    /**
     * Save Rule
     *
     *
     * @param csClient
     * @param jsonText
     * @param ruleForm
     * @return render map
     */
    Map<String, String> save(CSClient csClient, String jsonText, RuleForm ruleForm);

    /**
     * Get description from a business rule
     *
     * @param csClient
     * @param vpath
     * @param ruleForm
     * @return render map
     */
    Map getDescription(CSClient csClient, String vpath, RuleForm ruleForm);
}
