package com.melvaza.livesite.runtime.page.contentscriptlet.declaration;

import com.melvaza.livesite.runtime.page.contentscriptlet.helper.XmlHelper;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * test case for the scriptlet declaration
 */
public class DeclaredContentScriptletTestCase {
    private static final String NODE_TOKENNAME = "tokenname";
    private static final String NODE_STATUS = "status";
    private static final String NODE_NAME = "name";
    private static final String NODE_CONTENTSNIPPET = "contentsnippet";
    private static final String NODE_EXPECTEDRESULT = "expectedresult";
    private static final String NODE_COMMENT = "comment";

    /**
     * This is the element name written by addToElement and also the one DeclaredContentScriptlet
     * reads test cases from.
     */
    private static String xmlElementName = "testcase";

    private boolean active;
    private String name;
    private String scriptletTokenName;
    private String contentSnippet;
    private String expectedResult;
    private String comment;

    public static String getXmlElementName() {
        return xmlElementName;
    }

    public boolean isActive() {
        return active;
    }

    public String getName() {
        return name;
    }

    public String getScriptletTokenName() {
        return scriptletTokenName;
    }

    public String getContentSnippet() {
        return contentSnippet;
    }

    public String getExpectedResult() {
        return expectedResult;
    }

    public String getComment() {
        return comment;
    }

    /**
     * constructor to create a DeclaredContentScriptletTestCase based on mandatory parameter
     * @param scriptletTokenName
     * @param contentSnippet
     * @param expectedResult
     * @param comment
     */
    public DeclaredContentScriptletTestCase(String scriptletTokenName,
                                            String contentSnippet,
                                            String expectedResult,
                                            String comment
    ) {
        // Active stays false and name stays null with this constructor.
        this.scriptletTokenName = scriptletTokenName;
        this.contentSnippet = contentSnippet;
        this.expectedResult = expectedResult;
        this.comment = comment;
    }

    /**
     * constructor to create a DeclaredContentScriptletTestCase from an XML node
     * @param declarationNode the node containing the XML test case
     * @param scriptletTokenName the token name that should be used for the test case
     *                           pass null to use the one from the template XML node
     */
    public DeclaredContentScriptletTestCase(Node declarationNode, String scriptletTokenName) {
        this.scriptletTokenName = scriptletTokenName;

        // A non-null token name overrides the tokenname element. Only null falls back to it, and
        // an absent element then gives "".
        if (scriptletTokenName == null) {
            scriptletTokenName = XmlHelper.getNodeText(declarationNode, NODE_TOKENNAME, "");
            this.scriptletTokenName = scriptletTokenName;
        }
        // An absent status element leaves the test case active.
        active = XmlHelper.getNodeTextAsBoolean(declarationNode, NODE_STATUS, true);
        // The default name derives from the token name, e.g. "teaser" gives "teaser-test", or just
        // "-test" when the token name is empty.
        name = XmlHelper.getNodeText(declarationNode, NODE_NAME, scriptletTokenName + "-test");
        contentSnippet = XmlHelper.getNodeText(declarationNode, NODE_CONTENTSNIPPET, "");
        expectedResult = XmlHelper.getNodeText(declarationNode, NODE_EXPECTEDRESULT, "");
        comment = XmlHelper.getNodeText(declarationNode, NODE_COMMENT, "");
    }

    /**
     * add this test case as XML description as child node to the provided parent element
     * @param parentElement
     */
    public void addToElement(Element parentElement) {
        // Status and name are not written, so reading the element back gives active true and the
        // derived default name. CDATA keeps markup in snippets and results unescaped.
        Element testCaseElement = parentElement.addElement(xmlElementName);
        testCaseElement.addElement(NODE_TOKENNAME)          .addCDATA(this.scriptletTokenName);
        testCaseElement.addElement(NODE_CONTENTSNIPPET)     .addCDATA(this.contentSnippet);
        testCaseElement.addElement(NODE_EXPECTEDRESULT)     .addCDATA(this.expectedResult);
        testCaseElement.addElement(NODE_COMMENT)            .addCDATA(this.comment);
    }
}
