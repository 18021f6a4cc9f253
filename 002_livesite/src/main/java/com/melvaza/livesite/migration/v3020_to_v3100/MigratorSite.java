/*
 * Ensures the site root has a Controllers element with Pre and Post children. Only the missing
 * ones are created, so existing controller content is kept; nothing else in the site XML changes.
 */
package com.melvaza.livesite.migration.v3020_to_v3100;

import org.dom4j.Element;

/**
 * MigratorSite
 */
public class MigratorSite extends BaseMigrator {

    public static final String VERSION_TO = "3.1.0.0";

    /**
     * {@inheritDoc}
     */
    public String getToVersion() {
        return VERSION_TO;
    }

    /**
     * {@inheritDoc}
     */
    public Element migrate(final Element root) {
        Element eControllers = root.element("Controllers");
        if(null == eControllers) {
            eControllers = root.addElement("Controllers");
        }
        // Running this again adds nothing, as each child is created only when absent.
        Element eController = eControllers.element("Pre");
        if(null == eController) {
            eControllers.addElement("Pre");
        }
        eController = eControllers.element("Post");
        if(null == eController) {
            eControllers.addElement("Post");
        }
        return root;
    }

}
