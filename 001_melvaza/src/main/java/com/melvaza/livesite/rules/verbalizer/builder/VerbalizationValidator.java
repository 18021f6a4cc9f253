/*
 * Checks a parsed Verbalization document against a fixed tree of XPath-driven constraints and
 * records what fails on the Verbalization itself. The constructor builds the whole constraint tree
 * once. validate() then puts the content root, client and Verbalization into a fresh
 * ConstraintContext, runs the tree from the document root and marks the Verbalization as
 * validated. The two nested constraint classes carry the checks that need code rather than XPath
 * counts: whether a template file exists under the content root, and whether each clause's
 * structure text agrees with its visible inputs.
 */
package com.melvaza.livesite.rules.verbalizer.builder;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.livesite.common.xml.ParameterizedXpath;
import com.melvaza.livesite.common.xml.constraints.AllOf;
import com.melvaza.livesite.common.xml.constraints.BaseConstraint;
import com.melvaza.livesite.common.xml.constraints.Constraint;
import com.melvaza.livesite.common.xml.constraints.ConstraintContext;
import com.melvaza.livesite.common.xml.constraints.ExactCount;
import com.melvaza.livesite.common.xml.constraints.MaxAllowed;
import com.melvaza.livesite.common.xml.constraints.SchemaValidates;
import com.melvaza.livesite.common.xml.constraints.SelectNodes;
import com.melvaza.livesite.common.xml.constraints.Violation;
import com.melvaza.livesite.rules.verbalizer.FieldType;
import com.melvaza.livesite.rules.verbalizer.Verbalization;
import com.melvaza.livesite.rules.verbalizer.VerbalizationSchema;
import com.melvaza.livesite.util.ChainedRoot;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.dom4j.Node;

public class VerbalizationValidator
{
   public static final String MSG_VERBALIZATION = "Verbalization.Constraint.Violation";
   public static final String MSG_INPUT_OPERATOR = "Verbalization.Constraint.InputOperator";
   public static final String MSG_NESTED_CLAUSE = "Verbalization.Constraint.NestedClause";
   public static final String MSG_CONSTANT_NON_HIDDEN = "Verbalization.Constraint.ConstantNonHiddenInupt";
   public static final String MSG_STRUCTURE = "Verbalization.Constraint.Structure";
   public static final String MSG_STRUCTURE_MISSING_INPUT = "Verbalization.Constraint.MissingInput";
   public static final String MSG_STRUCTURE_MISSING_TOKEN = "Verbalization.Constraint.MissingToken";
   public static final String MSG_DUPLICATE_INPUT_ID = "Verbalization.Constraint.DuplicateInputId";
   public static final String MSG_FILE_NOT_FOUND = "Verbalization.Constraint.FileNotFound";
   public static final String MSG_FILE_EXCEPTION = "Verbalization.Constraint.FileException";
   public static final String MSG_RULES_XSL_TEMPLATE = "Verbalization.Constraint.RulesXslTemplate";
   public static final String MSG_I18N_KEY_CONTENT = "Verbalization.Constraint.I18nKeyContent";
   public static final String MSG_I18N_KEY_NOT_FOUND = "Verbalization.Constraint.I18nKeyNotFound";
   public static final String MSG_I18N_BUNDLE_NOT_FOUND = "Verbalization.Constraint.I18nBundleNotFound";
   public static final String MSG_I18N_BUNDLE_EXCEPTION = "Verbalization.Constraint.I18nBundleException";
   public static final String MSG_I18N_KEY_WITHOUT_BUNDLE = "Verbalization.Constraint.I18nKeyWithoutBundle";
   public static final String MSG_SCHEMA_VALIDATION = "Verbalization.Constraint.SchemaValidation";
   public static final String MSG_FATAL = "Verbalization.Constraint.Fatal";

   /**
    * Keys are prefixed with the class name so they cannot clash with other entries in the shared
    * context; FileExistsConstraint reads the chained root and client back out under these keys.
    */
   protected static final String KEY_CHAINED_ROOT = VerbalizationValidator.class.getName() + ".CHAINED_ROOT";
   protected static final String KEY_CLIENT = VerbalizationValidator.class.getName() + ".CLIENT";
   protected static final String KEY_VERBALIZATION = VerbalizationValidator.class.getName() + ".VERBALIZATION";

   /**
    * Built once in the constructor and reused by every validate call; per-call data travels only
    * through the context, so the tree itself keeps no per-run state.
    */
   protected Constraint mRootConstraint;
   protected final Log mLogger = LogFactory.getLog(getClass());

   /**
    * Validate a Verbalization instance
    * @param verb Verbalization instance
    * @param client client instance
    * @param chain ChainedRoot instance
    */
   public void validate(Verbalization verb, CSClient client, ChainedRoot chain)
   {
      // A new context per call keeps one validation's client and content root from leaking into
      // another.
      ConstraintContext context = new ConstraintContext();
      context.put(KEY_CHAINED_ROOT, chain);
      context.put(KEY_CLIENT, client);
      context.put(KEY_VERBALIZATION, verb);

      try
      {
         // Results are appended to the Verbalization's existing list rather than replacing it, so
         // violations recorded before this call are kept.
         verb.getViolations().addAll(mRootConstraint.check(verb.getDocument().getRootElement(), context));
      }
      catch (Exception e)
      {
         // If any check throws, the addAll above never runs, so none of this run's other findings
         // are kept; only this single fatal entry, tied to the root element, is recorded.
         verb.getViolations().add(new Violation(MSG_FATAL, verb.getDocument().getRootElement(), e));
         mLogger.error("Validation encountered a fatal error: " + e + ".", e);
      }

      // Set on both the success and the failure path, so the flag means the document was checked,
      // not that it passed.
      verb.setValidated(true);

   }

   /**
    * Constructs VerbalizationValidator instance. This sets up the verbalization constraints.
    */
   public VerbalizationValidator()
   {
      // Seven checks run together under AllOf. At most one operator input is allowed in the whole
      // document. A clause nested inside another clause needs exactly one operator input among its
      // ancestors. Inputs under Constants must be hidden. An input whose parent is a Clause or
      // Constants is itself among the matches for its id, so any second input with that id at
      // those levels is reported as a duplicate. Each clause's structure must agree with its
      // inputs. The Template File attribute must occur once and name an existing file. Last, the
      // opening Verbalization tag is rewritten, with its own attributes kept as $1, to point at
      // the schema, and the document is schema-validated.
      mRootConstraint = new AllOf(
         new SelectNodes("//" + VerbalizationSchema.ELEMENT_USERINPUT.getQualifiedName() + "[@"
            + VerbalizationSchema.ATTR_INPUT_ID.getQualifiedName() + " = '" + "input.operator"
            + "']", new MaxAllowed(1, MSG_INPUT_OPERATOR)),
         new SelectNodes("//" + VerbalizationSchema.ELEMENT_CLAUSE.getQualifiedName() + "//"
            + VerbalizationSchema.ELEMENT_CLAUSE.getQualifiedName(),
            new SelectNodes("ancestor::" + VerbalizationSchema.ELEMENT_USERINPUT.getQualifiedName() + "["
               + "@" + VerbalizationSchema.ATTR_INPUT_ID.getQualifiedName() + " = '"
               + "input.operator" + "']",
               new ExactCount(1, MSG_NESTED_CLAUSE))),
         new SelectNodes("//" + VerbalizationSchema.ELEMENT_CONSTANTS.getQualifiedName() + "/"
            + VerbalizationSchema.ELEMENT_USERINPUT.getQualifiedName(),
            new SelectNodes("@" + VerbalizationSchema.ATTR_CONTROL.getQualifiedName()
               + "[. = '" + FieldType.HIDDEN.getName() + "']",
               new ExactCount(1, MSG_CONSTANT_NON_HIDDEN))),
         new SelectNodes("//" + VerbalizationSchema.ELEMENT_USERINPUT.getQualifiedName(),
            new SelectNodes(new ParameterizedXpath("(../ancestor::*/"
               + VerbalizationSchema.ELEMENT_CONSTANTS.getQualifiedName()
               + " | ../ancestor::*/"
               + VerbalizationSchema.ELEMENT_CLAUSE.getQualifiedName() + ")/"
               + VerbalizationSchema.ELEMENT_USERINPUT.getQualifiedName()
               + "[@" + VerbalizationSchema.ATTR_INPUT_ID.getQualifiedName()
               + " = '{0}']", "@" + VerbalizationSchema.ATTR_INPUT_ID.getQualifiedName()),
               new ExactCount(1, VerbalizationValidator.MSG_DUPLICATE_INPUT_ID))),
         new SelectNodes("//" + VerbalizationSchema.ELEMENT_CLAUSE.getQualifiedName(), new StructureConstraint()),
         new SelectNodes(VerbalizationSchema.ELEMENT_TEMPLATE.getQualifiedName() + "/@" + VerbalizationSchema.ATTR_FILE.getQualifiedName(),
            new AllOf(
               new ExactCount(1, MSG_RULES_XSL_TEMPLATE),
               new FileExistsConstraint(MSG_FILE_NOT_FOUND)
            )
         ),
         new SchemaValidates(MSG_SCHEMA_VALIDATION, "<Verbalization([^>]*)>",
            "<Verbalization xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://www.melvaza.com/livesite/xsd/rules/verbalization.xsd\" $1>")
      );
   }

   /**
    * Determines if a file exists.
    *
    */
   protected static class FileExistsConstraint extends BaseConstraint
   {
      /**
       * Constructs FileExistsConstraint object with the message key
       * @param messageKey message key
       */
      public FileExistsConstraint(String messageKey)
      {
         // The message key given here is used only when the file is absent; lookup errors use the
         // file-exception key instead.
         super(messageKey);
      }

      /**
       * Performs the actual check
       * @param node node on which the check is to be performed
       * @param violations violations which are collected.
       * @param context constraint context
       */
      @Override
      protected void doCheck(Node node, List<Violation> violations, ConstraintContext context)
      {
         // The node is the Template File attribute selected by the root constraint, so its string
         // value is the path checked relative to the chained root.
         String relativePath = node.getStringValue();

         try
         {
            // Both values were placed in the context by validate under the class-name keys.
            ChainedRoot root = (ChainedRoot)context.get(KEY_CHAINED_ROOT);
            CSClient client = (CSClient)context.get(KEY_CLIENT);

            if (!root.contains(relativePath, client))
            {
               violations.add(new Violation(mMessageKey, node, relativePath));
            }
         }
         catch (CSException e)
         {
            // A failed lookup is reported separately from a missing file, with the exception
            // attached, so the user can tell "not found" from "could not check".
            violations.add(new Violation(MSG_FILE_EXCEPTION, node, relativePath, e));
         }
      }
   }

   /**
    * Checks if the structure of the Verbalization is valid.
    */
   protected static class StructureConstraint extends BaseConstraint
   {
      /**
       * Group 1 is the text between a pair of braces, at least one character and with no closing
       * brace. For example, "{a} to {b}" yields a and b, while "{}" yields nothing.
       */
      protected static final Pattern TOKEN_PATTERN = Pattern.compile("\\{([^\\}]+)\\}");

      /**
       * Constructs StructureConstraint object.
       */
      public StructureConstraint()
      {
         super(MSG_STRUCTURE);
      }

      /**
       * Performs the actual check
       * @param node node on which the check is to be performed
       * @param violations violations which are collected.
       * @param context constraint context
       */
      @Override
      protected void doCheck(Node node, List<Violation> violations, ConstraintContext context)
      {
         // The root constraint applies this check only to nodes selected by //Clause, so the cast
         // always sees an element.
         Element clause = (Element)node;
         Set<String> inputIds = new HashSet<String>();

         // collect all of the inputs for this clause
         List<Node> nodes = clause.selectNodes("./" + VerbalizationSchema.ELEMENT_USERINPUT.getQualifiedName()
            + "[@" + VerbalizationSchema.ATTR_CONTROL.getQualifiedName()
            + " != '" + FieldType.HIDDEN.getName() + "']");

         // An XPath != comparison is false when the attribute is absent, so inputs with no control
         // attribute are left out along with hidden ones. Only the clause's direct child inputs
         // count; inputs of nested clauses do not.
         for (Node nodeElm : nodes)
         {
            Element userInput = (Element)nodeElm;
            String inputId = userInput.attributeValue(VerbalizationSchema.ATTR_INPUT_ID);

            inputIds.add(inputId);
         }

         // we now have all of the input ids for this clause.
         // check the tokens in the structure.
         Set<String> tokens = new HashSet<String>();
         // elementText returns null when there is no Structure child, which is handled apart from
         // an empty structure.
         String structure = clause.elementText(VerbalizationSchema.ELEMENT_STRUCTURE);

         // An empty structure yields no tokens, so every visible input is then reported as a
         // missing token; a clause with no structure and no visible inputs passes.
         if (structure != null)
         {
            Matcher m = TOKEN_PATTERN.matcher(structure);

            while (m.find())
            {
               String token = m.group(1);

               tokens.add(token);
            }

            // now reconcile
            for (String token : tokens)
            {
               if (!inputIds.contains(token))
               {
                  violations.add(new Violation(MSG_STRUCTURE_MISSING_INPUT, clause, token, structure));
               }
            }

            for (String inputId : inputIds)
            {
               if (!tokens.contains(inputId))
               {
                  violations.add(new Violation(MSG_STRUCTURE_MISSING_TOKEN, clause, inputId, structure));
               }
            }
         }
         else if (!inputIds.isEmpty())
         {
            // inputs without any structure to place them in
            violations.add(new Violation(MSG_STRUCTURE, clause));
         }
      }
   }
}
