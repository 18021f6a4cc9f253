package com.melvaza.livesite.rules.verbalizer.json.state;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.migration.AdaptiveMigrationFactory;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.rules.verbalizer.EditorSchema;
import com.melvaza.livesite.rules.verbalizer.EngineSchema;
import com.melvaza.livesite.rules.verbalizer.builder.VerbalizationBuilder;
import com.melvaza.livesite.rules.verbalizer.builder.VerbalizationException;
import com.melvaza.livesite.system.RulesFileType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Conditions
 */
@SuppressWarnings("unchecked")
public class Conditions extends State
{
   /** operator input id */
   public static final String INPUT_ID_OPERATOR = "input.operator";
   /** AND operator id */
   public static final String OPERATOR_AND = "AND";
   /** OR operator id */
   public static final String OPERATOR_OR = "OR";

   /**
    * Constructs from a JSON representation.
    */
   public Conditions(String json, VerbalizationBuilder verbBuilder)
   {
      super(json, verbBuilder);
   }

   /**
    * Constructs from a named input stream.
    */
   public Conditions(String name, InputStream in)
   throws IOException
   {
      super(name, in);
   }

   /**
    * Constructs from a named xml element.
    */
   public Conditions(String name, org.dom4j.Element root)
   throws IOException
   {
      super(name, root);
   }

   /**
    * Parses an existing document into JSON representation.
    *
    * @param root the xml tree representation.
    */
   @Override
   public void parse(Element root)
   {
      // Migration runs first so the operator and editors are read in the current layout.
      root = AdaptiveMigrationFactory.migrate(root);
      mVersion = root.attributeValue("Version");
      // Stored under getName() but read back under getQualifiedName() in toElement; the two agree
      // only while the attribute has no prefix.
      mParameters.put(EngineSchema.ATTR_OPERATOR.getName(), root.attributeValue(EngineSchema.ATTR_OPERATOR));

      parseRootEditor(root.element(EditorSchema.ELEMENT_EDITOR));

      // "//" searches the whole document that owns root, not only the subtree under it.
      List<Node> nodes = root.selectNodes("//" + EngineSchema.ELEMENT_CONDITION.getQualifiedName() + "/" + EditorSchema.ELEMENT_EDITOR.getQualifiedName());
      List<Element> statements = new ArrayList<Element>();
      for (Node node : nodes) {
         statements.add((Element)node);
      }

      parseStatements(statements);
   }

   @Override
   public Document getDocument() throws VerbalizationException
   {
      Document doc = Dom4jUtils.newDocument();

      doc.setRootElement(toElement());

      return doc;
   }

   /**
    * Build a set of the relative VPATH's of any document to be included.
    * @param doc the document to traverse.
    * @return a set of relative VPATH's.
    */
   public static Set<DependentURI> getDependantURIs(Document doc)
   {
      Set<DependentURI> uris = new HashSet<DependentURI>();
      // Literal names are used here, and only conditions with the Include operator contribute. A
      // document without any yields an empty set.
      Iterator paths = doc.selectNodes("//Condition[@Operator='Include']/Path").iterator();
      while (paths.hasNext()) {
         uris.add(DependentURI.createConditionURI(RulesFileType.CONDITION.getRelativeVpath(((Element)paths.next()).getText())));
      }
      return uris;
   }

   /**
    * @return the conditions element
    */
   @Override
   public Element toElement()
   {
      // A Conditions state is emitted as the If element.
      return toElement(EngineSchema.ELEMENT_IF.getQualifiedName());
   }

   @Override
   public Element toElement(String elementName)
   {
      Element root = DocumentHelper.createElement(elementName);
      // Always written as version 2, whatever version was parsed.
      root.addAttribute("Version", "2");
      root.addAttribute(EngineSchema.ATTR_OPERATOR, mParameters.get(EngineSchema.ATTR_OPERATOR.getQualifiedName()));

      root.add(getRootEditor());
      addStatements(root);

      return root;
   }
}
