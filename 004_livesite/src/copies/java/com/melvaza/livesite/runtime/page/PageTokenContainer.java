package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * Tokens in page order. Each lifecycle call is forwarded to the children in list order.
 */
public class PageTokenContainer extends LinkedList<PageToken> implements PageToken, Serializable {
   private static final long serialVersionUID = 1;
   /**
    * Transient, so it is reassigned in readObject after deserialization.
    */
   protected transient Log mLogger = LogFactory.getLog(this.getClass());
   private static final String CONT_TAG_START = "!!CONT";
   private static final String CONT_TAG_END = "CONT!!";
   protected String mParentComponentId = null;

   public PageTokenContainer() {
   }

   public PageTokenContainer(String componentId) {
      mParentComponentId = componentId;
   }

   /**
    * This method creates a list of PageToken tasks. The method takes an input
    * string, and will compare it for subtokens in the token list. It
    * will then parse along the string and determine if it is after a token or
    * as a constant value between tokens.
    * 
    * @param aBuffer
    *           The string that will be parsed.
    */
   public void parseNodes(String aBuffer) {

      // The fallback factory, built with the no-argument constructor, registers no tokens, so no
      // "$" name matches.
      PageTokenFactory factory = (PageTokenFactory) WebApplicationContextUtils.getBean(PageTokenFactory.BEAN);
      if (null == factory) {
         mLogger.warn("Unable to find a bean id '" + PageTokenFactory.BEAN
                 + "' for PageTokenFactory object, page tokens falling to default configuration.");
         factory = new PageTokenFactory();
      }
      parseNodes(aBuffer, factory);
   }

   /**
    * Splits the text into constants and tokens. Example: "a!!CONT12:xCONT!!b" gives constant "a",
    * a COMPONENT token with parameter "12", and constant "b".
    */
   public void parseNodes(String aBuffer, PageTokenFactory aFactory) {

      PageTokenVariable token;
      int pos;
      int posEnd;
      int posId;
      Set<String> tokenNames;
      StringBuffer text;
      char c;

      pos = 0;
      tokenNames = aFactory.getTokens().keySet();
      text = new StringBuffer(256);

      while (pos < aBuffer.length()) {
         c = aBuffer.charAt(pos);
         switch (c) {
         // handle component tags.
         case '!':
            // pos has already moved past "!!CONT". If the end tag or a colon before it is missing,
            // "!!CONT" is kept as text and scanning continues after it.
            if (aBuffer.startsWith(CONT_TAG_START, pos)) {
               pos += CONT_TAG_START.length();
               posEnd = aBuffer.indexOf(CONT_TAG_END, pos);
               if (-1 != posEnd) {
                  posId = aBuffer.indexOf(':', pos);
                  if (-1 != posId && posId < posEnd) {
                     // add normal text to the output buffer.
                     if (text.length() > 0) {
                        this.add(new PageTokenConstant(mParentComponentId, text.toString()));
                        text = new StringBuffer(256);
                     }
                     // add the component string.
                     String compIdStr = aBuffer.substring(pos, posId);
                     token = aFactory.getToken("COMPONENT", mParentComponentId);
                     token.setParameter(compIdStr);
                     this.add(token);
                     // Everything from the colon through "CONT!!" is dropped from the output.
                     pos = posEnd + CONT_TAG_END.length();
                  } else {
                     text.append(CONT_TAG_START);
                  }
               } else {
                  text.append(CONT_TAG_START);
               }
            } else {
               text.append('!');
               pos++;
            }
            break;
         // handle token variables.
         case '$': {
            // The "$" is consumed. The first name in key-set order that starts here wins; the
            // factory's prefix check keeps configured names from overlapping.
            pos++;
            boolean tokenFound = false;
            for (String tokenCheck : tokenNames) {
               if (aBuffer.startsWith(tokenCheck, pos)) {
                  tokenFound = true;
                  token = aFactory.getToken(tokenCheck, mParentComponentId);

                  int checkPos = pos + tokenCheck.length();

                  // call the token parser to walk the system, if the parse
                  // fails keep the token text as constant text.
                  int newPos = token.parse(aBuffer, checkPos);
                  if (-1 == newPos) {

                     if (mLogger.isDebugEnabled()) {
                        // Shows at most 20 characters after the token name.
                        int endPos = aBuffer.length() > checkPos + 20 ? checkPos + 20 : aBuffer.length();
                        mLogger.debug("Parsing error, skipping token '" + tokenCheck + "' at: '"
                                + aBuffer.substring(checkPos, endPos));
                     }

                     // "$NAME" is kept as text and scanning resumes right after the name, so the
                     // token's arguments are read as plain text.
                     text.append('$');
                     text.append(tokenCheck);
                     pos = checkPos;
                  } else {
                     pos = newPos;

                     // add normal text to the output buffer.
                     if (text.length() > 0) {
                        this.add(new PageTokenConstant(mParentComponentId, text.toString()));
                        text = new StringBuffer(256);
                     }

                     // add the parsed token to the output buffer.
                     this.add(token);
                  }
                  break;
               }
            }

            // if there was not a token match, add the token header to
            // the string buffer.
            if (!tokenFound) {
               // A "$" followed by no registered name is kept as a literal "$".
               text.append('$');
            }
         }
            break;
         default:
            pos++;
            text.append(c);
            break;
         }
      }

      // take care of the left over text if anything is left.
      if (text.length() > 0) {
         this.add(new PageTokenConstant(mParentComponentId, text.toString()));
      }
   }

   public String getParentComponentId() {
      return mParentComponentId;
   }

   public void init(BaseRequestContext context) {
      for (PageToken token : this) {
         token.init(context);
      }
      // The debug dump goes to System.out, not to the logger.
      if (mLogger.isDebugEnabled()) {
         PrintWriter writer = new PrintWriter(System.out, true);
         debugDump(writer);
      }
   }

   public void preRender(BaseRequestContext context) {
      for (PageToken token : this) {
         token.preRender(context);
      }
      if (mLogger.isDebugEnabled()) {
         PrintWriter writer = new PrintWriter(System.out, true);
         debugDump(writer);
      }
   }

   public void render(PrintWriter writer, BaseRequestContext context) throws Exception {
      for (PageToken token : this) {
         token.render(writer, context);
      }
   }

   public Element toElement() {
      return toElement("PageToken");
   }

   public Element toElement(String elementName) {
      Element pageToken = XmlEmittableUtils.toElement(elementName, this.iterator());

      pageToken.addAttribute("Class", getClass().getName());
      pageToken.addAttribute("parentComponentId", StringUtils.defaultString(mParentComponentId, "0"));

      return pageToken;
   }

   public void emit(PrintWriter writer) throws Exception {
      for (PageToken token : this) {
         token.emit(writer);
      }
   }

   public void debugDump(PrintWriter writer) {
      try {
         for (PageToken token : this) {
            writer.print("\r\n---===]START(" + token.getClass().getName() + ")\r\n");

            token.emit(writer);
            writer.print("\r\n---===]END(" + token.getClass().getName() + ")\r\n");

         }
      } catch (Exception e) {
         // The first exception stops the dump; its stack trace is written into the same writer.
         e.printStackTrace(writer);
      }
   }

   public String toString() {
      StringWriter out = new StringWriter();
      PrintWriter writer = new PrintWriter(out, true);

      writer.write(getClass().getName() + "\r\n{\r\n");

      try {
         for (PageToken token : this) {
            token.emit(writer);
         }
      } catch (Exception e) {
         e.printStackTrace(writer);
      }

      writer.write("\r\n}\r\n");
      writer.flush();
      return out.toString();
   }

   private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();

      // Restores the transient logger, which default deserialization leaves null.
      mLogger = LogFactory.getLog(this.getClass());
   }
}
