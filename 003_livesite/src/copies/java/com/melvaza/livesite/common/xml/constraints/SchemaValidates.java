/*
 * Serializes a dom4j node to XML text, rewrites the first match of a root-node pattern when one is
 * configured, validates that text through Dom4jUtils, and turns each reported validation error
 * into a Violation that carries its column, line, error type and message.
 */
package com.melvaza.livesite.common.xml.constraints;

import com.melvaza.livesite.common.xml.ValidationError;
import com.melvaza.livesite.common.xml.ValidationHandler;
import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.util.List;

import org.dom4j.Node;

/**
 * A {@link Constraint} that checks if the XML of a {@link Node} passes
 * validation.
 */
public class SchemaValidates extends BaseConstraint {
  protected String mRootNodeRegex = null; 
  protected String mRootNodeReplacement = null;
  
  public SchemaValidates(String messageKey) {
    super(messageKey);
  }
  
  public SchemaValidates(String messageKey, String rootNodeRegex, String rootNodeReplacement) {
    this(messageKey);
    mRootNodeRegex = rootNodeRegex;
    mRootNodeReplacement = rootNodeReplacement;
  }

  @Override
  protected void doCheck(Node node, List<Violation> violations, ConstraintContext context) {

    String xml = Dom4jUtils.toString(node);
    // The rewrite runs only when both the regex and the replacement are set; with just one of them
    // the XML is validated unchanged.
    if((mRootNodeRegex != null) && (mRootNodeReplacement !=null)) {
      xml = xml.replaceFirst(mRootNodeRegex, mRootNodeReplacement);
    }
    ValidationHandler handler = Dom4jUtils.validate(xml);
   
    for (ValidationError error : handler.getErrors()) {
      violations.add(createViolation(node, error,context));
    }
  }

  /**
   * Every violation uses this constraint's own message key, whatever the kind of validation error.
   */
  protected Violation createViolation(Node node, ValidationError error, ConstraintContext context) {
    return new Violation(mMessageKey, node, error.getColumn(), error.getLine(), error.getTypeString(),
        error.getMessage());
  }
}
