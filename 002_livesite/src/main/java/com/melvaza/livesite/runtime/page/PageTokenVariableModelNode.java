/*
 * Renders a model node as its serialized XML string by passing the Dom4jUtils.toString output to
 * the inherited renderValue.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

import org.dom4j.Node;

/**
 * Dump model node to output as its XML string.
 */
public class PageTokenVariableModelNode extends PageTokenVariableModel
{
  private static final long serialVersionUID = 1L;
  public static final String NODE_NAME = "NODE_MODEL";
  public static final String TOKEN_NODE = "$" + NODE_NAME;

  protected void renderNode(final Node node, PrintWriter out, BaseRequestContext pageRequest)
      throws Exception
  {
    renderValue(Dom4jUtils.toString(node), out, pageRequest);
  }
}
