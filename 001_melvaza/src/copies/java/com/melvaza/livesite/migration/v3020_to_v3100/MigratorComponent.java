/*
 * Rewrites a component's external call from the older impl classes to the runtime classes, editing
 * the passed element in place and returning it. Only a component whose Data/External holds both an
 * Object and a Method child is changed; others pass through as they are.
 */
package com.melvaza.livesite.migration.v3020_to_v3100;

import org.dom4j.Element;

/**
 * <p>Title: Livesite 3.0.2 to 3.1 Component Migrator</p>
 *
 * <p>Description: Moves the Livesite and SOAPMessage externals to their
 * runtime classes with local scope and renames their methods</p>
 *
 * @see BaseMigrator
 */
public class MigratorComponent extends BaseMigrator
{
    /**
     * Target version reported for this step; the source version comes from BaseMigrator.
     */
    public static final String VERSION_TO = "3.1.0.0";

    @Override
    public String getToVersion()
    {
        return VERSION_TO;
    }

    @Override
    public Element migrate(final Element aContent)
    {
        // Paths are relative to the component, and selectSingleNode takes only the first match, so
        // a second External block is left unchanged.
        Element externalObjectElement = (Element)aContent.selectSingleNode("./Data/External/Object");
        Element externalMethodElement = (Element)aContent.selectSingleNode("./Data/External/Method");

        // Both parts are needed because the object and the method are rewritten together.
        if ((null !=externalObjectElement) && (null !=externalMethodElement ))
        {
            String externalObject = externalObjectElement.getText();
            String externalMethod = externalMethodElement.getText();

            // Exact, case-sensitive match. For example, an Object reading
            // com.melvaza.livesite.external.impl.Livesite with Method GetFileList becomes
            // com.melvaza.livesite.external.runtime.Livesite with Scope="local" and Method
            // getFileList.
            if (externalObject.equals("com.melvaza.livesite.external.impl.Livesite"))
            {
                externalObjectElement.setText("com.melvaza.livesite.external.runtime.Livesite"); 
                externalObjectElement.addAttribute("Scope", "local");
                // Method names other than the two listed keep their text, though the object is
                // still moved and scoped.
                if (externalMethod.equals("GetFileList"))
                {
                    externalMethodElement.setText("getFileList");
                } else if (externalMethod.equals("GetLivePageEditLink"))
                {
                    externalMethodElement.setText("getLivePageEditLink");
                }
            } else if (externalObject.equals("com.melvaza.livesite.external.impl.SOAPMessage"))
            {
                externalObjectElement.setText("com.melvaza.livesite.external.runtime.SOAPMessage"); 
                externalObjectElement.addAttribute("Scope", "local");
                if (externalMethod.equals("GetSOAPXML"))
                {
                    externalMethodElement.setText("getSOAPXML");
                } else if (externalMethod.equals("GetSOAPOptions"))
                {
                    externalMethodElement.setText("getSOAPOptions");
                }
            }
        }

        return aContent;
    }
}
