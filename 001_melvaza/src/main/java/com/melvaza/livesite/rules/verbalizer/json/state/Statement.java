/*
 * Holds one statement: the id of the verbalization it uses and its ordered paragraphs. parse fills
 * both from an editor XML element, while toElement renders the statement with the verbalization
 * attached by setInstance, so setInstance must come first or toElement throws
 * NullPointerException.
 */
package com.melvaza.livesite.rules.verbalizer.json.state;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;
import com.melvaza.livesite.rules.verbalizer.EditorSchema;
import com.melvaza.livesite.rules.verbalizer.Verbalization;
import com.melvaza.livesite.rules.verbalizer.VerbalizationSchema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Statement Class
 */
public class Statement implements XmlParseable, XmlEmittable {
    
    protected String                   mVerbalization;
    /**
     * Attached from outside before rendering; parse does not set it.
     */
    protected Verbalization            mVerbInstance;
    protected List<Paragraph>          mParagraphs;
    
    public Statement() {
        mParagraphs = new ArrayList<Paragraph>();
    }
    
    public String getVerbalization() {
        return (mVerbalization);
    }
    
    public void setVerbalization(String verbalization) {
        mVerbalization = verbalization;
    }
    
    public void setInstance(Verbalization verbInstance) {
        mVerbInstance = verbInstance;
    }
    
    public List<Paragraph> getParagraphs() {
        return (mParagraphs);
    }
    
    public void setParagraphs(List<Paragraph> paragraphs) {
        mParagraphs = paragraphs;
    }
    
    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this);
        tsb.append("mVerbalization", mVerbalization);
        for (Paragraph paragraph : mParagraphs) {
            tsb.append(paragraph.toString());
        }
        return (tsb.toString());
    }

    @Override
    public void parse(Element root) {
        mVerbalization = root.elementText(VerbalizationSchema.ELEMENT_VERBALIZATION);
        // The inputs child is required: if it is absent, element returns null and the chain throws
        // NullPointerException. Paragraphs are appended in document order to any already held.
        Iterator<Element> paragraphs = root.element(EditorSchema.ELEMENT_INPUTS).elementIterator(VerbalizationSchema.ELEMENT_PARAGRAPH);
        while (paragraphs.hasNext()) {
            Paragraph p = new Paragraph();
            p.parse(paragraphs.next());
            mParagraphs.add(p);
        }
    }
    
    @Override
    public Element toElement(String elementName) {
        // Always throws; only the no-argument form is supported.
        throw new IllegalArgumentException("Function is unsupported call toElement()");
    }

    @Override
    public Element toElement() {
        Element editorElement = DocumentHelper.createElement(EditorSchema.ELEMENT_EDITOR);
        // Writes the verbalization's path, not the stored id, into the output.
        editorElement.addElement(EditorSchema.ELEMENT_VERBALIZATION).setText(mVerbInstance.getPath());
        Element inputsElement = editorElement.addElement(EditorSchema.ELEMENT_INPUTS);

        Element constants = mVerbInstance.getDocument().getRootElement().element(VerbalizationSchema.ELEMENT_CONSTANTS);
        if (constants != null) {
            // A copy is added because a dom4j node can belong to only one parent, and this keeps
            // the verbalization's own document unchanged.
            inputsElement.add(constants.createCopy());
        }

        for (Paragraph paragraph : mParagraphs) {
            // Each paragraph gets the same verbalization before it renders.
            paragraph.setInstance(mVerbInstance);
            inputsElement.add(paragraph.toElement());
        }

        // The editor element becomes the root of a new document, the verbalization's template
        // transforms it, and the resulting root is detached from its document so it can be added
        // elsewhere.
        Element statement = (Element) mVerbInstance.getTemplate().transform(DocumentHelper.createDocument(editorElement)).getRootElement()
                .detach();

        // The editor element with the inputs is appended to the transformed output, so the
        // returned element carries both the rendered form and the inputs it came from.
        statement.add(editorElement);

        return statement;
    }
}
