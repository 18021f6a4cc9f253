package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Handle EX_IF_MODEL: an IF_MODEL whose content is transformed by actions before rendering
 *
 */
public class PageTokenVariableModelIfEx extends PageTokenVariableModelIf
{
  private static final long serialVersionUID = 1L;
  
  public static final String IF_EX_NAME = "EX_IF_MODEL";
  public static final String IF_EX_TOKEN = "$" + IF_EX_NAME;

  /**
   * Action names in source order, and render applies them in this order. parse appends here, so an
   * instance should be parsed only once.
   */
  private List<String> mExActions = new LinkedList<String>();

  /**
   * Write the token in its source form
   */
  public void emit(PrintWriter pw) throws Exception
  {
    pw.print('$');
    pw.print(mTokenName);
    if (mParameter.length() > 0)
    {
      pw.write(START_DELIMITER);
      /* output all actions */
      Iterator<String> itr = this.mExActions.iterator();
      while (itr.hasNext())
      {
        String action = itr.next();
        pw.print(action);
        if (itr.hasNext())
        {
          pw.print(",");
        }
      }
      // ';' ends the action list and is written even with no actions, since parse requires it. For
      // example, actions a and b give "{a,b;xpath,content}".
      pw.print(';');
      /* output rest of token string */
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
      pw.print("$ " + mTokenName);
      if (mParameter.length() > 0)
      {
        pw.write(START_DELIMITER);
        /* output all actions */
        Iterator<String> itr = this.mExActions.iterator();
        while (itr.hasNext())
        {
          String action = itr.next();
          pw.print(action);
          if (itr.hasNext())
          {
            pw.print(",");
          }
        }
        pw.print(';');
        /* output rest of token string */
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
  
  public Element toElement(String pElementName)
  {
    // One Action child is added per action, after the inherited fields.
    Element e = super.toElement(pElementName);
    for (String action : this.mExActions)
    {
      e.addElement("Action").setText(action);
    }
    return e;
  }

  public void render(PrintWriter out, BaseRequestContext pageRequest) throws Exception
  {
    if (mParameter.length() > 0)
    {
      final Document doc = pageRequest.getThisComponentRenderingData().getModel();
      if (null == doc)
      {
        throw new RuntimeException("For $" + mTokenName + START_DELIMITER + mParameter + MID_DELIMITER + mContent + END_DELIMITER
            + " model not found for componentId=" + mParentComponentId + "\r\n" + pageRequest.toString());
      }
      // Same truth rule as IF_MODEL: null, Boolean false or an empty node list skip the content, and
      // any other result counts as true.
      final Object result = doc.getRootElement().selectObject(mParameter);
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
            // The '$' test looks at the untransformed content. If only the actions introduce a
            // '$', the result is printed literally rather than parsed.
            String output = mContent;
            /* perform all actions to pre-transform content before rendering pass */
            for (String action : this.mExActions)
            {
              // Each action receives the previous action's output, starting from the raw content.
              output = processAction(action, output);
            }
            
            PageTokenContainer container = new PageTokenContainer(mParentComponentId);
            // Actions run before parsing, so they see token source text, not rendered values.
            container.parseNodes(output);
            container.init(pageRequest);
            container.preRender(pageRequest);
            container.render(out, pageRequest); /* recurse */
          }
          else
          {
            String output = mContent;
            /* perform all actions to pre-transform content */
            for (String action : this.mExActions)
            {
              output = processAction(action, output);
            }
            out.print(output);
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
        if (mLogger.isDebugEnabled())
        {
          mLogger.debug(mTokenName + " xpath" + START_DELIMITER + mParameter + MID_DELIMITER + mContent
              + END_DELIMITER + " xpath returned something, implies true, emitting content");
        }
        /* if the content has dollar sign tokens in it, must parse them, too */
        if (mContent.indexOf('$') >= 0)
        {
          String output = mContent;
          /* perform all actions to pre-transform content before rendering pass */
          for (String action : this.mExActions)
          {
            output = processAction(action, output);
          }
          
          PageTokenContainer container = new PageTokenContainer(mParentComponentId);
          container.parseNodes(output);
          container.init(pageRequest);
          container.preRender(pageRequest);
          container.render(out, pageRequest); /* recurse */
        }
        else
        {
          String output = mContent;
          /* perform all actions to pre-transform content */
          for (String action : this.mExActions)
          {
            // Actions apply on the plain-content path as well, so output never bypasses them.
            output = processAction(action, output);
          }
          out.print(output);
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
    /* parse end position of actions */
    int posActionEnd = buffer.indexOf(';', offset + 1);
    // The actions are the text between '{' and the first ';', so an action cannot contain ';' or
    // ','. A missing ';' is an error, not "not this token".
    if (-1 == posActionEnd)
    {
      throw new RuntimeException("For $"+mTokenName+" could not find action delimiter: "+';'+" in "+buffer.substring(offset));
    }
    /* comma separated list of actions */
    StringTokenizer st = new StringTokenizer(buffer.substring(offset+1, posActionEnd), ",");
    while (st.hasMoreTokens())
    {
      // Names are trimmed, and StringTokenizer skips empty entries: "a,,b" yields two actions and
      // an empty list yields none.
      String action = st.nextToken().trim();
      this.mExActions.add(action);
    }
    
    /* handle nested {}, */
    int posEnd = -1;
    int nesting = 0;
    // Brace matching starts after ';', so braces in the action list are not counted. For example,
    // "{a,b;x,c}" at offset 0 gives actions a and b, parameter "x" and content "c", and returns 9.
    int pos = posActionEnd + 1;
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
      mLogger.error("$"+IF_EX_NAME+" parsing error, unclosed { in: " + buffer.substring(posActionEnd));
      // Only reached when the buffer ran out inside nested braces. Ending at nesting zero without
      // '}' returns -1 instead.
      throw new RuntimeException("$"+IF_EX_NAME+" parsing error, unclosed { in, see log for buffer.");
    }
    /* didn't get a problem */
    else if (-1 != posEnd)
    {
      String param = buffer.substring(posActionEnd + 1, posEnd);
      // The first comma after ';' splits the XPath from the content, so the XPath cannot contain
      // ','.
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
        throw new RuntimeException("$"+IF_EX_NAME+"{actions;xpath"+MID_DELIMITER+"content}: Missing delimiter that separates xpath from content.");
      }
    }
    return -1;
  }
}
