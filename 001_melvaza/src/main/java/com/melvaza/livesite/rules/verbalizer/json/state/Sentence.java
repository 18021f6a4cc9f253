/*
 * Holds one sentence's user-entered values keyed by input id, converted between dom4j XML and
 * plain Java objects. parse() reads the id and the non-hidden inputs of the sentence's Clause.
 * toElement() needs setInstance() first: it looks up the sentence definition by id in the
 * Verbalization document and copies the hidden inputs of the clauses that the current field values
 * select. It then adds one UserInput per field, so the output joins the stored constants with the
 * values from the UI.
 */
package com.melvaza.livesite.rules.verbalizer.json.state;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;
import com.melvaza.livesite.json.xml.JsonXmlConverter;
import com.melvaza.livesite.rules.verbalizer.FieldType;
import com.melvaza.livesite.rules.verbalizer.Verbalization;
import com.melvaza.livesite.rules.verbalizer.VerbalizationSchema;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This holds the sentence json representation.
 */
public class Sentence implements XmlParseable, XmlEmittable
{
   protected final Log mLogger = LogFactory.getLog(getClass());

   /**
    * Static and shared by all instances, for both conversion directions.
    */
   protected static final JsonXmlConverter JSON_XML_CONVERTER = new JsonXmlConverter();

   protected Verbalization mVerbInstance;

   protected String mId;
   /**
    * Keys are input ids and values are whatever the converter produced; an id repeated in the XML
    * keeps only its last value.
    */
   protected Map<String, Object> mFields = new HashMap<String, Object>();

   /**
    * Get the sentence id
    * @return sentence id
    */
   public String getId()
   {
      // The fallback id is also used in toElement's lookup of the sentence definition, while the
      // attribute written there uses the raw mId.
      if ((mId == null) || (mId.length() == 0))
      {
         mLogger.warn("id not set defaulting to 'sentence'");
         return "sentence";
      }

      return mId;
   }

   /**
    * Set the sentence id
    * @param id sentence id
    */
   public void setId(String id)
   {
      this.mId = id;
   }

   /**
    * Get all of the fields in the sentence
    * @return map of all fields in the sentence
    */
   public Map<String, Object> getFields()
   {
      return mFields;
   }

   /**
    * Set all of the fields in the sentence
    * @param mFields map of all fields in the sentence
    */
   public void setFields(Map<String, Object> mFields)
   {
      this.mFields = mFields;
   }

   /**
    * Sets the Verbalization instance
    * @param verbInstance to set
    */
   public void setInstance(Verbalization verbInstance)
   {
      mVerbInstance = verbInstance;
   }

   @Override
   public String toString()
   {
      ToStringBuilder tsb = new ToStringBuilder(this);
      tsb.append("mId", getId());

      for (String key : mFields.keySet())
      {
         tsb.append(key + ":" + mFields.get(key));
      }
      return tsb.toString();
   }

   @Override
   public void parse(Element root)
   {
      mId = root.attributeValue(VerbalizationSchema.ATTR_ID);

      // Only the first Clause child is read, and the element must have one; inputs of nested
      // clauses are not collected here.
      Iterator<Element> fields = root.element(VerbalizationSchema.ELEMENT_CLAUSE).elementIterator(VerbalizationSchema.ELEMENT_USERINPUT);

      while (fields.hasNext())
      {
         Element field = fields.next();
         String control = field.attributeValue(VerbalizationSchema.ATTR_CONTROL);

         // if control type hidden ignore, these are constants
         if ((control == null) || (!control.equals(FieldType.HIDDEN.getName())))
         {
            // Inputs with no control attribute are kept, not skipped as hidden; the value is taken
            // from the input's first child element, so each kept input must have at least one
            // child.
            mFields.put(field.attributeValue(VerbalizationSchema.ATTR_INPUT_ID), JSON_XML_CONVERTER.javaFromXml(field.elements().get(0)));
         }
      }
   }

   @Override
   public Element toElement()
   {
      return toElement(VerbalizationSchema.ELEMENT_SENTENCE.getQualifiedName());
   }

   @Override
   public Element toElement(String elementName)
   {
      Element root = DocumentHelper.createElement(elementName);

      root.addAttribute(VerbalizationSchema.ATTR_ID, mId);

      Element clause = root.addElement(VerbalizationSchema.ELEMENT_CLAUSE);

      // Looks up this sentence's definition in the Verbalization document by id; the later clause
      // and hidden-input lookups start from it.
      Element sentence = (Element)mVerbInstance.getDocument().selectSingleNode("//" + VerbalizationSchema.ELEMENT_SENTENCE.getQualifiedName() + "[@" +
          VerbalizationSchema.ATTR_ID.getQualifiedName() + "='" + getId() + "']");

      List<Element> rootClauses = mVerbInstance.getRootClauses(sentence);
      // Which clauses apply depends on the current field values, so the hidden inputs copied below
      // follow the user's choices.
      List<Element> selectedClauses = mVerbInstance.getSelectedClauses(rootClauses, mFields);
      List<Element> hiddenInputs = mVerbInstance.getHiddenInputs(selectedClauses);

      // add the hidden inputs.
      for (Element hiddenInput : hiddenInputs)
      {
         // Hidden constants are copied, not moved, so the definition document stays intact, and
         // they come before the UI values inside the clause.
         clause.add(hiddenInput.createCopy());
      }

      // finally the values from the ui
      for (String key : mFields.keySet())
      {
         // HashMap iteration order is unspecified, so the order of the emitted inputs may differ
         // from the order in which they were parsed.
         Element field = DocumentHelper.createElement(VerbalizationSchema.ELEMENT_USERINPUT);

         field.addAttribute(VerbalizationSchema.ATTR_INPUT_ID, key);
         // The reverse of the conversion in parse, so values read earlier are written back in the
         // same XML form.
         field.add(JSON_XML_CONVERTER.xmlFromJava(mFields.get(key)));
         clause.add(field);
      }

      return root;
   }
}
