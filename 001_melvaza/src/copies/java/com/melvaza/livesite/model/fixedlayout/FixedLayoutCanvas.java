/*
 * Models a layout canvas read from and written back to an XML element. Parsing first fills the
 * base container, then records the canvas html id and reads spacing, inline-css, name and optional
 * style. Each Row child then becomes a numbered FixedLayoutRow, and each row can widen the canvas
 * width. Areas registered through addArea are indexed by id, so addContainersToAreas can route
 * container properties into them and then sort each area. Areas must therefore be added before
 * containers are assigned.
 */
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

public class FixedLayoutCanvas
    extends BaseFixedLayoutContainer
    implements NamedModel, CanvasIfc
{
  private static final long serialVersionUID = 1L;

  protected String mName = "";

  protected boolean mInlineCss = false;
  protected boolean mHasLiquidRow = false;

  /**
   * Holds each non-empty html id that saveHtmlId has accepted, so a repeated id can be detected.
   */
  protected Set mUsedHtmlIds = new HashSet();

  // Map contains mAreas, keyed on the area id.
  protected Map<String, FixedLayoutArea> mAreaMap = new HashMap<String, FixedLayoutArea>();

  /**
   * Keeps areas in the order addArea received them, for getAllAreas. A second area with an
   * existing id replaces the map entry, but both stay in this list.
   */
  protected List<FixedLayoutArea> mAreas = new ArrayList<FixedLayoutArea>();

  protected String mStyle = "";

  protected static final String ELEMENT_CANVAS = "Canvas";
  protected static final String ELEMENT_STYLE = "Style";

  protected static final String ATTR_INLINE_CSS = "inline-css";
  protected static final String ATTR_SPACING = "row-spacing";

  public FixedLayoutCanvas()
  {
    // Set before any parse, so the constructors that chain to this() start with this auto id.
    mAutoHtmlId = "ls-canvas";
  }

  public FixedLayoutCanvas(Document canvasDoc)
  {
    this();
    parse(canvasDoc.getRootElement());
  }

  public FixedLayoutCanvas(FixedLayoutCanvas canvas)
  {
    this();
    // Copies by serializing the source and parsing the result, so createRow builds new row objects
    // rather than sharing the source's rows.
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

  public String getStyle()
  {
    // The header comment is added only when a style exists; an empty style yields an empty string
    // with no header.
    return (0 == mStyle.length())
           ?
           ""
           :
           ("/* custom layout css */\n" + mStyle);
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
   * Returns false and logs a warning for an id already seen. An empty id is always accepted and
   * never recorded, so several unnamed elements never clash.
   */
  protected boolean saveHtmlId(String htmlId)
  {
    if (0 != htmlId.length())
    {
      if (mUsedHtmlIds.contains(htmlId))
      {
        mLogger.warn("Duplicate fixed layout html-id: " + htmlId);
        return false;
      }
      else
      {
        mUsedHtmlIds.add(htmlId);
        return true;
      }
    }
    return true;
  }

  public Element toElement()
  {
    return toElement(ELEMENT_CANVAS);
  }

  public Element toElement(String elementName)
  {
    Element canvas = super.toElement(elementName);
    // Passing null to dom4j's addAttribute leaves the attribute out, so zero spacing is not
    // written; parse reads a missing attribute back as "0".
    canvas.addAttribute(
        ATTR_SPACING,
        mSpacing.isZero()
        ?
        null
        :
        mSpacing.toString());
    canvas.addAttribute(ATTR_INLINE_CSS, String.valueOf(mInlineCss));
    canvas.addElement("Name").setText(mName);
    canvas.addElement(ELEMENT_STYLE).setText(mStyle);

    // Write out all the FixedLayoutRows
    for(Iterator iter = mElements.iterator(); iter.hasNext();)
    {
      // The cast requires that mElements holds only rows, which parse guarantees through
      // createRow.
      FixedLayoutRow row = (FixedLayoutRow) iter.next();
      canvas.add(row.toElement());
    }

    return canvas;
  }

  public void parse(Element canvas)
  {
    // The base parse runs before saveHtmlId reads mHtmlId and before createRow compares row widths
    // against mWidth.
    super.parse(canvas);

    saveHtmlId(mHtmlId);
    setSpacing(new CssSize(canvas.attributeValue(ATTR_SPACING, "0")));
    // Boolean.valueOf yields false for a missing or non-"true" attribute, so inline CSS is off
    // unless the attribute says true.
    setInlineCss(Boolean.valueOf(canvas.attributeValue(ATTR_INLINE_CSS)));
    // The Name child is required; without it element returns null and getText fails.
    setName(canvas.element("Name").getText());

    // The Style element is optional.
    Element style = canvas.element(ELEMENT_STYLE);
    if (style != null)
    {
      setStyle(style.getText());
    }

    // Positions start at 1, so rows get the ids ls-row-1, ls-row-2 and so on, in document order.
    int i = 1;
    for (Iterator iter = canvas.selectNodes(
        "Row"
         ).iterator(
            ); iter.hasNext();)
    {
      Element row = (Element) iter.next();
      mElements.add(createRow(row, i++));
    }
  }

  protected FixedLayoutRow createRow(Element el, int position)
  {
    FixedLayoutRow row = new FixedLayoutRow(this, "ls-row-" + position);
    row.parse(el);

    // Once the canvas width is liquid, later rows are not compared, and mHasLiquidRow no longer
    // changes. While it is not liquid, a row sharing the canvas unit raises the width to the
    // larger of the two, and a row in a different unit makes the canvas liquid.
    if (!mWidth.isLiquid())
    {
      CssWidth rowWidth = row.getWidth();
      mWidth = CssWidth.hasSameUnit(mWidth, rowWidth)
               ?
               CssWidth.max(mWidth, rowWidth)
               :
               new CssWidth("liquid");
      mHasLiquidRow = mHasLiquidRow || rowWidth.isLiquid();
    }

    return row;
  }

  public void addContainersToAreas(List containerProperties)
  {
    // container -> area
    for (Iterator iter = containerProperties.iterator(); iter.hasNext();)
    {
      ContainerProperties cProps = (ContainerProperties) iter.next();

      // The lookup goes through mAreaMap, so only areas registered with addArea can receive
      // containers.
      FixedLayoutArea area = mAreaMap.get(cProps.getFixedLayoutAreaId());
      if (area == null)
      {
        // Fails on the first container whose area id is unknown; containers routed before it stay
        // in their areas.
        throw new IllegalStateException(
          "A page component (id=" + 
          cProps.getID() + 
          ") is assigned to a non-existent FixedLayoutArea (id=" +
          cProps.getFixedLayoutAreaId() +
          ")");
      }
      area.add(cProps);
    }

    ContainerProperties.FixedLayoutIndexComparator indexComparator = new ContainerProperties.FixedLayoutIndexComparator();
    // Every area in the map is sorted, including areas that received nothing in this call.
    for (FixedLayoutArea area : mAreaMap.values())
    {
      Collections.sort(area.mElements, indexComparator);
    }
  }

  public List<FixedLayoutArea> getAllAreas()
  {
    // Returns the live list, so callers' changes affect this canvas.
    return mAreas;
  }

  public void addArea(FixedLayoutArea area)
  {
    mAreas.add(area);
    mAreaMap.put(area.getId(), area);
  }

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

    // Rows are printed only when asked for and when at least one exists, and printChildren is
    // passed down to each row.
    if (printChildren && mElements.size() > 0)
    {
      buff.append("\nRows in this canvas:\n");
      FixedLayoutRow row;
      for (Iterator iter = mElements.iterator(); iter.hasNext();)
      {
        row = (FixedLayoutRow) iter.next();
        buff.append(row.toString(printChildren));
      }
      buff.append("\n");
    }

    return buff.toString();
  }
}
