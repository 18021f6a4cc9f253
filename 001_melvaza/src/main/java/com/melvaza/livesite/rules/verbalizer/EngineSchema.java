/*
 * QName constants for the If, Condition, Actions and Action elements and the Operator attribute;
 * this class only holds these constants.
 */
package com.melvaza.livesite.rules.verbalizer;

import org.dom4j.QName;

public class EngineSchema {

    public static final QName ELEMENT_IF             = QName.get("If");
    public static final QName ELEMENT_CONDITION      = QName.get("Condition");
    public static final QName ELEMENT_ACTIONS        = QName.get("Actions");
    public static final QName ELEMENT_ACTION         = QName.get("Action");

    public static final QName ATTR_OPERATOR = QName.get("Operator");

    protected EngineSchema() {
      //do nothing
    }

}
