/*
 * Holds a fixed piece of page text as a page token: render and emit both print it unchanged, init
 * and preRender do nothing, and toElement describes it by class, parent component id and text
 * length.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PageTokenConstant implements PageToken {
   private static final long serialVersionUID = 828683807161398007L;

   /**
    * Store the constant output value.
    */
   private String mData = "";

   /**
    * May stay null; toElement then reports it as "0".
    */
   protected String mParentComponentId = null;

   /**
    * Leaves mData empty and the parent id null.
    */
   protected PageTokenConstant() {
   }

   /**
    * Create a PageTokenConstant using provided text.
    * 
    * @param aData
    *           - the string token.
    */
   public PageTokenConstant(String componentId, String aData) {
      mParentComponentId = componentId;
      mData = aData;
   }

   public String getParentComponentId() {
      return mParentComponentId;
   }

   /**
    * No request-time work, because the text is fixed when the token is built.
    */
   public void init(BaseRequestContext requestContext) {
   }

   public void preRender(BaseRequestContext requestContext) {
   }

   /**
    * Render the contents to the inputted stream.
    * 
    * @param anOut
    *           - The stream to output to.
    */
   public void render(PrintWriter anOut, BaseRequestContext requestContext) throws Exception {
      anOut.print(mData);
   }

   /**
    * This method should ONLY be called in debugging mode.
    * 
    * @param anOut
    */
   public void emit(PrintWriter anOut) throws Exception {
      anOut.print(mData);
   }

   public Element toElement() {
      return toElement("PageToken");
   }

   public Element toElement(String elementName) {
      Element pageToken = DocumentHelper.createElement(elementName);

      pageToken.addAttribute("Class", getClass().getName());
      pageToken.addAttribute("parentComponentId", StringUtils.defaultString(mParentComponentId, "0"));
      // Only the length is recorded, e.g. 5 for "Hello", not the text itself.
      pageToken.addElement("Data.length").addText(String.valueOf(mData.length()));

      return pageToken;
   }

   public String toString() {
      final String CRLF = "\r\n";
      StringWriter out = new StringWriter();
      PrintWriter writer = new PrintWriter(out, true);

      String str = getClass().getName() + CRLF + "{" + CRLF;
      writer.print(str);
      try {
         // Any exception from emit is printed into the text instead of thrown, so toString always
         // returns.
         this.emit(writer);
      } catch (Exception e) {
         writer.print(e);
      }
      str = CRLF + "}" + CRLF;
      writer.print(str);
      return out.toString();
   }
}
