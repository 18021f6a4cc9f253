/* Stand-in for the maker's support utilities, written from the project's callers. */
package com.melvaza.support.service.util;

/** Kinds of content files. */
public enum FileType {
    GENERIC_FILE, FORMSPUB_DCR, ESTUDIO_PAGE, SITEPUB_PAGE, SITE_FILE, SITE_MAP, SITEPUB_TEMPLATE, EU_FORM,
    ACTION, COLLECTION_BLC_CAMPAIGN_COLLATERAL, COMPONENT, CONDITION, CONTENT_RULE, HYBRID_APP, SEGMENT
}
