/*
 * Handles $IF_MODEL{xpath,content}, which writes its content only when an XPath run against the
 * current component's model counts as true. parse reads the brace block and splits it at the first
 * comma into the XPath parameter and the content. render evaluates the XPath, and emit and
 * toString rebuild the source form. Content that holds '$' is parsed into a nested
 * PageTokenContainer and taken through init, preRender and render, so tokens inside it expand in
 * the same request.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.dom4j.Document;

public class PageTokenVariableModelIf extends PageTokenVariable
{
  private static final long serialVersionUID = 1L;
  public static final String NAME = "IF_MODEL";
  public static final String TOKEN = "$" + NAME;

  public static final char START_DELIMITER = '{';
  public static final char MID_DELIMITER = ',';
  public static final char END_DELIMITER = '}';

  /**
   * Defaults to "", so emit and render never see null before parse runs.
   */
  protected String mContent = "";

  /**
   * Write the token in its source form
   */
  public void emit(PrintWriter pw) throws Exception
  {
    pw.print('$');
    pw.print(mTokenName);
    // An empty parameter means no brace block was parsed, so only the bare token name is written.
    if (mParameter.length() > 0)
    {
      pw.write(START_DELIMITER);
      pw.print(mParameter);
      pw.write(MID_DELIMITER);
      pw.print(mContent);
      pw.write(END_DELIMITER);
    }
  }

  /**
   * Return same format used by emit
   */
  public String toString()
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw, true);
    pw.print(getClass().getName() + "\r\n{\r\n");
    try
    {
      // Unlike emit, this writes "$ " with a space, inside a header of the class name and braces.
      pw.print("$ " + mTokenName);
      if (mParameter.length() > 0)
      {
        pw.write(START_DELIMITER);
        pw.print(mParameter);
        pw.write(MID_DELIMITER);
        pw.print(mContent);
        pw.write(END_DELIMITER);
      }
    }
    catch (Exception e)
    {
      pw.print(e);
    }
    pw.print("\r\n}\r\n");
    return sw.toString();
  }

  public void render(PrintWriter out, BaseRequestContext pageRequest) throws Exception
  {
    // With an empty parameter, render outputs nothing at all.
    if (mParameter.length() > 0)
    {
      // Uses the model of the component currently being rendered; a missing model is an error, not
      // a false condition.
      final Document doc = pageRequest.getThisComponentRenderingData().getModel();
      if (null == doc)
      {
        throw new RuntimeException("For $" + mTokenName + START_DELIMITER + mParameter + MID_DELIMITER + mContent + END_DELIMITER
            + " model not found for componentId=" + mParentComponentId + "\r\n" + pageRequest.toString());
      }
      // A null result, Boolean false or an empty node list skips the content.
      final Object result = doc.getRootElement().selectObject(mParameter);
      // Only a Boolean is checked for its value. For example, count(x) returning 0 is a Number,
      // not a Boolean, so it falls to the next branch and its content is emitted.
      if (null != result && result instanceof Boolean)
      {
        if (((Boolean) result).booleanValue())
        {
          if (mLogger.isDebugEnabled())
          {
            mLogger.debug(mTokenName + " xpath" + START_DELIMITER + mParameter + MID_DELIMITER + mContent
                + END_DELIMITER + " xpath returned true, emitting content");
          }
          /* if the content has dollar sign tokens in it, must parse them, too */
          if (mContent.indexOf('$') >= 0)
          {
            // The nested container takes the same parent component id, so tokens in the content
            // resolve against the same model. Its calls must run in the order parseNodes, init,
            // preRender, render.
            PageTokenContainer container = new PageTokenContainer(mParentComponentId);
            container.parseNodes(mContent);
            container.init(pageRequest);
            container.preRender(pageRequest);
            container.render(out, pageRequest); /* recurse */
          }
          else
          {
            out.print(mContent);
          }
        }
        else
        {
          if (mLogger.isDebugEnabled())
          {
            mLogger.debug(mTokenName + " xpath" + START_DELIMITER + mParameter + MID_DELIMITER + mContent
                + END_DELIMITER + " xpath returned false, skipping token content");
          }
        }
      }
      else if (null != result && !(result instanceof List && ((List<?>) result).isEmpty()))
      {
        // Any other non-null result, such as a number, string or non-empty node list, is treated as true.
        if (mLogger.isDebugEnabled())
        {
          mLogger.debug(mTokenName + " xpath" + START_DELIMITER + mParameter + MID_DELIMITER + mContent
              + END_DELIMITER + " xpath returned something, implies true, emitting content");
        }
        /* if the content has dollar sign tokens in it, must parse them, too */
        if (mContent.indexOf('$') >= 0)
        {
          // Same nested expansion as the true-Boolean branch, for non-Boolean results that count
          // as true.
          PageTokenContainer container = new PageTokenContainer(mParentComponentId);
          container.parseNodes(mContent);
          container.init(pageRequest);
          container.preRender(pageRequest);
          container.render(out, pageRequest); /* recurse */
        }
        else
        {
          out.print(mContent);
        }
      }
      else
      {
        if (mLogger.isDebugEnabled())
        {
          mLogger.debug(mTokenName + " xpath" + START_DELIMITER + mParameter + MID_DELIMITER + mContent
              + END_DELIMITER + " did not return anything or returned false, skipping token");
        }
      }
    }
  }

  /**
   * 
   * @param buffer
   * @param offset
   * @return index after the closing delimiter, otherwise -1 on failure
   */
  public int parse(String buffer, final int offset)
  {
    /* return immediately if can't parse */
    if (START_DELIMITER != buffer.charAt(offset))
      return -1;
    /* handle nested {}, */
    int posEnd = -1;
    // nesting counts inner '{' so that only the matching outer '}' ends the token. For "{a,{b}}"
    // at offset 0, the '}' at index 5 drops nesting to 0, the one at index 6 sets posEnd, and
    // parse returns 7.
    int nesting = 0;
    int pos = offset + 1;
    char ch;
    while (pos < buffer.length())
    {
      ch = buffer.charAt(pos);
      if (END_DELIMITER == ch)
      {
        if (0 == nesting)
        {
          posEnd = pos;
          break;
        }
        else
        {
          --nesting;
        }
      }
      else if (START_DELIMITER == ch)
      {
        ++nesting;
      }
      ++pos;
    }
    /* got a problem? */
    if (-1 == posEnd && pos == buffer.length() && nesting > 0)
    {
      /* unclosed { */
      mLogger.error("$$IF_MODEL parsing error, unclosed { in: " + buffer.substring(offset));
      // Thrown only when the text ends while inner braces are still open.
      throw new RuntimeException("$$IF_MODEL parsing error, unclosed { in, see log for buffer.");
    }
    /* didn't get a problem */
    else if (-1 != posEnd)
    {
      String param = buffer.substring(offset + 1, posEnd);
      // The split is at the first comma, so the XPath cannot hold a comma and the content can.
      // "{x,a,b}" gives parameter "x" and content "a,b".
      int nextParam = param.indexOf(MID_DELIMITER);
      if (nextParam >= 0)
      {
        mContent = param.substring(nextParam + 1);
        setParameter(param.substring(0, nextParam));
        return posEnd + 1;
      }
      /* didn't find arg separator before closing } */
      else
      {
        throw new RuntimeException("$$IF_MODEL{xpath,content}");
      }
    }
    // Reached when the outer brace never closes and there is no inner nesting, for example "{a,b"
    // at the end of the text.
    return -1;
  }
}
