/*
 * Holds one handler declaration: its name, its class name, a default flag, its parameters and an
 * instance of the named class, created while the declaration is built. The XML constructor reads
 * name, class, the default attribute and params/param entries, then instantiates the class by
 * reflection. The second constructor wraps an instance that already exists and reuses the handler
 * name as the class path. configurationChanged forwards to the instance when there is one, and
 * parameters stay mutable through setParameter.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet.declaration;

import com.melvaza.livesite.runtime.page.contentscriptlet.AbstractContentScriptletHandler;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.XmlHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Node;

/**
 * handler for the content scriptlet features to be registered as result of the content scriptlet declaration
 */
public class DeclaredContentScriptletHandler {
    private static final String NODE_NAME                  = "name";
    private static final String NODE_VALUE                 = "value";
    private static final String NODEPATH_PARAM             = "params/param";
    private static transient Log logger                    = LogFactory.getLog(DeclaredContentScriptletHandler.class);

    private Node declarationNode;
    private String name;
    private String classPath;
    private AbstractContentScriptletHandler handlerClassInstance;
    private Map<String, Object> parameter;
    private boolean isDefault;

    public Node getDeclarationNode() {
        return declarationNode;
    }

    public String getName() {
        return name;
    }

    public String getClassPath() {
        return classPath;
    }

    public AbstractContentScriptletHandler getHandlerClassInstance() {
        return handlerClassInstance;
    }

    /**
     * get a new instance of the @link{AbstractContentScriptletHandler} class specified via parameter
     * @param   classPath path to the class
     * @return  instance of the class; null in case of any error while creating instance (browse logs for details)
     */
    public static AbstractContentScriptletHandler getHandlerClassInstance(String classPath) {
        try {
            logger.info("get content scriptlet handler instance for classPath=" + classPath);
            // The class needs a public no-argument constructor. Any exception, including a failed
            // cast, is logged and turned into null, and an empty classPath ends here too.
            return (AbstractContentScriptletHandler) Class.forName(classPath).newInstance();
        } catch (Exception e) {
            logger.warn("Error instantiating content scriptlet handler class=" + classPath);
            logger.warn(e);
            return null;
        }
    }

    public Object getParameter(String paramName) {
        return parameter.get(paramName);
    }

    public String getParameterAsString(String paramName) {
        Object param = parameter.get(paramName);
        // A missing parameter becomes "", and any other value is turned into text with toString.
        return (param == null ? "" : param.toString());
    }

    public Object setParameter(String paramName, Object value) {
        // The return value is the value replaced, or null if the name was new.
        return parameter.put(paramName, value);
    }

    public boolean isDefault() {
        return isDefault;
    }

    public DeclaredContentScriptletHandler(Node handlerNode) {
        this.declarationNode = handlerNode;
        this.name   = XmlHelper.getNodeText(declarationNode, NODE_NAME, "");
        this.classPath  = XmlHelper.getNodeText(declarationNode, "class", "");
        // "@default" reads the default attribute, and a missing attribute means false.
        this.isDefault = XmlHelper.getNodeTextAsBoolean(declarationNode, "@default", false);
        // A class that cannot be loaded leaves handlerClassInstance null instead of failing the
        // constructor.
        this.handlerClassInstance = getHandlerClassInstance(classPath);
        this.parameter = new HashMap<>();
        List<?> nodes = handlerNode.selectNodes(NODEPATH_PARAM);

        for (Object object : nodes) {
            if (object instanceof Node) {
                String paramName    = XmlHelper.getNodeText((Node) object, NODE_NAME, "");
                // The null default lets a param without a value child be skipped, while a missing
                // name gives "" and is skipped as well. A repeated name keeps the last value.
                String value        = XmlHelper.getNodeText((Node) object, NODE_VALUE, null);
                if (value != null && !paramName.isEmpty()) {
                    this.parameter.put(paramName, value);
                }
            }
        }
    }

    public DeclaredContentScriptletHandler(String handlerName, AbstractContentScriptletHandler instance) {
        this.name = handlerName;
        // Setting classPath to the name means a lookup that compares a handler name with
        // getClassPath, as DeclaredContentScriptlet does, also finds this handler.
        this.classPath = name;
        this.isDefault = false;
        this.handlerClassInstance = instance;
        this.parameter = new HashMap<>();
    }

    /**
     * configuration changed - refer to parent method
     */
    public void configurationChanged() {
        // The instance may be null when reflection failed, so the call is guarded.
        if (handlerClassInstance != null) {
            handlerClassInstance.configurationChanged();
        }
    }

}
