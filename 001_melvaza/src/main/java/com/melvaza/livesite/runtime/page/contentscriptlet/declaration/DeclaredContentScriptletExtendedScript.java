/*
 * Reads one extended-script XML element into a name, a block of JavaScript code, a map of
 * parameter defaults and a map of conditions, then decides whether that declaration applies to a
 * given parameter set. The no-argument constructor makes an empty declaration with no conditions.
 * The node constructor calls it first so the conditions map exists before any condition is read.
 * matches compares every stored condition against the caller's map, and isDefault reports whether
 * a condition with an empty parameter name was declared.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet.declaration;

import com.melvaza.livesite.runtime.page.contentscriptlet.helper.LogHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Node;

public class DeclaredContentScriptletExtendedScript {
    private static final String  NODE_NAME  = "name";
    private static final String  NODE_VALUE = "value";
    private static transient Log logger     = LogFactory
            .getLog(DeclaredContentScriptletExtendedScript.class);

    private Node declarationNode = null;
    private String name = "";
    private Map<String, String> conditions;
    private String jsCode = "";
    private Map<String, String> parameter = new HashMap<>();


    public Node getDeclarationNode() {
        return declarationNode;
    }

    public String getName() {
        return name;
    }

    public String getJsCode() {
        return jsCode;
    }

    public Map<String, String> getParameter() {
        return parameter;
    }

    public DeclaredContentScriptletExtendedScript() {
        this.conditions = new HashMap<String, String>();
    }

    public DeclaredContentScriptletExtendedScript(Node extendedScriptNode) {
        this();
        this.declarationNode = extendedScriptNode;
        Node node = null;

        // read attributes
        this.name = null;
        // "@name" selects the element's name attribute; when the attribute is missing, name ends
        // up as the empty string through the null check below.
        node = extendedScriptNode.selectSingleNode("@name");
        if (node != null) {
            this.name = node.getText();
        }
        // This covers both a missing attribute and a getText that returns null, so getName never
        // returns null.
        if (this.name == null) {
            this.name = "";
        }

        // read JavaScript code included in <js-code>...</js-code>
        node = extendedScriptNode.selectSingleNode("js-code");
        // Without a js-code child, jsCode keeps its "" initializer.
        if (node != null) {
            this.jsCode = node.getText();
        }
        if (this.jsCode == null) {
            this.jsCode = "";
        }

        // read parameter
        List<?> nodes = extendedScriptNode
                .selectNodes("parameter");
        if (nodes != null) {
            for (Object object : nodes) {
                if (object instanceof Node) {
                    // Each parameter child supplies its name and value from child elements, and a
                    // missing child becomes "".
                    node = ((Node) object).selectSingleNode(NODE_NAME);
                    String paramName = (node != null ? node.getText() : "");
                    node = ((Node) object).selectSingleNode(NODE_VALUE);
                    String paramValue = (node != null ? node.getText() : "");

                    // putIfAbsent keeps the first value of a repeated name, so parameters size=10
                    // then size=20 leave size=10.
                    parameter.putIfAbsent(paramName, paramValue);
                    logger.info(name
                            + ": DeclaredExtendedScript parameter "
                            + paramName + "=\""
                            + LogHelper.abbreviate(paramValue, 120) + "\"");
                }
            }
        }

        // read conditions
        nodes = extendedScriptNode
                .selectNodes("condition");
        if (nodes != null) {
            for (Object object : nodes) {
                if (object instanceof Node) {
                    Node attrNode = ((Node) object).selectSingleNode("@parameter");
                    // A condition without a parameter attribute is ignored.
                    if (attrNode == null) {
                        continue;
                    }
                    String paramName = attrNode.getText();
                    // An empty parameter attribute stores the "" key that isDefault looks for, and
                    // the value child is not read in that case.
                    if (paramName == null || paramName.isEmpty()) {
                        conditions.put("", "");
                    } else {
                        Node valueNode = ((Node) object).selectSingleNode("value");
                        // A condition without a value child is skipped, and a later condition on
                        // the same parameter overwrites an earlier one because put replaces the
                        // entry.
                        if (valueNode == null) {
                            continue;
                        }
                        String value = valueNode.getText();
                        if (value != null) {
                            conditions.put(paramName, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * test whether current parameter/value set matches all conditions of this declaration
     * @param parameters
     * @return
     */
    public boolean matches(Map<String, String> parameters) {
        // Every condition must equal the caller's value, and a parameter missing from the map
        // yields null, which fails the test. For example, {mode=edit} matches {mode=edit, x=1} but
        // not {mode=view} or {}. With no conditions, the method returns true for any map.
        for (String paramName : conditions.keySet()) {
            if (!conditions.get(paramName).equals((parameters.get(paramName)))) {
                return false;
            }
        }
        // if no conditions are set at all
        // or conditions are set but all have been met
        return true;
    }

    /**
     * check if this declaration is set as default
     * this is defined by a condition with an empty parameter name
     * @return if a condition with an empty parameter name is set
     */
    public boolean isDefault() {
        // Only the presence of the key counts here, not its value.
        return conditions.keySet().contains("");
    }

}
