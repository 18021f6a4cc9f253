package com.melvaza.wcm.service.verbalization;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.livesite.common.business.BusinessException;

import java.util.Locale;
import java.util.Map;

/**
 * Every method except saveAction returns a render map. saveAction returns a single render result
 * and declares BusinessException, so callers handle its failures separately.
 */
public interface VerbalizationService {
    /**
     * Create vpath
     * @param csClient
     * @param form
     * @return render map
     */
    Map<String, String> create(CSClient csClient, VerbalizationForm form);

    /**
     * Verbalization vpath
     * @param csClient
     * @param form
     * @param locale
     * @return render map
     */
    Map<String, String> verbalization(CSClient csClient, VerbalizationForm form, Locale locale);

    /**
     * Save Condition
     * @param csClient
     * @param jsonText
     * @param form
     * @return render map
     */
    Map<String, String> saveCondition(CSClient csClient, String jsonText, VerbalizationForm form);

    /**
     * Create Action
     * @param csClient
     * @param form
     * @return render map
     */
    Map<String, String> createAction(CSClient csClient, VerbalizationForm form);

    /**
     * Edit Condition
     * @param csClient
     * @param form
     * @return render map
     */
    Map<String, String> editCondition(CSClient csClient, VerbalizationForm form);

    /**
     * Edit Action
     * @param csClient
     * @param form
     * @return render map
     */
    Map<String, String> editAction(CSClient csClient, VerbalizationForm form);

    /**
     * Save Action
     *
     *
     * @param csClient
     * @param jsonText
     * @param form
     * @return render result
     */
    String saveAction(CSClient csClient, String jsonText, VerbalizationForm form) throws BusinessException;
}
