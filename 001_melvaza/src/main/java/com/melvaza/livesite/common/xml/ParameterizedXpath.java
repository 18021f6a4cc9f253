package com.melvaza.livesite.common.xml;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Node;

/**
 * De-references an XPath expression with parameters.
 *<br> Parameters are sub-XPath expressions evaluated on the context Node.
 *<br> The parameterized expression would be something like: "Teams/Team[@name='{0}']" where {0} tokens are replaced.
 *<br> Parameterized keys are a lighter alternative (and more limited) to full XSLT Xpath expressions.
 *<br> Example: Map is a ParameterizedXpath("Teams/Team[@name='{0}']", "@Company")
 *<br> For the context "azrael" map.selectNodes(context)  is equivalent to context.selectNodes("Teams/Team[@name='azrael']")
 */
public class ParameterizedXpath
  {
  protected final String mParameterizedXpath;
  protected final String[] mParamXpaths;
  
  /**
   * A token in single quotes, as in "[@name='{0}']" (group 1), takes its value as a whole XPath literal,
   * so that an apostrophe in the value can't end it; a bare token (group 2) takes the value as it is.
   */
  protected static final Pattern TOKEN_PATTERN = Pattern.compile("'\\{(\\d+)\\}'|\\{(\\d+)\\}");
  
  /**
   * Parameterized Xpath constructor.
   *
   * @param parameterizedXpath the Xpath expression of form "a/b/c/t1[@at1='{0}']/t2[@at2='{1}']/t3"
   * @param parameterXpaths the parameters' sub-XPath. Size must match the number of tokens.
   */
  public ParameterizedXpath(String parameterizedXpath, String... parameterXpaths)
    {
    mParameterizedXpath = parameterizedXpath;
    mParamXpaths = parameterXpaths;
    }
  
  /**
   * Parameterized Xpath constructor.
   *<br> The expression doesn't have parameters.
   *
   * @param parameterizedXpath the Xpath expression of form "a/b/c/t1[@at1='{0}']/t2[@at2='{1}']/t3"
   */
  public ParameterizedXpath(String parameterizedXpath)
    {
    this(parameterizedXpath, new String[0]);
    }
  
  /**
   * Returns the parameterized Xpath expression
   * @return the Xpath expression of form "a/b/c/t1[@at1='{0}']/t2[@at2='{1}']/t3"
   */
  public String getParameterizedXpath()
    {
    return mParameterizedXpath;
    }

  /**
   * Returns the parameter sub-XPaths the main expression depends upon.
   * @return the parameters' sub-XPath. Size must match the number of tokens.
   */
  public String[] getParameterXpaths()
    {
    return mParamXpaths;
    }

	/**
	 * Evaluates the parameter sub-XPaths on the context node.
	 * 
	 * @param context the node within root holding the parameterized data.
	 * @return the string values of the parameters, in parameter order.
	 */
  public Object[] getParameters(Node context)
    {
    Object[] parameters = new String[mParamXpaths.length];
    for (int i = 0; i < mParamXpaths.length; i++)
      {
      Node paramNode = context.selectSingleNode(mParamXpaths[i]);
      parameters[i] = paramNode == null ? "" : paramNode.getStringValue();
      }
    return parameters;
    }
    
	/**
	 * De-references the Xpath expression with parameters evaluated on the context node.
	 *
	 * @param context the node within root holding the parameterized data.
	 * @return fully formed XPath expression where parameterized tokens have been replaced.
	 */
  public String getXpath(Node context)
    {
    if (mParamXpaths.length == 0)
      {
      return mParameterizedXpath;
      }
    
    Object[] parameters = getParameters(context);
    StringBuffer buf = new StringBuffer(mParameterizedXpath.length() * 2 + 1);
    Matcher m = TOKEN_PATTERN.matcher(mParameterizedXpath);
    while(m.find())
      {
      String indexStr = m.group(1) != null ? m.group(1) : m.group(2);
      int index = Integer.parseInt(indexStr);
      String value = String.valueOf(parameters[index]);
      m.appendReplacement(buf, Matcher.quoteReplacement(m.group(1) != null ? XpathUtils.escape(value) : value));
      }
    m.appendTail(buf);
    return buf.toString();
    }
  
  /**
   * De-references the Xpath expression with parameters evaluated on the context node before evaluation.
   *<br> This Xpath expression may select any number of nodes.
   *<br> This is equivalent to context.selectNodes(getXpath(context))
   * 
   * @param context the document holding the parameterized data
   * @return the list of nodes corresponding to the de-referenced parameterized path.
   */
  public List<Node> selectNodes(Node context)
    {
    return context.selectNodes(getXpath(context));
    }
  }
