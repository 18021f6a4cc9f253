package com.melvaza.livesite.rules.verbalizer.json.state;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;
import com.melvaza.livesite.rules.verbalizer.Verbalization;
import com.melvaza.livesite.rules.verbalizer.VerbalizationSchema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Paragraph.
 */
public class Paragraph implements XmlParseable, XmlEmittable
{
   protected final Log mLogger = LogFactory.getLog(getClass());

   protected Verbalization mVerbInstance;

   protected String mId;
   protected List<Sentence> mSentences = new ArrayList<Sentence>();

   /**
    * Get the paragraph id
    * @return paragraph id
    */
   public String getId()
   {
      // A null or empty id falls back to "paragraph" for lookups, but toElement still writes the
      // raw mId.
      if ((mId == null) || (mId.length() == 0))
      {
         mLogger.warn("id not set defaulting to 'paragraph'");
         return "paragraph";
      }

      return mId;
   }

   /**
    * Set the paragraph id
    * @param id paragraph id
    */
   public void setId(String id)
   {
      this.mId = id;
   }

   /**
    * Get all of the sentences in the paragraph
    * @return list of sentences in the paragraph
    */
   public List<Sentence> getSentences()
   {
      return mSentences;
   }

   /**
    * Set all of the sentences in the paragraph
    * @param mSentences list of all sentences
    */
   public void setSentences(List<Sentence> mSentences)
   {
      // The list is stored as given, not copied; null makes toString and toElement throw.
      this.mSentences = mSentences;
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

      for (Sentence sentence : mSentences)
      {
         tsb.append(sentence.toString());
      }
      return tsb.toString();
   }

   @Override

   public void parse(Element root)
   {
      // Sentences are appended, so parsing twice into one instance duplicates them.
      mId = root.attributeValue(VerbalizationSchema.ATTR_ID);

      Iterator<Element> sentences = root.elementIterator(VerbalizationSchema.ELEMENT_SENTENCE);

      while(sentences.hasNext())
      {
         Sentence s = new Sentence();
         s.parse(sentences.next());
         mSentences.add(s);
      }
   }

   @Override
   public Element toElement()
   {
      return toElement(VerbalizationSchema.ELEMENT_PARAGRAPH.getQualifiedName());
   }

   @Override
   public Element toElement(String elementName)
   {
      Element root = DocumentHelper.createElement(elementName);

      root.addAttribute(VerbalizationSchema.ATTR_ID, mId);

      // Precondition: setInstance has been called. The constants come from the verbalization
      // template, matched by paragraph id.
      Element constants = (Element)mVerbInstance.getDocument().selectSingleNode(VerbalizationSchema.ELEMENT_PARAGRAPH.getQualifiedName() + "[@" + VerbalizationSchema.ATTR_ID.getQualifiedName() + "='" + getId() + "']/" + VerbalizationSchema.ELEMENT_CONSTANTS.getQualifiedName());

      // add the constants.
      if (constants != null)
      {
         // Copied because a dom4j node may have only one parent; adding the template's own element
         // would fail or detach it.
         root.add(constants.createCopy());
      }

      // finally the values from the ui
      for (Sentence sentence : mSentences)
      {
         // Each sentence needs the instance to find its template clauses, so it is handed down
         // before emitting.
         sentence.setInstance(mVerbInstance);
         root.add(sentence.toElement());
      }

      return root;
   }
}
