/*
 * Names used to read verbalization XML: a regex and replacement pair for rewriting the root tag,
 * directory and extension strings, and QName constants for elements and attributes. The QNames
 * carry no namespace. Verbalization passes them to dom4j lookups and builds XPath strings from
 * their qualified names, which for these are the bare names. The private constructor prevents
 * instances.
 */
package com.melvaza.livesite.rules.verbalizer;

import org.dom4j.QName;

public final class VerbalizationSchema {

    /**
     * Matches the opening root tag and captures its attributes as group 1, e.g. ' Version="2"'
     * from <Verbalization Version="2">.
     */
    public static final String ROOT_NODE             = "<Verbalization([^>]*)>";
    /**
     * Replacement text for ROOT_NODE: $1 puts the captured attributes back after the added xsi
     * declarations, so existing attributes survive the rewrite.
     */
    public static final String VALIDATING_ROOT_NODE  = "<Verbalization xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://www.melvaza.com/livesite/xsd/rules/verbalization.xsd\" $1>";

    public static final String DIR_CONDITIONS        = "conditions";
    public static final String DIR_ACTIONS           = "actions";
    public static final String FILE_EXTENSION        = ".xml";

    /**
     * Without a namespace, these names match only no-namespace elements, which is the form
     * declared by noNamespaceSchemaLocation above.
     */
    public static final QName  ELEMENT_VERBALIZATION = QName.get("Verbalization");
    public static final QName  ELEMENT_PARAGRAPH     = QName.get("Paragraph");
    public static final QName  ELEMENT_SENTENCE      = QName.get("Sentence");
    public static final QName  ELEMENT_BUNDLE        = QName.get("Bundle");
    public static final QName  ELEMENT_CATEGORY      = QName.get("Category");
    public static final QName  ELEMENT_LABEL         = QName.get("Label");
    public static final QName  ELEMENT_SELECTION_LABEL = QName.get("SelectionLabel");
    public static final QName  ELEMENT_TEMPLATE      = QName.get("RulesXslTemplate");
    public static final QName  ELEMENT_CLAUSE        = QName.get("Clause");
    public static final QName  ELEMENT_STRUCTURE     = QName.get("Structure");
    public static final QName  ELEMENT_USERINPUT     = QName.get("UserInput");
    public static final QName  ELEMENT_ENGINE_OPERATOR = QName.get("EngineOperator");
    public static final QName  ELEMENT_OPTION        = QName.get("Option");
    public static final QName  ELEMENT_PROVIDER      = QName.get("Provider");
    /**
     * ELEMENT_VALUE and ATTR_VALUE share the name "Value"; whether it means an element or an
     * attribute depends on the lookup it is passed to, e.g. attributeValue for Option's Value.
     */
    public static final QName  ELEMENT_VALUE         = QName.get("Value");
    public static final QName  ELEMENT_OVERRIDE      = QName.get("Override");
    public static final QName  ELEMENT_CALLOUT_CONIFIG = QName.get("CalloutConfig");
    public static final QName  ELEMENT_URL           = QName.get("Url");
    public static final QName  ELEMENT_CALLOUT_WIDTH = QName.get("CalloutWidth");
    public static final QName  ELEMENT_CALLOUT_HEIGHT = QName.get("CalloutHeight");
    public static final QName  ELEMENT_VALUE_PARAM_NAME = QName.get("ValueParamName");
    public static final QName  ELEMENT_QUERY_PARAMS  = QName.get("QueryParams");
    public static final QName  ELEMENT_PARAM         = QName.get("Param");
    public static final QName  ELEMENT_CONSTANTS     = QName.get("Constants");

    /**
     * UserInput elements are keyed by this attribute, and getSelectedClauses uses the same value
     * as the key into the user value map.
     */
    public static final QName  ATTR_INPUT_ID         = QName.get("InputId");
    public static final QName  ATTR_INCLUDE          = QName.get("Include");
    public static final QName  ATTR_VERSION          = QName.get("Version");
    public static final QName  ATTR_ID               = QName.get("Id");
    public static final QName  ATTR_NAME             = QName.get("Name");
    public static final QName  ATTR_CONTROL          = QName.get("Control");
    public static final QName  ATTR_SENTENCE_SELECTION = QName.get("SentenceSelection");
    public static final QName  ATTR_VALUE            = QName.get("Value");
    public static final QName  ATTR_I18N_KEY         = QName.get("i18nKey");
    public static final QName  ATTR_FILE             = QName.get("File");
    public static final QName  ATTR_IMPLICIT         = QName.get("Implicit");

    private VerbalizationSchema() {
        //do nothing
    }
}
