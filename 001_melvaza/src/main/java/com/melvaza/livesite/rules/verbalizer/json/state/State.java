/*
 * Abstract base for a named state that holds a description, string parameters, an ordered list of
 * statements and the builder used to resolve their verbalizations. It is filled either from JSON
 * through JsonUtils, using the rules from getJsonConfig, or from XML through parse, which
 * subclasses supply. Subclasses build their XML output in getDocument, using getRootEditor for the
 * description and addStatements for each statement. The XML constructors leave mVerbBuilder unset,
 * so setVerbBuilder must be called before addStatements runs on such an instance.
 */
package com.melvaza.livesite.rules.verbalizer.json.state;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonListHelper;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.rules.verbalizer.EditorSchema;
import com.melvaza.livesite.rules.verbalizer.Verbalization;
import com.melvaza.livesite.rules.verbalizer.builder.VerbalizationBuilder;
import com.melvaza.livesite.rules.verbalizer.json.VerbalizationSelector;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * State Class
 */
public abstract class State implements XmlParseable, XmlEmittable {

    protected String                   mName;
    protected String                   mDescription;
    /**
     * Both collections are created by field initializers, which run before any constructor body,
     * so parse and addParameter can add to them at once; the setters replace them outright.
     */
    protected Map<String, String>      mParameters = new HashMap<>();
    protected List<Statement>          mStatements = new ArrayList<>();
    /**
     * Resolves each statement's verbalization id in addStatements; if it is null there, that
     * method throws NullPointerException.
     */
    protected VerbalizationBuilder     mVerbBuilder;
    protected String                   mVersion;

    /**
     * Sets the builder first, then lets JsonUtils fill the fields from the JSON under the rules of
     * getJsonConfig, which a subclass may override.
     */
    public State(String json, VerbalizationBuilder verbBuilder) {
        mVerbBuilder = verbBuilder;
        JsonUtils.fromJson(json, this, this.getJsonConfig());
    }

    /**
     * Reads the whole stream as an XML document and parses its root; the finally block closes the
     * stream whether parsing succeeds or throws, so the caller must not reuse it.
     */
    public State(String name, InputStream in) throws IOException {
        try {
            mName = name;
            parse(Dom4jUtils.newDocument(in).getRootElement());
        }
        finally {
            in.close();
        }
    }

    /**
     * Parses an element the caller already holds; nothing is closed here.
     */
    public State(String name, Element root) throws IOException {
        mName = name;
        parse(root);
    }

    public void setVerbBuilder(VerbalizationBuilder verbBuilder) {
        mVerbBuilder = verbBuilder;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public Map<String, String> getParameters() {
        return mParameters;
    }

    public void setParameters(Map<String, String> parameters) {
        mParameters = parameters;
    }

    public void addParameter(String key, String value) {
        mParameters.put(key, value);
    }

    public List<Statement> getStatements() {
        return mStatements;
    }

    public void setStatements(List<Statement> statements) {
        mStatements = statements;
    }

    public void addStatement(Statement statement) {
        mStatements.add(statement);
    }

    public String getVersion() {
        return (mVersion);
    }

    /**
     * Returns a view that builds a fresh VerbalizationSelector for each statement as it is
     * reached, carrying only that statement's verbalization id; it walks the live statement list,
     * not a copy.
     */
    public Iterator<VerbalizationSelector> getVerbalizationSelectors() {
        return new Iterator<VerbalizationSelector>() {
            private Iterator<Statement>     mIter = mStatements.iterator();

            @Override
            public boolean hasNext() {
                return (mIter.hasNext());
            }

            @Override
            public VerbalizationSelector next() {
                Statement c = mIter.next();
                VerbalizationSelector ss = new VerbalizationSelector();
                ss.setId(c.getVerbalization());
                return ss;
            }

            @Override
            public void remove() {
                // Any remove call throws, so callers cannot change the statement list through this
                // view.
                throw new RuntimeException("Read only itterator");
            }
        };
    }

    /**
     * Builds a new config on each call; the helpers name the element type for each nested list, so
     * a JSON array under statements becomes Statement objects, its paragraphs Paragraph objects
     * and their sentences Sentence objects.
     */
    protected JsonConfig getJsonConfig() {
        JsonConfig config = new JsonConfig();

        config.helper("statements", new JsonListHelper(Statement.class));
        config.helper("statements.paragraphs", new JsonListHelper(Paragraph.class));
        config.helper("statements.paragraphs.sentences", new JsonListHelper(Sentence.class));
        // The denied names match getters on this class (getDocument, getJsonConfig, getRootEditor,
        // getVersion, getVerbalizationSelectors), which keeps these values out of the JSON
        // mapping.
        config.deny("document");
        config.deny("jsonConfig");
        config.deny("rootEditor");
        config.deny("version");
        config.deny("verbalizationSelectors");
        // At the nested levels the builder and the attached verbalization instances are excluded;
        // they are set at run time through setVerbBuilder and setInstance.
        config.deny("statements.verbBuilder");
        config.deny("statements.instance");
        config.deny("statements.paragraphs.instance");
        config.deny("statements.paragraphs.sentences.instance");
        return (config);
    }

    public String toJson() {
        return (JsonUtils.toJson(this, getJsonConfig()));
    }

    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this);
        tsb.append("mName", mName);
        tsb.append("mDescription", mDescription);
        // Parameters are appended as bare key::value entries, so for key a and value 1 the output
        // holds a::1 with no field name.
        for (String key : mParameters.keySet()) {
            tsb.append(key + "::" + mParameters.get(key));
        }
        for (Statement statement : mStatements) {
            tsb.append(statement);
        }
        return tsb.toString();
    }

    public abstract Document getDocument();

    /**
     * Returns a new detached editor element; the description child is added only when a
     * description is set, so a null description yields an empty editor element.
     */
    protected Element getRootEditor() {
        Element editorElement = DocumentHelper.createElement(EditorSchema.ELEMENT_EDITOR);

        if (mDescription != null) {
            editorElement.addElement(EditorSchema.ELEMENT_DESCRIPTION).setText(mDescription);
        }
        return editorElement;
    }

    protected void parseRootEditor(Element element) {
        // dom4j returns null when the description child is absent, so parsing an editor without
        // one clears any earlier description.
        mDescription = element.elementText(EditorSchema.ELEMENT_DESCRIPTION);
    }

    /**
     * Appends to the existing list without clearing it, so parsing the same elements twice leaves
     * each statement in the list twice.
     */
    protected void parseStatements(List<Element> elements) {
        for (Element element : elements) {
            Statement statement = new Statement();
            statement.parse(element);
            mStatements.add(statement);
        }
    }

    /**
     * For each statement in list order, resolves its verbalization id through the builder, loads
     * that verbalization's XSL template and attaches the verbalization, and only then renders the
     * statement, because Statement.toElement reads the attached instance and its template.
     */
    protected void addStatements(Element element) {
        for (Statement statement : mStatements) {
            Verbalization verbalization = mVerbBuilder.getVerbalization(statement.getVerbalization());
            mVerbBuilder.loadXslTemplate(verbalization);
            statement.setInstance(verbalization);
            element.add(statement.toElement());
        }
    }
}
