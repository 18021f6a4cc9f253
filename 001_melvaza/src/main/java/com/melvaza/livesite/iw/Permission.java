/*
 * Holds string constants naming permissions for component, page, site, segment, content rule,
 * taxonomy, submit and preview actions; the class only supplies values.
 */
package com.melvaza.livesite.iw;

public final class Permission {
    public static final String COMPONENT_CONTAINER_EDIT =
            "iw.cmd.livesite.component.container.edit";
    public static final String COMPONENT_CONTAINER_LOCK =
            "iw.cmd.livesite.component.container.lock";
    public static final String COMPONENT_DATA_EDIT =
            "iw.cmd.livesite.component.data.edit";
    public static final String COMPONENT_DATA_LOCK =
            "iw.cmd.livesite.component.data.lock";
    public static final String COMPONENT_PROPS_EDIT =
            "iw.cmd.livesite.component.properties.edit";
    /**
     * The optimizable-component key is the experiment-design command, not a component.* key like
     * its neighbours, so a search by that prefix misses it.
     */
    public static final String COMPONENT_OPTIMIZABLE_EDIT =
            "iw.cmd.livesite.design.experiment";
    public static final String COMPONENT_PROPS_LOCK =
            "iw.cmd.livesite.component.properties.lock";
    public static final String GET_LATEST_COMPONENTS =
            "iw.cmd.livesite.get.latest.components";

    /** controls edit of the page regin and page structure */
    public static final String PAGE_EDIT = "iw.cmd.livesite.edit.page";
    public static final String SITE_EDIT = "iw.cmd.livesite.edit.site";
    public static final String SITE_CREATE = "iw.cmd.livesite.create.site";
    public static final String SITE_MAP_EDIT = "iw.cmd.livesite.edit.site.map";
    public static final String ENABLE_DISABLE_SEGMENT =
            "iw.cmd.livesite.enable_disable.segment";
    /**
     * Unlike the dotted keys above, SUBMIT and PREVIEW are bare names with no prefix.
     */
    public static final String SUBMIT = "Submit";

    /**
     * Uses the iw.livesite prefix without cmd, as do the content rule and taxonomy keys below,
     * unlike ENABLE_DISABLE_SEGMENT.
     */
    public static final String SEGMENT_EDIT = "iw.livesite.edit.segment";

    // permission to view, add, copy of delete advanced content rules
    public static final String CONTENT_RULE_EDIT =
            "iw.livesite.ccpro.view_content_rule";

    // permission to create, edit and delete taxonomies
    public static final String TAXONOMY_EDIT =
            "iw.livesite.ccpro.manage_taxonomies";

    // Permission constants
    public static final String PREVIEW = "PreviewFile";
    public static final String PAGE_PROPERTIES_EDIT =
            "iw.cmd.livesite.page.properties";

    /**
     * With the class final, this keeps it from being instantiated or subclassed.
     */
    private Permission() {
        /**
         * Prevent instantiation of class
         **/
    }
}
