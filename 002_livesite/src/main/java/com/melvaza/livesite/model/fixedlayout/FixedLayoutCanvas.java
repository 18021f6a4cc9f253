package com.melvaza.livesite.model.fixedlayout;

import com.melvaza.livesite.layout.CanvasIfc;
import com.melvaza.livesite.model.NamedModel;
import com.melvaza.livesite.model.page.ContainerProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Represents a rectangular region that defines the exact
 * dimensions in which page components can be dropped.
 *
 * Ex:
 * <pre>
 * [--------------- TB/LR area ------------]
 * [-left column-] [-middle column-] [-area 4-]
 * [----- area 1 -----] [-- area 2 --] [-a3-]
 * </pre>
 */
public class FixedLayoutCanvas extends BaseFixedLayoutContainer implements NamedModel, CanvasIfc
{
   private static final long serialVersionUID = 1L;
   protected String mName = "";
   protected boolean mInlineCss = false;
   /**
    * Updated only while the canvas width is not liquid; see createRow().
    */
   protected boolean mHasLiquidRow = false;    // true if at least one Row has a liquid width
   /**
    * Filled only by saveHtmlId(), and the empty string is never stored.
    */
   protected Set mUsedHtmlIds = new HashSet(); // all html-ids used by the Canvas, Rows, Columns, and Areas
   /**
    * Filled only by addArea() and keyed by each area's getId(). addContainersToAreas() looks areas
    * up here.
    */
   protected Map<String, FixedLayoutArea> mAreaMap = new HashMap<String, FixedLayoutArea>();
   protected List<FixedLayoutArea> mAreas = new ArrayList<FixedLayoutArea>();  // convenience: all the Areas
   protected String mStyle = "";

   protected static final String ELEMENT_CANVAS = "Canvas";
   protected static final String ELEMENT_STYLE = "Style";
   protected static final String ATTR_INLINE_CSS = "inline-css";
   protected static final String ATTR_SPACING = "row-spacing";

   public FixedLayoutCanvas()
   {
      mAutoHtmlId = "ls-canvas";
   }

   /**
    * Convenience constructor: parse the supplied element
    * to initialize our fields.
    */
   public FixedLayoutCanvas(Document canvasDoc)
   {
      this();
      parse(canvasDoc.getRootElement());
   }

   /** Copy constructor. */
   public FixedLayoutCanvas(FixedLayoutCanvas canvas)
   {
      this();
      parse(canvas.toElement());
   }

   public String getName()
   {
      return mName;
   }
   public void setName(String name)
   {
      mName = name;
   }

   /**
    * The header comment is added only when a style is present.
    */
   public String getStyle()
   {
      return 0 == mStyle.length()
         ? ""
         : "/* custom layout css */\n"
         + mStyle;
   }
   public void setStyle(String style)
   {
      mStyle = style;
   }

   public boolean getInlineCss()
   {
      return mInlineCss;
   }

   public void setInlineCss(boolean inlineCss)
   {
      mInlineCss = inlineCss;
   }

   public boolean hasLiquidRow()
   {
      return mHasLiquidRow;
   }

   /**
    * Check for any duplicate html-ids and remember the new one.
    *
    * @return true if the html-id does NOT conflict
    */
   protected boolean saveHtmlId(String htmlId)
   {
      if (0 != htmlId.length()) {
         if (mUsedHtmlIds.contains(htmlId))
         {
            mLogger.warn("Duplicate fixed layout html-id: " + htmlId);
            return false;
         }
         else
         {
            mUsedHtmlIds.add(htmlId);
         }
      }  // else: ignore caller's ""
      return true;
   }

   @Override
   public Element toElement()
   {
      return toElement(ELEMENT_CANVAS);
   }

   /** @return our element */
   @Override
   public Element toElement(String elementName)
   {
      Element canvas = super.toElement(elementName);
      canvas.addAttribute(ATTR_SPACING,
         mSpacing.isZero() ? null : mSpacing.toString());
      canvas.addAttribute(ATTR_INLINE_CSS, String.valueOf(mInlineCss));
      canvas.addElement("Name").setText(mName);
      // Style is always written, even when empty, and parse treats it as optional.
      canvas.addElement(ELEMENT_STYLE).setText(mStyle);
      Iterator iter = mElements.iterator();
      while (iter.hasNext())
      {
         FixedLayoutRow row = (FixedLayoutRow)iter.next();
         // Rows are written in list order, and parse numbers them 1..n, so the generated
         // "ls-row-N" ids survive a round trip.
         canvas.add(row.toElement());
      }
      return canvas;
   }

   /**
    * Parse the supplied element to initialize our fields.
    */
   @Override
   public void parse(Element canvas)
   {
      super.parse(canvas);
      // register the canvas html-id, if any
      saveHtmlId(mHtmlId);
      setSpacing(new CssSize(canvas.attributeValue(ATTR_SPACING, "0")));
      // Boolean.valueOf gives false for a missing value or anything other than "true", ignoring
      // case.
      setInlineCss(Boolean.valueOf(canvas.attributeValue(ATTR_INLINE_CSS)));
      // Name is required. A missing Name child throws NullPointerException.
      setName(canvas.element("Name").getText());
      // Style is optional
      Element style = canvas.element(ELEMENT_STYLE);
      if (style != null) setStyle(style.getText());
      // Only direct Row children are read. Rows inside columns are parsed by FixedLayoutColumn.
      Iterator iter = canvas.selectNodes("Row").iterator();
      int rowPosition = 1;
      while (iter.hasNext())
      {
         mElements.add(createRow((Element)iter.next(), rowPosition));
         rowPosition++;
      }
   }

   /**
    * Create and parse a Row. Also, keep best estimate of how wide
    * this Canvas is by examining the width of each Row.
    */
   protected FixedLayoutRow createRow(Element element, int position)
   {
      FixedLayoutRow row = new FixedLayoutRow(this, "ls-row-" + position);
      row.parse(element);
      // The canvas width is the widest row when all rows share a unit: rows of 800px and 600px
      // give 800px. Mixed units such as 800px and 50% make the canvas liquid without setting
      // mHasLiquidRow, and later rows are then skipped, so hasLiquidRow() can stay false even if a
      // later row is liquid.
      if (! mWidth.isLiquid())
      {
         CssWidth rowWidth = row.getWidth();
         mWidth = CssWidth.hasSameUnit(mWidth, rowWidth)
            ? CssWidth.max(mWidth, rowWidth)
            : new CssWidth("liquid");
         // once the Canvas is liquid, stop setting this
         // hasLiquidRow for efficiency:
         mHasLiquidRow = mHasLiquidRow || rowWidth.isLiquid();
      }
      return row;
   }

   /**
    * Place each Container into the correct Area
    * as indicated by its fixed layout area id.
    */
   public void addContainersToAreas(
         List containerProperties)
   {
      // Throws IllegalStateException at the first container with an unknown area id. Containers
      // already placed stay in their areas, and no sorting happens.
      Iterator iter = containerProperties.iterator();
      while (iter.hasNext())
      {
         ContainerProperties cProps =
            (ContainerProperties) iter.next();
         FixedLayoutArea area = mAreaMap.get(
            cProps.getFixedLayoutAreaId());
         if (area == null) {
            throw new IllegalStateException("A page component (id="
               + cProps.getID()
               + ") is assigned to a non-existent FixedLayoutArea"
               + " (id=" + cProps.getFixedLayoutAreaId() + ")");
         }
         else
         {
            area.add(cProps);
         }
      }
      // Sort the elements for rendering order
      ContainerProperties.FixedLayoutIndexComparator comp
         = new ContainerProperties.FixedLayoutIndexComparator();
      // Every registered area is sorted, including areas that received nothing in this call.
      for (FixedLayoutArea area : mAreaMap.values())
      {
         Collections.sort(area.mElements, comp);
      }
   }

   /**
    * Return a List containing every Area (in every row).
    */
   public List<FixedLayoutArea> getAllAreas()
   {
      // Returns the live list, not a copy.
      return mAreas;
   }
   public void addArea(FixedLayoutArea area)
   {
      mAreas.add(area);
      // A second area with the same id replaces the map entry but stays in mAreas.
      mAreaMap.put(area.getId(), area);
   }

   @Override
   public String toString()
   {
      return toString(false);
   }

   public String toString(boolean printChildren)
   {
      StringBuffer buff = new StringBuffer();
      buff.append("mName [" + mName + "]\n");
      buff.append("mStyle [" + mStyle + "]\n");
      buff.append(super.toString());
      buff.append("mOmitInlineStyles [" + mInlineCss + "]\n");
      if (printChildren && mElements.size() > 0)
      {
         buff.append("\nRows in this canvas:\n");
         Iterator iter = mElements.iterator();
         while (iter.hasNext())
         {
            FixedLayoutRow row = (FixedLayoutRow)iter.next();
            buff.append(row.toString(printChildren));
         }
         buff.append("\n");
      }
      return buff.toString();
   }
}
