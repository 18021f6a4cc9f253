/*
 * Holds one verbalization definition as a dom4j Document, together with its path, a validation
 * flag, the violations found and a transient config and template. getCategory, getLabel,
 * getTemplatePath, getRootClauses and getJsonObject all start from mDocument's root, so
 * setDocument must run before any of them. getRootClauses gathers the Constants and Clause
 * elements that sit outside any Option. getSelectedClauses then extends that list by matching user
 * values to UserInput options and descending into the chosen Option content. getJsonObject turns
 * Paragraph, Sentence and Clause elements into a Root tree, and getInput recurses through options
 * to pick up nested inputs.
 */
package com.melvaza.livesite.rules.verbalizer;

import com.melvaza.livesite.common.xml.XpathUtils;
import com.melvaza.livesite.common.xml.constraints.Violation;
import com.melvaza.livesite.rules.verbalizer.builder.VerbalizationConfig;
import com.melvaza.livesite.rules.verbalizer.json.verbalization.CalloutConfig;
import com.melvaza.livesite.rules.verbalizer.json.verbalization.Input;
import com.melvaza.livesite.rules.verbalizer.json.verbalization.Option;
import com.melvaza.livesite.rules.verbalizer.json.verbalization.Paragraph;
import com.melvaza.livesite.rules.verbalizer.json.verbalization.Param;
import com.melvaza.livesite.rules.verbalizer.json.verbalization.Root;
import com.melvaza.livesite.rules.verbalizer.json.verbalization.Sentence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class Verbalization implements Serializable {
    protected final Log                 mLogger      = LogFactory.getLog(getClass());

    protected Document                  mDocument    = null;
    protected String                    mPath        = null;
    /**
     * getViolations hands out this list itself, so validators add violations to it directly;
     * isValid treats an empty list as no violations.
     */
    protected List<Violation>          mViolations  = new ArrayList<Violation>();
    /**
     * Set only through setValidated; isValid stays false until this is true, even with no
     * violations recorded.
     */
    protected boolean                   mValidated   = false;
    /**
     * Transient, like mTemplate: Java serialization skips both, so after deserialization they are
     * null until set again.
     */
    protected transient VerbalizationConfig mConfig      = null;
    protected transient RulesXslTemplate            mTemplate    = null;

    public Document getDocument() {
        return mDocument;
    }

    public void setDocument(Document document) {
        mDocument = document;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public List<Violation> getViolations() {
        return mViolations;
    }

    public VerbalizationConfig getConfig() {
        return mConfig;
    }

    public void setConfig(VerbalizationConfig config) {
        mConfig = config;
    }

    public RulesXslTemplate getTemplate() {
        return mTemplate;
    }

    public void setTemplate(RulesXslTemplate template) {
        mTemplate = template;
    }

    /**
     * @return true if this Verbalization has been validated, and no constraints were violated.
     */
    public boolean isValid() {
        return mValidated && mViolations.isEmpty();
    }

    public boolean hasBeenValidated() {
        return mValidated;
    }

    public void setValidated(boolean validated) {
        mValidated = validated;
    }

    public String getCategory() {
        // Requires a Category child of the root; the chained calls throw NullPointerException if
        // the document or that element is missing.
        return mDocument.getRootElement().element(VerbalizationSchema.ELEMENT_CATEGORY).getText();
    }

    public String getLabel() {
        return mDocument.getRootElement().element(VerbalizationSchema.ELEMENT_LABEL).getText();
    }

    public String getTemplatePath() {
        // dom4j's attributeValue returns null when the File attribute is absent, so this can
        // return null with the element present.
        return mDocument.getRootElement().element(VerbalizationSchema.ELEMENT_TEMPLATE).attributeValue(VerbalizationSchema.ATTR_FILE);
    }

    /**
     * Order of the result: the root-level Constants, then for each paragraph its own Constants
     * followed by each sentence's Constants and Clauses. For example, root Constants C0 and one
     * paragraph with Constants C1 and a sentence holding Clause K1 give [C0, C1, K1].
     */
    public List<Element> getRootClauses() {

        List<Element> clauses = new ArrayList<Element>();

        // element() returns only the first matching child, so at most one root-level Constants is
        // taken; paragraphs and sentences add every Constants child.
        Element constants = mDocument.getRootElement().element(VerbalizationSchema.ELEMENT_CONSTANTS);
        if (constants != null) {
            clauses.add(constants);
        }

        List<Element> paragraphs = mDocument.getRootElement().elements(VerbalizationSchema.ELEMENT_PARAGRAPH);
        for (Element paragraph : paragraphs) {

            clauses.addAll(paragraph.elements(VerbalizationSchema.ELEMENT_CONSTANTS));
            List<Element> sentences = paragraph.elements(VerbalizationSchema.ELEMENT_SENTENCE);
            for (Element sentence : sentences) {
                clauses.addAll(getRootClauses(sentence));
            }
        }
        return clauses;
    }

    public List<Element> getRootClauses(Element sentence) {
        List<Element> clauses = new ArrayList<Element>();
        // Constants are placed before Clause elements whatever their order in the sentence.
        clauses.addAll(sentence.elements(VerbalizationSchema.ELEMENT_CONSTANTS));
        clauses.addAll(sentence.elements(VerbalizationSchema.ELEMENT_CLAUSE));
        return clauses;
    }

    @SuppressWarnings("unchecked")
    public List<Element> getSelectedClauses(List<Element> rootClauses, Map<String, Object> userInputValues) {
        // Works on a copy so the caller's rootClauses list is not modified; the recursion appends
        // after the root clauses.
        List<Element> selectedClauses = new ArrayList<Element>(rootClauses);
        getSelectedClauses(rootClauses, userInputValues, selectedClauses);
        return selectedClauses;
    }

    /**
     * Only String values drive the choice. A missing value or another type skips that input. The
     * value goes into the XPath expression as a whole literal, quotes included.
     */
    protected void getSelectedClauses(List<Element> clauseElements, Map<String, Object> userInputValues, List<Element> selectedClauses) {
        for (Element clauseElement : clauseElements) {
            // Only direct UserInput children of each clause are seen; the value is looked up in
            // the map by the InputId attribute.
            for (Element inputElement : (List<Element>)clauseElement.elements(VerbalizationSchema.ELEMENT_USERINPUT)) {
                Object selectedValue = userInputValues.get(inputElement.attributeValue(VerbalizationSchema.ATTR_INPUT_ID));
                // Collects just the Clause elements of the matched option; only these are recursed
                // into, while the matched Constants are added but not searched for further inputs.
                List<Element> subClauses = new ArrayList<Element>();

              //Process if value is a String, else we may need to implement other types
                if ((selectedValue != null) && (selectedValue instanceof String)) {
                    // Selects the Clause children of every Option whose Value attribute equals the
                    // escaped user value, e.g. ./Option[@Value = <escaped value>]/Clause; if
                    // several options share that value, all of them contribute.
                    @SuppressWarnings("unchecked")
                    List<Node> nodes =
                        inputElement.selectNodes(
                                                 "./" + VerbalizationSchema.ELEMENT_OPTION.getQualifiedName()
                                                   + "[@" + VerbalizationSchema.ATTR_VALUE.getQualifiedName() + " = " + XpathUtils.escape(selectedValue) + "]/"
                                                       + VerbalizationSchema.ELEMENT_CLAUSE.getQualifiedName());

                    for(Node node : nodes){
                        subClauses.add((Element) node);
                    }
                    // Appended before the recursive call, so a parent option's clauses come before
                    // anything their own inputs select.
                    selectedClauses.addAll(subClauses);

                    // Adding Constants filter to selectedClauses
                    List<Node> nodesList =  inputElement.selectNodes(
                            "./" + VerbalizationSchema.ELEMENT_OPTION.getQualifiedName()
                              + "[@" + VerbalizationSchema.ATTR_VALUE.getQualifiedName() + " = " + XpathUtils.escape(selectedValue) + "]/"
                                  + VerbalizationSchema.ELEMENT_CONSTANTS.getQualifiedName());
                 // Same cast-to-Element conversion as the loop above, done through getNodes.
                 List<Element> subConstants = getNodes(nodesList);

                 selectedClauses.addAll(subConstants);

                    // Descends one level into the XML for each selected option, so the recursion
                    // ends when the nesting does.
                    getSelectedClauses(subClauses, userInputValues, selectedClauses);
                }
            }
        }
    }

    /**
     * Each node is cast to Element; callers pass XPath results whose last step selects elements.
     */
    private List<Element> getNodes(List<Node> nodes) {
      List<Element> data = new ArrayList<Element>();
      for(Node node : nodes) {
        data.add((Element) node);
      }
      return data;
    }

    public List<Element> getHiddenInputs(List<Element> clauseElements) {
        List<Element> inputElements = new ArrayList<Element>();
        for (Element clauseElement : clauseElements) {
            for (Element  inputElement : (List<Element>)clauseElement.elements(VerbalizationSchema.ELEMENT_USERINPUT)) {
                // The string comparison is exact and case-sensitive; an input with no Control
                // attribute gives null here and is not counted as hidden.
                if ( FieldType.HIDDEN.getName().equals(inputElement.attributeValue(VerbalizationSchema.ATTR_CONTROL)) ) {
                    inputElements.add(inputElement);
                }
            }
        }
        return inputElements;
    }

    /**
     * Builds the JSON-side tree for this document. Constants elements are not carried into it, and
     * hidden inputs are left out.
     */
    public Root getJsonObject()
    {
        Element paragraphElement, sentenceElement, clauseElement;
        Paragraph paragraph;
        Sentence sentence;

        // Extract Info from verbalization.
        Root verb = new Root();
        verb.setName(mPath);

        Element root = mDocument.getRootElement();

        Iterator<Element> paragraphs = root.elementIterator(VerbalizationSchema.ELEMENT_PARAGRAPH);
        while ( paragraphs.hasNext()) {
            paragraphElement = paragraphs.next();
            paragraph = new Paragraph();
            paragraph.setId(paragraphElement.attributeValue(VerbalizationSchema.ATTR_ID));
            paragraph.setLabel(paragraphElement.elementText(VerbalizationSchema.ELEMENT_LABEL));
            paragraph.setSentenceSelection(paragraphElement.attributeValue(VerbalizationSchema.ATTR_SENTENCE_SELECTION));

            Iterator sentences = paragraphElement.elementIterator(VerbalizationSchema.ELEMENT_SENTENCE);
            while ( sentences.hasNext()){
                sentenceElement = (Element) sentences.next();
                sentence = new Sentence();
                sentence.setId(sentenceElement.attributeValue(VerbalizationSchema.ATTR_ID));
                sentence.setLabel(sentenceElement.elementText(VerbalizationSchema.ELEMENT_LABEL));

                String structure = "";
                Iterator<Element> clauses =  sentenceElement.elementIterator(VerbalizationSchema.ELEMENT_CLAUSE);
                while ( clauses.hasNext()){
                    clauseElement = clauses.next();
                    // A space is added only once structure holds text, so the Structure texts of a
                    // sentence's clauses are joined by single spaces, e.g. "If {a}" and "is {b}"
                    // become "If {a} is {b}".
                    structure += structure.length() == 0 ? "" : " ";
                    structure += clauseElement.elementText(VerbalizationSchema.ELEMENT_STRUCTURE);

                    // In XPath 1.0, @Control != 'hidden' is false when the attribute is missing,
                    // so UserInput elements without a Control attribute are skipped along with the
                    // hidden ones.
                    Iterator<Node> fields =  clauseElement.selectNodes(
                            VerbalizationSchema.ELEMENT_USERINPUT.getQualifiedName()
                            + "[@"
                            + VerbalizationSchema.ATTR_CONTROL.getQualifiedName()
                            + "!='"
                            + FieldType.HIDDEN.getName()
                            + "']")
                        .iterator();
                  while ( fields.hasNext()) {
                      // Inputs from all of the sentence's clauses are gathered on the one
                      // sentence, in clause order.
                      sentence.addInput(this.getInput((Element) fields.next()));
                  }
                }
                sentence.setLayout(structure);
                paragraph.addSentence(sentence);
            }
            verb.addParagraph(paragraph);
        }
        return verb;
    }

    /**
     * Maps one UserInput element to an Input and calls itself for inputs inside each option's
     * clause, so the depth follows the XML nesting.
     */
    private Input getInput(Element fieldElement){
        Input field = new Input();
        field.setId(fieldElement.attributeValue(VerbalizationSchema.ATTR_INPUT_ID));
        field.setType(fieldElement.attributeValue(VerbalizationSchema.ATTR_CONTROL));
        field.setProvider(fieldElement.elementText(VerbalizationSchema.ELEMENT_PROVIDER));
        field.setLabel(fieldElement.elementText(VerbalizationSchema.ELEMENT_LABEL));
        field.setSelectionLabel(fieldElement.elementText(VerbalizationSchema.ELEMENT_SELECTION_LABEL));

        Iterator<Element> options =  fieldElement.elementIterator(VerbalizationSchema.ELEMENT_OPTION);
        while ( options.hasNext()) {
            Element optionElement = options.next();
            Option option = new Option();
            option.setValue(optionElement.attributeValue(VerbalizationSchema.ATTR_VALUE));
            option.setLabel(optionElement.elementText(VerbalizationSchema.ELEMENT_LABEL));
            field.addOption(option);

            // Only the first Clause of an option supplies the option layout and its nested inputs.
            Element optionClauseElement = optionElement.element(VerbalizationSchema.ELEMENT_CLAUSE);
            if(optionClauseElement != null) {
                option.setLayout(optionClauseElement.elementText(VerbalizationSchema.ELEMENT_STRUCTURE));
                Iterator<Node> clauseFields =  optionClauseElement.selectNodes(
                        VerbalizationSchema.ELEMENT_USERINPUT.getQualifiedName()
                        + "[@"
                        + VerbalizationSchema.ATTR_CONTROL.getQualifiedName()
                        + "!='"
                        + FieldType.HIDDEN.getName()
                        + "']")
                    .iterator();
                while ( clauseFields.hasNext()) {
                    Element clauseField = (Element) clauseFields.next();
                    option.addInput(this.getInput(clauseField));
                }
            }
        }
        // CalloutConfig is optional; without it the input has no callout config set.
        Element calloutConfigElement = fieldElement.element(VerbalizationSchema.ELEMENT_CALLOUT_CONIFIG);
        if ( calloutConfigElement != null) {
            CalloutConfig calloutConfig = new CalloutConfig();
            calloutConfig.setUrl(calloutConfigElement.elementText(VerbalizationSchema.ELEMENT_URL));
            calloutConfig.setCalloutHeight(calloutConfigElement.elementText(VerbalizationSchema.ELEMENT_CALLOUT_HEIGHT));
            calloutConfig.setCalloutWidth(calloutConfigElement.elementText(VerbalizationSchema.ELEMENT_CALLOUT_WIDTH));
            calloutConfig.setValueParamName(calloutConfigElement.elementText(VerbalizationSchema.ELEMENT_VALUE_PARAM_NAME));

            // Param is optional.
            Iterator<Element> params = calloutConfigElement.element(VerbalizationSchema.ELEMENT_QUERY_PARAMS).elementIterator(VerbalizationSchema.ELEMENT_PARAM);
            while ( params.hasNext()) {
                Element paramElement = params.next();
                Param param = new Param();
                param.setName(paramElement.attributeValue(VerbalizationSchema.ATTR_NAME));
                // The param value is the element's full, untrimmed text.
                param.setValue(paramElement.getText());
                calloutConfig.addParam(param);
            }
            field.setCalloutConfig(calloutConfig);
        }
        return field;
    }
}
