/*
 * Keeps a resource declaration node together with the text of its script child, which defaults to
 * "" when the child is absent. The no-argument constructor leaves both fields null.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet.declaration;

import com.melvaza.livesite.runtime.page.contentscriptlet.helper.XmlHelper;

import org.dom4j.Node;

public class DeclaredContentScriptletResource {
    private Node declarationNode = null;
    private String resourceScript;


    public Node getDeclarationNode() {
        return declarationNode;
    }

    public String getResourceScript() {
        return resourceScript;
    }

    public DeclaredContentScriptletResource() {
    }

    public DeclaredContentScriptletResource(Node declarationNode) {
        this();
        this.declarationNode    = declarationNode;
        this.resourceScript     = XmlHelper.getNodeText(declarationNode, "script", "");
    }
}
