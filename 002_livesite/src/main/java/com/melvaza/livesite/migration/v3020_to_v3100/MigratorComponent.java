/*
 * Retargets a component's external call. When Data/External/Object names one of two impl classes,
 * it is moved to the matching runtime class and marked Scope="local". Known method names then get
 * a lowercase first letter. A component that lacks Object or Method, or that names another class,
 * is returned unchanged.
 */
package com.melvaza.livesite.migration.v3020_to_v3100;

import org.dom4j.Element;

/**
 * Migrator for Component XML
 */
public class MigratorComponent extends BaseMigrator {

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
        final Element object = (Element) root.selectSingleNode("./Data/External/Object");
        final Element method = (Element) root.selectSingleNode("./Data/External/Method");
        if(null != object && null != method) {
            final String objectPath = object.getText();
            final String methodName = method.getText();
            // Only an exact class match is rewritten. Under a matched class, "GetFileList" becomes
            // "getFileList", but a method name that is not listed keeps its text while the class
            // and Scope still change.
            if(objectPath.equals("com.melvaza.livesite.external.impl.Livesite")) {
                object.setText("com.melvaza.livesite.external.runtime.Livesite");
                object.addAttribute("Scope", "local");
                if(methodName.equals("GetFileList")) {
                    method.setText("getFileList");
                } else if (methodName.equals("GetLivePageEditLink")) {
                    method.setText("getLivePageEditLink");
                }
            } else if(objectPath.equals("com.melvaza.livesite.external.impl.SOAPMessage")) {
                object.setText("com.melvaza.livesite.external.runtime.SOAPMessage");
                object.addAttribute("Scope", "local");
                if(methodName.equals("GetSOAPXML")) {
                    method.setText("getSOAPXML");
                } else if (methodName.equals("GetSOAPOptions")) {
                    method.setText("getSOAPOptions");
                }
            }
        }
        return root;
    }
}
