/*
 * Models one Area of a fixed layout row: a named slot that holds page components, with its own
 * width, component spacing and a CSS class for those components. parse reads these values from an
 * Area element and registers its html-id with the owning canvas, and toElement writes them back.
 * The canvas's addContainersToAreas fills mElements through add and then sorts them.
 */
package com.melvaza.livesite.model.fixedlayout;

import com.melvaza.livesite.model.ContainerIfc;
import com.melvaza.livesite.model.NamedModel;

import java.util.Iterator;

import org.dom4j.Element;

public class FixedLayoutArea extends BaseRowRegion implements NamedModel
{
   private static final long serialVersionUID = 1L;
   /**
    * Shared with its siblings so that html-ids are checked for duplicates across the whole canvas.
    */
   protected FixedLayoutCanvas mCanvas = null;
   protected String mName = "";
   protected String mComponentCssClass = "";

   protected static final String ELEMENT_AREA = "Area";
   protected static final String ATTR_WIDTH = "width";
   protected static final String ATTR_SPACING = "component-spacing";
   protected static final String ATTR_COMPONENT_CSS_CLASS = "component-css-class";

   /**
    * mCanvas must be set before parse runs, because parse registers the html-id through it.
    */
   public FixedLayoutArea(FixedLayoutCanvas canvas, String autoHtmlId)
   {
      mCanvas = canvas;
      mAutoHtmlId = autoHtmlId;
   }

   public String getName()
   {
      return mName;
   }
   public void setName(String name)
   {
      mName = name;
   }

   public String getComponentCssClass()
   {
      return mComponentCssClass;
   }
   public void setComponentCssClass(String componentCssClass)
   {
      mComponentCssClass = componentCssClass;
   }

   /**
    * Appends without any ordering; the canvas sorts the list after every container has been added.
    */
   public void add(ContainerIfc container)
   {
      mElements.add(container);
   }

   @Override
   public Element toElement()
   {
      return toElement(ELEMENT_AREA);
   }

   @Override
   public Element toElement(String elementName)
   {
      Element area = super.toElement(elementName);
      // A null value removes the attribute, so a zero spacing is left out of the element entirely.
      area.addAttribute(ATTR_SPACING,
         mSpacing.isZero() ? null : mSpacing.toString());
      // Writes "liquid" for a liquid width and the formatted size otherwise; a zero width is
      // written as "0".
      area.addAttribute(ATTR_WIDTH, String.valueOf(mWidth));
      area.addAttribute(ATTR_COMPONENT_CSS_CLASS, mComponentCssClass);
      area.addElement("Name").setText(mName);
      return area;
   }

   @Override
   public void parse(Element area)
   {
      super.parse(area);
      // A duplicate html-id is cleared, so getHtmlId falls back to the generated id such as
      // "ls-row-1-area-2".
      if (! mCanvas.saveHtmlId(mHtmlId)) mHtmlId = "";
      setSpacing(new CssSize(area.attributeValue(ATTR_SPACING, "0")));
      // Accepts "liquid" as well as a CSS length; a missing width attribute yields zero.
      setWidth(new CssWidth(area.attributeValue(ATTR_WIDTH, "0")));
      // The Area element must have a Name child, because its text is read without a null check.
      setName(area.element("Name").getText());
      // This is null when the attribute is absent; toElement then omits it.
      setComponentCssClass(area.attributeValue(ATTR_COMPONENT_CSS_CLASS));
   }

   @Override
   public String toString()
   {
      return toString(false);
   }

   /** @param printChildren if true, print details of each Container (page component) we own */
   @Override
   public String toString(boolean printChildren)
   {
      StringBuffer buff = new StringBuffer();
      buff.append("mName [" + mName + "]\n");
      buff.append(super.toString());
      buff.append("mWidth [" + mWidth + "]\n");
      if (printChildren && mElements.size() > 0)
      {
         buff.append("\nContainers in this area:\n");
         Iterator iter = mElements.iterator();
         while (iter.hasNext())
         {
            ContainerIfc container = (ContainerIfc)iter.next();
            buff.append("Container ID [" + container.getID() + "]\n");
         }
         buff.append("\n");
      }
      return buff.toString();
   }
}
