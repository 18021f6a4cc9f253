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

/**
 * Config and template are transient, so they are null after deserialization and must be set again.
 */
public class Verbalization implements Serializable
{
  protected final Log mLogger = LogFactory.getLog(getClass());

  protected Document mDocument;
  protected String mPath;
  protected List<Violation> mViolations;
  protected boolean mValidated;
  protected transient VerbalizationConfig mConfig;
  protected transient RulesXslTemplate mTemplate;

  public Verbalization()
  {
    mDocument = null;
    mPath = null;
    mViolations = new ArrayList<Violation>();
    mValidated = false;
  }

  public Document getDocument()
  {
    return mDocument;
  }

  public void setDocument(Document document)
  {
    mDocument = document;
  }

  public String getPath()
  {
    return mPath;
  }

  public void setPath(String path)
  {
    mPath = path;
  }

  public List<Violation> getViolations()
  {
    return mViolations;
  }

  public VerbalizationConfig getConfig()
  {
    return mConfig;
  }

  public void setConfig(VerbalizationConfig config)
  {
    mConfig = config;
  }

  public RulesXslTemplate getTemplate()
  {
    return mTemplate;
  }

  public void setTemplate(RulesXslTemplate template)
  {
    mTemplate = template;
  }

  /**
   * This stays false until setValidated(true) is called, even when there are no violations.
   */
  public boolean isValid()
  {
    return mValidated && mViolations.isEmpty();
  }

  public boolean hasBeenValidated()
  {
    return mValidated;
  }

  public void setValidated(boolean validated)
  {
    mValidated = validated;
  }

  /**
   * Requires a document whose root has a category element; otherwise it throws
   * NullPointerException. The same holds for getLabel and getTemplatePath.
   */
  public String getCategory()
  {
    return mDocument.getRootElement().element(VerbalizationSchema.ELEMENT_CATEGORY).getText();
  }

  public String getLabel()
  {
    return mDocument.getRootElement().element(VerbalizationSchema.ELEMENT_LABEL).getText();
  }

  public String getTemplatePath()
  {
    return mDocument.getRootElement().element(VerbalizationSchema.ELEMENT_TEMPLATE).
      attributeValue(VerbalizationSchema.ATTR_FILE);
  }

  /**
   * Order is top-level constants, then for each paragraph its constants followed by each
   * sentence's constants and clauses. Clauses nested under options are not included.
   */
  public List<Element> getRootClauses()
  {
    List<Element> clauses = new ArrayList<Element>();

    Element constants = mDocument.getRootElement().element(VerbalizationSchema.ELEMENT_CONSTANTS);

    if (constants != null)
    {
      clauses.add(constants);
    }

    List<Element> paragraphs = mDocument.getRootElement().elements(VerbalizationSchema.ELEMENT_PARAGRAPH);

    for (Element paragraph : paragraphs)
    {
      clauses.addAll(paragraph.elements(VerbalizationSchema.ELEMENT_CONSTANTS));

      List<Element> sentences = paragraph.elements(VerbalizationSchema.ELEMENT_SENTENCE);

      for (Element sentence : sentences)
      {
        clauses.addAll(getRootClauses(sentence));
      }
    }

    return clauses;
  }

  public List<Element> getRootClauses(Element sentence)
  {
    List<Element> clauses = new ArrayList<Element>();

    // Constants are listed before clauses.
    clauses.addAll(sentence.elements(VerbalizationSchema.ELEMENT_CONSTANTS));
    clauses.addAll(sentence.elements(VerbalizationSchema.ELEMENT_CLAUSE));

    return clauses;
  }

  public List<Element> getSelectedClauses(List<Element> rootClauses, Map<String, Object> userInputValues)
  {
    // Add constants and root level clauses
    List<Element> selectedClauses = new ArrayList<Element>(rootClauses);
    // The copy starts with every root clause. The recursive walk only appends option clauses and
    // constants, and the caller's list is never modified.
    getSelectedClauses(rootClauses, userInputValues, selectedClauses);
    return selectedClauses;
  }

  /**
   * userInputValues contains all user inputs for the current session irrespective of
   * the sentences that related to them. Therefore we need to provide only those
   * clauses that were selected as valid for this sentence - as we don't know whether
   * or not the user selected some option from a previous sentence that caused a
   * particular clause to be included or excluded, we look up the chain.
   */
  protected void getSelectedClauses(List<Element> clauseElements, Map<String, Object> userInputValues,
    List<Element> selectedClauses)
  {
    // Only String values are followed. A non-String value, such as a multi-select list, adds none
    // of its option's clauses. Recursion depth is bounded by how deeply options nest in the
    // document.
    for (Element clauseElement : clauseElements)
    {
      // A clause may have zero or more user inputs.
      for (Element inputElement : clauseElement.elements(VerbalizationSchema.ELEMENT_USERINPUT))
      {
        // if we have a user input value for this element's id, then
        // check the clauses that belong to the <option> elements and include/exclude
        // each option clause based on the user input value
        Object selectedValue = userInputValues.get(inputElement.attributeValue(VerbalizationSchema.ATTR_INPUT_ID));
        // note - for now just handling single-selects
        if (selectedValue != null && selectedValue instanceof String)
        {
          // get the sub-clauses for this option
          List<Element> subClauses = (List) inputElement.selectNodes("./" +
            VerbalizationSchema.ELEMENT_OPTION.getQualifiedName() + "[@" +
            VerbalizationSchema.ATTR_VALUE.getQualifiedName() + " = " +
            XpathUtils.escape(selectedValue) + "]/" +
            VerbalizationSchema.ELEMENT_CLAUSE.getQualifiedName());

          // XpathUtils.escape gives the selected value as a whole XPath literal, quotes included.
          selectedClauses.addAll(subClauses);

          {
            // process all sub-constants for this option

            List<Element> subConstants = (List) inputElement.selectNodes("./" +
              VerbalizationSchema.ELEMENT_OPTION.getQualifiedName() + "[@" +
              VerbalizationSchema.ATTR_VALUE.getQualifiedName() + " = " +
              XpathUtils.escape(selectedValue) + "]/" +
              VerbalizationSchema.ELEMENT_CONSTANTS.getQualifiedName());

            // Option constants are added but not descended into. Only sub-clauses are searched for
            // further inputs.
            selectedClauses.addAll(subConstants);

          }

          // check sub-clauses for further user input fields that were participated in building the rule
          getSelectedClauses(subClauses, userInputValues, selectedClauses);
        }
      }
    }
  }

  /**
   * Gets the list of hidden inputs
   * @param clauseElements List of clauses
   * @return List of Hidden input fields
   */
  public List<Element> getHiddenInputs(List<Element> clauseElements)
  {
    // This only looks at direct user-input children of the given clauses. To reach inputs under
    // selected options, pass in the result of getSelectedClauses.
    List<Element> inputElements = new ArrayList<Element>();
    for (Element clauseElement : clauseElements)
    {
      for (Element inputElement : clauseElement.elements(VerbalizationSchema.ELEMENT_USERINPUT))
      {
        // An input without a control attribute never matches.
        if (FieldType.HIDDEN.getName().equals(inputElement.attributeValue(VerbalizationSchema.ATTR_CONTROL)))
        {
          inputElements.add(inputElement);
        }
      }
    }
    return inputElements;
  }

  /**
   * Requires mDocument to be set. A paragraph with no sentences is still added, just empty.
   */
  public Root getJsonObject()
  {
    Root verb = new Root();
    verb.setName(mPath);
    // And grab the data from the document
    final Element root = mDocument.getRootElement();

    Paragraph paragraph = null;
    Sentence sentence = null;
    Element paragraphElement = null;
    Element sentenceElement = null;

    // Step through each paragraph of the verbalization and create an object
    // representing its data for the browser.
    Iterator<Element> paragraphs = root.elementIterator(VerbalizationSchema.ELEMENT_PARAGRAPH);
    while (paragraphs.hasNext())
    {
      paragraphElement = paragraphs.next();
      paragraph = new Paragraph();
      paragraph.setId(paragraphElement.attributeValue(VerbalizationSchema.ATTR_ID));
      paragraph.setLabel(paragraphElement.elementText(VerbalizationSchema.ELEMENT_LABEL));
      paragraph.setSentenceSelection(paragraphElement.attributeValue(VerbalizationSchema.ATTR_SENTENCE_SELECTION));

      // Step through each sentence in the paragraph
      Iterator<Element> sentences = paragraphElement.elementIterator(VerbalizationSchema.ELEMENT_SENTENCE);
      while (sentences.hasNext())
      {
        sentenceElement = sentences.next();
        sentence = new Sentence();
        sentence.setId(sentenceElement.attributeValue(VerbalizationSchema.ATTR_ID));
        sentence.setLabel(sentenceElement.elementText(VerbalizationSchema.ELEMENT_LABEL));
        // The sentence layout is the space-separated structure text of its clauses
        String structure = "";
        Iterator<Element> clauses = sentenceElement.elementIterator(VerbalizationSchema.ELEMENT_CLAUSE);
        while (clauses.hasNext())
        {
          Element clauseElement = clauses.next();
          // Clause structures are joined with single spaces; for example "A" and "B" give "A B".
          structure += (structure.length() == 0 ? "" : " ") +
            clauseElement.elementText(VerbalizationSchema.ELEMENT_STRUCTURE);
          // Now create a list of fields for this clause that we will include
          // in the object for the browser
          Iterator<Element> fields =
            (Iterator) clauseElement.selectNodes(VerbalizationSchema.ELEMENT_USERINPUT.getQualifiedName() +
              "[@" + VerbalizationSchema.ATTR_CONTROL.getQualifiedName() + "!='" + FieldType.HIDDEN.getName() + "']").iterator();
          while (fields.hasNext())
          {
            sentence.addInput(this.getInput(fields.next()));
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
   * Recursive: each option's clause inputs are built by calling this again, so nesting follows the
   * option tree.
   */
  private Input getInput(Element fieldElement)
  {
    Input field = new Input();
    field.setId(fieldElement.attributeValue(VerbalizationSchema.ATTR_INPUT_ID));
    field.setType(fieldElement.attributeValue(VerbalizationSchema.ATTR_CONTROL));
    field.setProvider(fieldElement.elementText(VerbalizationSchema.ELEMENT_PROVIDER));
    field.setLabel(fieldElement.elementText(VerbalizationSchema.ELEMENT_LABEL));
    field.setSelectionLabel(fieldElement.elementText(VerbalizationSchema.ELEMENT_SELECTION_LABEL));
    Iterator<Element> options = fieldElement.elementIterator(VerbalizationSchema.ELEMENT_OPTION);
    while(options.hasNext())
    {
      Element optionElement = options.next();
      Option option = new Option();
      option.setValue(optionElement.attributeValue(VerbalizationSchema.ATTR_VALUE));
      option.setLabel(optionElement.elementText(VerbalizationSchema.ELEMENT_LABEL));
      field.addOption(option);
      // Only the first clause of an option supplies its layout and inputs.
      Element optionClauseElement = optionElement.element(VerbalizationSchema.ELEMENT_CLAUSE);
      // Add the field layout and inputs to option
      if(optionClauseElement != null)
      {
        option.setLayout(optionClauseElement.elementText(VerbalizationSchema.ELEMENT_STRUCTURE));
        Iterator<Element> clauseFields =
          (Iterator) optionClauseElement.selectNodes(VerbalizationSchema.ELEMENT_USERINPUT.getQualifiedName() +
          "[@" + VerbalizationSchema.ATTR_CONTROL.getQualifiedName() + "!='" +
          FieldType.HIDDEN.getName() + "']").iterator();
        while(clauseFields.hasNext())
        {
          Element clauseField = clauseFields.next();
          option.addInput(this.getInput(clauseField));
        }
      }
    }

    // Now get the callout config into the JSON object
    Element calloutConfigElement = fieldElement.element(VerbalizationSchema.ELEMENT_CALLOUT_CONIFIG);
    if (calloutConfigElement != null) {
      CalloutConfig calloutConfig = new CalloutConfig();
      calloutConfig.setUrl(calloutConfigElement.elementText(VerbalizationSchema.ELEMENT_URL));
      calloutConfig.setCalloutHeight(calloutConfigElement.elementText(VerbalizationSchema.ELEMENT_CALLOUT_HEIGHT));
      calloutConfig.setCalloutWidth(calloutConfigElement.elementText(VerbalizationSchema.ELEMENT_CALLOUT_WIDTH));
      calloutConfig.setValueParamName(calloutConfigElement.elementText(VerbalizationSchema.ELEMENT_VALUE_PARAM_NAME));
      // A callout config must contain a query-params element. element() returns null otherwise,
      // and the chained call throws.
      Iterator<Element> params = calloutConfigElement.element(VerbalizationSchema.ELEMENT_QUERY_PARAMS)
              .elementIterator(VerbalizationSchema.ELEMENT_PARAM);
      while (params.hasNext()) {
        Element paramElement = params.next();
        Param param = new Param();
        param.setName(paramElement.attributeValue(VerbalizationSchema.ATTR_NAME));
        // The value is the raw text of the param element, with no trimming.
        param.setValue(paramElement.getText());
        calloutConfig.addParam(param);
      }
     field.setCalloutConfig(calloutConfig);
    }
    return field;
  }
}
