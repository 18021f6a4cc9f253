/*
 * QName constants for the element names of an editor document; there is no namespace, and the
 * protected constructor is never called here.
 */
package com.melvaza.livesite.rules.verbalizer;

import org.dom4j.QName;

public final class EditorSchema {

    public static final QName ELEMENT_EDITOR       = QName.get("Editor");
    public static final QName ELEMENT_VALUE        = QName.get("Value");
    public static final QName ELEMENT_VERBALIZATION= QName.get("Verbalization");
    public static final QName ELEMENT_INPUTS       = QName.get("Inputs");
    public static final QName ELEMENT_DESCRIPTION  = QName.get("Description");

    protected EditorSchema() {
        //do nothing
    }
}
