package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

/**
 * Handle <code>$EX_PAGE_SCOPE</code>.
 * This allows "actions" to be performed on a page scope variable.
 */
public class PageTokenVariablePageScopeEx extends PageTokenVariablePageScope
{
  private static final long serialVersionUID = 1L;

  public static final String PAGE_SCOPE_EX_NAME = "EX_PAGE_SCOPE";
  public static final String PAGE_SCOPE_EX_TOKEN = "$" + PAGE_SCOPE_EX_NAME;

  /**
   * Action names in source order. parse appends here, so an instance should be parsed only once.
   */
  private List<String> mExActions = new LinkedList<String>();

  public void render(PrintWriter out, BaseRequestContext pageRequest) throws Exception
  {
    final Object o = pageRequest.getPageScopeData().get(mParameter);
    if (null != o)
    {
      String str = o.toString();
      /* process all actions */
      for (String action : this.mExActions)
      {
        // Actions chain, each applied to the previous result. When the value is missing no action
        // runs.
        str = processAction(action, str);
      }
      out.print(str);
    }
    else if (this.mLogger.isDebugEnabled())
    {
      this.mLogger.debug("PageScopeData: " + mTokenName + " unable to find parameter: " + mParameter);
    }
  }

  /**
   * Write the token in its source form
   */
  public void emit(PrintWriter pw) throws Exception
  {
    pw.print('$');
    pw.print(mTokenName);
    if (mParameter.length() > 0)
    {
      // The form is [actions;name], using square brackets rather than braces. ';' is always
      // written because parse requires it.
      pw.write('[');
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
      pw.write(']');
    }
  }

  /**
   * Parse a parameter from the buffer
   * 
   * @param buffer
   *          Input page text
   * @param pos
   *          Index into text after last character considered
   * @return index after the closing delimiter, -1 if the text does
   *         not match this token
   */
  public int parse(String buffer, int pos) 
  {
    /* require at least our opening delimiter */
    if (pos < buffer.length() && '[' == buffer.charAt(pos))
    {
      // The first ']' ends the token, so the name cannot contain ']'. With no ']' this is not our
      // token.
      int endParam = buffer.indexOf(']', pos + 1);
      if (-1 != endParam)
      {
        int posActionEnd = buffer.indexOf(';', pos + 1);
        // ';' must come before the ']'. Once '[' and ']' matched, a missing ';' is an error. For
        // example, "[a, b;name]" at 0 gives actions "a" and "b", parameter "name", and returns 11.
        if (-1 != posActionEnd && posActionEnd < endParam)
        {
          /* comma separated list of actions */
          StringTokenizer st = new StringTokenizer(buffer.substring(pos+1, posActionEnd), ",");
          while (st.hasMoreTokens())
          {
            String action = st.nextToken().trim();
            this.mExActions.add(action);
          }
          setParameter(buffer.substring(posActionEnd+1, endParam));
          return endParam + 1;
        }
        throw new RuntimeException("For $"+mTokenName+" could not find action delimiter: "+';'+" in "+buffer.substring(pos));
      }
      /* no end delimiter, not our token */
      return -1;
    }
    /* if we don't find delimiter, then this is not our token */
    return -1;
  }
  
  public Element toElement(String pElementName)
  {
    Element e = super.toElement(pElementName);
    for (String action : this.mExActions)
    {
      e.addElement("Action").setText(action);
    }
    return e;
  }
}
