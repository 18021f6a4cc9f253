package com.melvaza.livesite.model.fixedlayout;

import com.melvaza.livesite.model.AbstractModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * Common state for the canvas and its rows, columns and areas: html-id, css class, spacing, width
 * and an ordered list of children.
 */
public abstract class BaseFixedLayoutContainer extends AbstractModel
{
   private static final long serialVersionUID = 1L;
   /**
    * Raw list. The canvas and columns hold FixedLayoutRow objects, and areas hold ContainerIfc
    * page components.
    */
   protected List mElements = new ArrayList();
   protected String mHtmlId = "";         // from attribute html-id, may be ""
   protected String mAutoHtmlId = "";     // the value we generate: ls-canvas, ls-row-1, ls-row-1-area-1
   protected String mCssClass = "";
   /**
    * A zero size carries no unit, so these defaults print as "0".
    */
   protected CssSize mSpacing = new CssSize("0");
   protected CssWidth mWidth = new CssWidth("0");

   protected static final String ATTR_HTML_ID = "html-id";
   protected static final String ATTR_CSS_CLASS = "css-class";

   protected final Log mLogger = LogFactory.getLog(getClass());

   public List getElements()
   {
      return mElements;
   }
   public void setElements(List elements)
   {
      mElements = elements;
   }

   public String getHtmlId()
   {
      // If the layout does not use an html-id,
      // then we have to use the id we auto-generated.
      return StringUtils.defaultIfEmpty(mHtmlId, mAutoHtmlId);
   }
   public void setHtmlId(String htmlId)
   {
      mHtmlId = htmlId;
   }

   public String getCssClass()
   {
      return mCssClass;
   }
   public void setCssClass(String cssClass)
   {
      mCssClass = cssClass;
   }

   public CssSize getSpacing()
   {
      return mSpacing;
   }
   public void setSpacing(CssSize spacing)
   {
      mSpacing = spacing;
   }

   public CssWidth getWidth()
   {
      return mWidth;
   }
   public void setWidth(CssWidth width)
   {
      mWidth = width;
   }

   /**
    * Generates an XML element representing this object.
    * This is more convenient than <code>toElement("foo")</code>
    * because we don't need the name of our element. It
    * makes it easier to write subclasses.
    * @return our element
    */
   @Override
   public Element toElement()
   {
      return super.toElement();
   }

   /** @return our element */
   @Override
   public Element toElement(String elementName)
   {
      Element element = super.toElement(elementName);
      // Blank values become null, so the attribute is left out rather than written as "".
      element.addAttribute(ATTR_HTML_ID, StringUtils.trimToNull(mHtmlId));
      element.addAttribute(ATTR_CSS_CLASS, StringUtils.trimToNull(mCssClass));
      element.addAttribute("Class", null);  // a null value removes the attribute
      return element;
   }

   /** Parse our element */
   @Override
   public void parse(Element base)
   {
      super.parse(base);
      // Stripping to "" keeps these fields non-null after parsing, and a missing or blank html-id
      // then falls back to the auto id.
      setHtmlId(StringUtils.stripToEmpty(base.attributeValue(ATTR_HTML_ID)));
      setCssClass(StringUtils.stripToEmpty(base.attributeValue(ATTR_CSS_CLASS)));
   }

   @Override
   public String toString()
   {
      StringBuffer buff = new StringBuffer();
      buff.append(getClass().getName() + "\n");
      buff.append("mHtmlId     [" + mHtmlId + "]\n");
      buff.append("mSpacing    [" + mSpacing + "]\n");
      buff.append("mStyleClass [" + mCssClass + "]\n");
      buff.append("# mElements [" + mElements.size() + "]\n");
      return buff.toString();
   }
}
