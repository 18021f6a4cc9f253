/*
 * Selects nodes under the checked node with a parameterized XPath and passes the result, along
 * with that node, to a nested constraint, gathering the violations it returns. An invalid XPath
 * does not escape the check; it becomes one violation under MSG_INVALID_XPATH carrying the
 * exception and both expressions.
 */
package com.melvaza.livesite.common.xml.constraints;

import com.melvaza.livesite.common.util.ArrayUtil;
import com.melvaza.livesite.common.xml.ParameterizedXpath;

import java.util.List;

import org.dom4j.InvalidXPathException;
import org.dom4j.Node;

public class SelectNodes extends BaseConstraint {

  protected ParameterizedXpath mXpath;
  protected Constraint mNodesConstraint = null;
  
  public static final String MSG_INVALID_XPATH = "Constraint.Violation.SelectNodes.Invalid";

  public SelectNodes(String xpath, Constraint nodesConstraint) {
    this(new ParameterizedXpath(xpath), nodesConstraint);
  }

  public SelectNodes(ParameterizedXpath xpath, Constraint nodesConstraint) {
    // No message key here: violations come only from the nested constraint or from
    // MSG_INVALID_XPATH.
    super(null);
    mXpath = xpath;
    mNodesConstraint = nodesConstraint;
  }

  @Override
  protected void doCheck(Node node, List<Violation> violations, ConstraintContext context) {
    try {
      List<? extends Node> nodes = mXpath.selectNodes(node);
      // Without a nested constraint the XPath is still evaluated, so only an invalid expression
      // can be reported.
      if (mNodesConstraint != null) {
        List<Violation> subViolations = mNodesConstraint.check(nodes,node,context);
        violations.addAll(subViolations);
      }
    }
    catch (InvalidXPathException e) {
      violations.add(new Violation(
          SelectNodes.MSG_INVALID_XPATH, 
          node, 
          ArrayUtil.flatten(new Object[0],
              new Object[] {e, mXpath.getParameterizedXpath(), mXpath.getParameterXpaths()})));
    }
  }
}
