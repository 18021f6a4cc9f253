package com.melvaza.livesite.migration.v3020_to_v3100;

import org.dom4j.Element;

/**
 * <p>Title: Livesite 3.0.2 to 3.1 Site Migrator</p>
 *
 * <p>Description: Adds the pre and post controllers to the site</p>
 *
 * @see BaseMigrator
 */
public class MigratorSite extends BaseMigrator
{
    public static final String VERSION_TO = "3.1.0.0";

    @Override
    public String getToVersion()
    {
        return VERSION_TO;
    }

    /**
     * This method adds the Controllers element with its Pre and Post
     * children where they are missing.
     *
     * @param aContent Element from a .WCM file
     * @return The passed in element with the controllers added
     * @see com.melvaza.livesite.migration.Migrator
     */
    @Override
    public Element migrate(final Element aContent)
    {
        // On a site, Controllers sits directly under the site element, not under
        // Page_Display_Properties as on pages.
        Element eControllers = aContent.element("Controllers");
        if (null == eControllers)
        {
            eControllers = aContent.addElement("Controllers");
        }

        // Existing Pre and Post elements are left as they are. Only missing ones are appended,
        // empty, so a second run changes nothing.
        Element eController = eControllers.element("Pre");

        if (null == eController)
        {
            eController = eControllers.addElement("Pre");
        }

        eController = eControllers.element("Post");

        if (null == eController)
        {
            eController = eControllers.addElement("Post");
        }

        return aContent;
    }
}
