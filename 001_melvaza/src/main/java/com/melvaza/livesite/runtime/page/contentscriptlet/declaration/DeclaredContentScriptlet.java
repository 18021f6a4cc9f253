package com.melvaza.livesite.runtime.page.contentscriptlet.declaration;

import com.melvaza.livesite.runtime.page.contentscriptlet.helper.ContentScriptletInnerContentType;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.XmlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Node;

/**
 * scriptlet defining a single content scriptlet token as declared in the config file
 */
public class DeclaredContentScriptlet  {
    private static final String NODE_NAME                               = "name";
    private static final String NODE_HANDLER                            = "handler";
    private static final String NODE_STATUS                             = "status";
    private static final String NODE_INNERCONTENT                       = "innercontent";
    private static final String NODE_PARAMETER                          = "parameter";
    private static final String NODE_VALUE                              = "value";
    private static final String PARAM_REPLACE_STARTTAG                  = "replace-starttag";
    private static final String PARAM_REPLACE_ENDTAG                    = "replace-endtag";
    private static final String PARAM_EXTENDED_SCRIPT                   = "extended-script";
    private static final String NODE_RESOURCE                           = "resource";
    private static final String NODE_TESTCASE                           = "testcase";

    private String                              name;
    private boolean                             active;
    private ContentScriptletInnerContentType    innerContentType;
    private DeclaredContentScriptletHandler     declaredContentScriptletHandler;
    private String                              handlerName;
    private Map<String, String>                 parameterDefaults;
    private List<DeclaredContentScriptletExtendedScript>  extendedScripts;
    private List<DeclaredContentScriptletResource>        resources;
    private List<DeclaredContentScriptletTestCase>        testCases;


    public String getName() {
        return name;
    }

    public ContentScriptletInnerContentType getInnerContentType() {
        return innerContentType;
    }

    public boolean isActive() {
        return active;
    }


    public DeclaredContentScriptletHandler getDeclaredContentScriptletHandler() {
        return declaredContentScriptletHandler;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public Map<String, String> getParameterDefaults() {
        return parameterDefaults;
    }

    public boolean hasDefaultParameter(String paramName) {
        return parameterDefaults.containsKey(paramName);
    }

    public String getDefaultParameter(String paramName) {
        return parameterDefaults.get(paramName);
    }

    public List<DeclaredContentScriptletResource> getResources() {
        return resources;
    }

    public List<DeclaredContentScriptletTestCase> getTestCases() { return testCases; }

    /**
     * constructor to build an instance of DeclaredContentScriptlet from a XML node
     * @param   contentscriptletNode XML node representing a ContentScriptlet
     * @param   defaultName default name for the token if no name is set in the declaration\n
     *          this is the name that is used in the content snippet
     * @param   contentScriptletHandlers map of already declared \@link{DeclaredContentScriptletHandler}\n
     *          to be referenced in case that the same handler is used multiple times
     */
    public DeclaredContentScriptlet(Node contentscriptletNode,
                                    String defaultName,
                                    Map<String, DeclaredContentScriptletHandler> contentScriptletHandlers
    ) {
        name = XmlHelper.getNodeText(contentscriptletNode, NODE_NAME, defaultName);
        handlerName = XmlHelper.getNodeText(contentscriptletNode, NODE_HANDLER, "");
        // The handler is first looked up by its declared name. If that fails, the handler text is
        // compared with each handler's class path. On a class-path hit, the caller's map gains an
        // entry under that text, so later scriptlets naming the same class find it directly. If
        // neither lookup matches, the handler stays null.
        declaredContentScriptletHandler = contentScriptletHandlers.get(handlerName);

        if (declaredContentScriptletHandler == null) {
            for (DeclaredContentScriptletHandler h : contentScriptletHandlers.values()) {
                if (handlerName.equals(h.getClassPath())) {
                    declaredContentScriptletHandler = h;
                    // add the handler with the name to the list of handlers to make it available via the name too
                    contentScriptletHandlers.put(handlerName, h);
                    break;
                }
            }
        }
        // An absent status element leaves the scriptlet active.
        active = XmlHelper.getNodeTextAsBoolean(contentscriptletNode, NODE_STATUS, true);
        Node node = contentscriptletNode.selectSingleNode(NODE_INNERCONTENT);
        // The inner content text must equal an enum constant name exactly, including case and
        // whitespace. Two cases fall back to allowed: a missing innercontent element, which makes
        // node null and fails on getText, and any other text, which fails valueOf.
        try {
            innerContentType = ContentScriptletInnerContentType.valueOf(node.getText());
        } catch (Throwable t) {
            innerContentType = ContentScriptletInnerContentType.allowed;
        }

        // parameters with their default value
        parameterDefaults = new HashMap<String, String>();

        // check if there are parameter to be added
        List<?> nodes = contentscriptletNode.selectNodes(NODE_PARAMETER);
        if (nodes != null) {
            for (Object object : nodes) {
                if (object instanceof Node) {
                    String paramName = XmlHelper.getNodeText((Node) object, NODE_NAME, "");
                    String paramValue = XmlHelper.getNodeText((Node) object, NODE_VALUE, "");
                    // The first parameter declared under a name wins, and later duplicates are
                    // ignored. A parameter without a name element is stored under the empty key.
                    parameterDefaults.putIfAbsent(paramName, paramValue);
                }
            }
        }
        // just as well as the special parameters replace-starttag and replace-endtag
        // note: if the parameter is already set to a non-empty value this has no effect
        addParamFromNode(contentscriptletNode, PARAM_REPLACE_STARTTAG);
        addParamFromNode(contentscriptletNode, PARAM_REPLACE_ENDTAG);

        extendedScripts = new ArrayList<DeclaredContentScriptletExtendedScript>();
        // Extended scripts keep document order, which decides ties in
        // getFirstMatchingExtendedScript.
        nodes = contentscriptletNode.selectNodes(PARAM_EXTENDED_SCRIPT);
        if (nodes != null) {
            for (Object object : nodes) {
                if (object instanceof Node) {
                    DeclaredContentScriptletExtendedScript externalScript = new DeclaredContentScriptletExtendedScript((Node)object);
                    extendedScripts.add(externalScript);
                }
            }
        }

        resources = new ArrayList<DeclaredContentScriptletResource>();
        nodes = contentscriptletNode.selectNodes(NODE_RESOURCE);
        if (nodes != null) {
            for (Object object : nodes) {
                if (object instanceof Node) {
                    DeclaredContentScriptletResource resource = new DeclaredContentScriptletResource((Node) object);
                    resources.add(resource);
                }
            }
        }

        testCases = new ArrayList<>();
        nodes = contentscriptletNode.selectNodes(NODE_TESTCASE);
        if (nodes != null) {
            for (Object object : nodes) {
                if (object instanceof Node) {
                    // The scriptlet's resolved name is passed, so a non-null name overrides any
                    // tokenname element inside the test case.
                    DeclaredContentScriptletTestCase testCase = new DeclaredContentScriptletTestCase((Node) object, name);
                    testCases.add(testCase);
                }
            }
        }
    }

    /**
     * This fills the parameter from the child element of the same name only when the current value
     * is absent or empty. An absent child stores "".
     */
    private void addParamFromNode(Node contentscriptletNode, String paramName) {
        if (parameterDefaults.getOrDefault(paramName, "").isEmpty()) {
            Node node = contentscriptletNode.selectSingleNode(paramName);
            String value = (node != null ? node.getText() : "");
            parameterDefaults.put(paramName, value);
        }
    }

    /**
     * get the first matching extended script declaration from the scriptlet
     * @param  parameters values of the actual parameter set used in the content snippet
     * @param  returnNullIfNoneFound  if set to false the methods never returns NULL but an EMPTY object instead
     * @return
     *  i)   if a rule matches the rules of the script declaration the related script is returned; else
     *  ii)  if a default script declaration has been set the last one found will be returned; else
     *  iii) if ANY script declaration is available the first will be returned; else
     *  iv)  if returnNullIfNoneFound is false an EMPTY object of DeclaredContentScriptletExtendedScript is returned; else
     *  v)   a NULL is returned
     */
    public DeclaredContentScriptletExtendedScript getFirstMatchingExtendedScript(Map<String, String> parameters, boolean returnNullIfNoneFound) {
        DeclaredContentScriptletExtendedScript defaultExtendedScript = null;

        // A matching script returns at once, even when a default script appears before it. Among
        // several non-matching defaults, the last one is kept. A default's empty-name condition
        // only matches if parameters maps "" to "", so defaults are normally reached through
        // isDefault.
        for (DeclaredContentScriptletExtendedScript extendedScript : extendedScripts) {
            if (extendedScript.matches(parameters)) {
                return extendedScript;
            } else if (extendedScript.isDefault()) {
                defaultExtendedScript = extendedScript;
            }
        }
        if (defaultExtendedScript != null) {
            return defaultExtendedScript;
        } else if (!extendedScripts.isEmpty()) {
            // return first one from the list
            return extendedScripts.get(0);
        } else {
            // The empty object has an empty name, empty js code, no parameters and no conditions,
            // so it matches any parameter set.
            return (returnNullIfNoneFound) ? null : new DeclaredContentScriptletExtendedScript();
        }
    }

}
