package com.melvaza.livesite.taxonomy.viewhelper;

/**
 * Holds configuration data for the Category Picker Callout
 */
public interface Configs
{
    /**
     * Fields of an interface are implicitly public, static and final.
     */
    static final String TAXONOMY_EXPLORER_CALLOUT_URL = "/livesite/taxonomyexplorer/loadTaxonomyExplorerForCallout.sitepub";
    
    static final String EXT_LIB_PATH = "scripts/thirdparty/ext-2.0.2";
    
    static final String CALLOUT_WEB_RESOURCES_PATH = "/livesite/taxonomyexplorer";
    
    /**
     * Key under which JSONDataProducer places the category array, e.g. {"data":[...]}.
     */
    static final String TAXONOMY_TREE_ROOT_NAME = "data";

    static final String PREVSLY_SLCTD_CATS = "PREVSLY_SLCTD_CATS";

    static final String STRUTS_FWD_TAXONOMY_EXPLORER = "taxonomy-callout-multi";
    
    static final String TAXONOMY_AREA_VPATH = "taxonomy_area_vpath";
    /**
     * Name the taxonomy Id variable
     */
    static final String TAXONOMY_ID = "taxonomy_id";
    
    /**
     * Name of the variable telling whether the taxonomy picker is shown as a callout
     */
    static final String TAXONOMY_IS_CALLOUT = "is_callout";
}
