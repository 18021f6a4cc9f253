/*
 * Reads and writes the action side of a rule, as opposed to its conditions. parse() first migrates
 * the XML element, then reads its Version, the root editor and every Editor under an Action
 * element into the inherited state. toElement() rebuilds an Actions element from that state: the
 * Version and Operator attributes come first, then the root editor, then the statements.
 */
package com.melvaza.livesite.rules.verbalizer.json.state;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.migration.AdaptiveMigrationFactory;
import com.melvaza.livesite.rules.verbalizer.EditorSchema;
import com.melvaza.livesite.rules.verbalizer.EngineSchema;
import com.melvaza.livesite.rules.verbalizer.builder.VerbalizationBuilder;
import com.melvaza.livesite.rules.verbalizer.builder.VerbalizationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Action state of a rule.
 *
 */
@SuppressWarnings("unchecked")
public class Action extends State
{

   /**
    * Constructs from a JSON representation.
    */
   public Action(String json, VerbalizationBuilder verbBuilder)
   {
      super(json, verbBuilder);
   }

   /**
    * Constructs from a named input stream.
    */
   public Action(String name, InputStream in)
   throws IOException
   {
      super(name, in);
   }

   /**
    * Constructs from a named xml element.
    */
   public Action(String name, org.dom4j.Element root)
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
      // Migration runs before anything is read, so the reads below see the current layout whatever
      // version was stored.
      root = AdaptiveMigrationFactory.migrate(root);
      mVersion = root.attributeValue("Version");
      parseRootEditor(root.element(EditorSchema.ELEMENT_EDITOR));

      // The path starts with //, so it finds Action editors anywhere in the owning document, not
      // only under this root; their document order becomes the order of the statements.
      List<Node> nodes = root.selectNodes("//" + EngineSchema.ELEMENT_ACTION.getQualifiedName() + "/" + EditorSchema.ELEMENT_EDITOR.getQualifiedName());
      List<Element> statements = new ArrayList<Element>();
      for (Node node : nodes) {
         statements.add((Element)node);
      }
      parseStatements(statements);
   }

   @Override
   public Document getDocument() throws VerbalizationException
   {
      // Each call wraps a freshly built element in a new document.
      Document doc = Dom4jUtils.newDocument();

      doc.setRootElement(toElement());

      return doc;
   }

   /**
    * @return the actions element
    */
   @Override
   public Element toElement()
   {
      return toElement(EngineSchema.ELEMENT_ACTIONS.getQualifiedName());
   }

   @Override
   public Element toElement(String elementName)
   {
      Element root = DocumentHelper.createElement(elementName);
      // Written as "2" whatever Version was parsed, so saving always produces the current format.
      root.addAttribute("Version", "2");
      root.addAttribute(EngineSchema.ATTR_OPERATOR, mParameters.get(EngineSchema.ATTR_OPERATOR.getQualifiedName()));

      // The root editor is added before the statements, so it is always the first child.
      root.add(getRootEditor());
      addStatements(root);

      return root;
   }
}
