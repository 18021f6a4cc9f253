/*
 * Builds a dom4j tree of nested div elements that describes a canvas of rows, where each row holds
 * areas (containing component containers) or columns (which recurse into rows), and derives a CSS
 * stylesheet from that tree. getLayout makes a Layout root with a style element and appends the
 * canvas div built by canvasToHtml. It then scans every element that carries a style or fx_spacing
 * attribute, turns each into id-based CSS rules and strips those attributes from the tree. Each
 * row picks a fixed, liquid-first, liquid-last or liquid-middle arrangement according to which
 * region, if any, has a liquid width. Generated ids come from a per-instance counter that is
 * seeded randomly and never reset, so ids keep rising across calls on one instance.
 */
package com.melvaza.livesite.layout.impl;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.layout.CanvasIfc;
import com.melvaza.livesite.layout.LayoutIfc;
import com.melvaza.livesite.model.ContainerIfc;
import com.melvaza.livesite.model.fixedlayout.BaseFixedLayoutContainer;
import com.melvaza.livesite.model.fixedlayout.BaseRowRegion;
import com.melvaza.livesite.model.fixedlayout.CssSize;
import com.melvaza.livesite.model.fixedlayout.CssWidth;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutArea;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvas;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutRow;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * An implementation of LayoutIfc that uses fixed layout algorithms.
 */
public final class FixedLayout implements LayoutIfc {

   /**
    * Element names written into the layout tree; entity and container elements carry a name or an
    * id and class rather than markup content.
    */
   private static final String ELT_DIV        = "div";
   private static final String ELT_ENTITY     = "entity";
   private static final String ELT_CONTAINER  = "container";
   private static final String ELT_STYLE      = "style";

   private static final String ATTR_ID                   = "id";
   private static final String ATTR_STYLE                = "style";
   private static final String ATTR_LINK_SRC             = "link-src";
   private static final String ATTR_NAME                 = "name";
   private static final String ATTR_CLASS                = "class";
   /**
    * The fx_ attributes mark each div's role and carry the region id, the component class and the
    * component spacing; fx_spacing is consumed and removed while the CSS is collected.
    */
   private static final String ATTR_FX_ID                = "fx_id";
   private static final String ATTR_FX_TYPE              = "fx_type";
   private static final String ATTR_FX_SPACING           = "fx_spacing";
   private static final String ATTR_FX_CMP_STYLE_CLASS   = "fx_cmp_style_class";

   private static final String FX_TYPE_CANVAS   = "canvas";
   private static final String FX_TYPE_ROW      = "row";
   private static final String FX_TYPE_AREA     = "area";
   private static final String FX_TYPE_COLUMN   = "column";

   public static final String CSS_CANVAS                     = "ls-canvas";
   public static final String CSS_ROW                        = "ls-row";
   public static final String CSS_AREA                       = "ls-area";
   public static final String CSS_COLUMN                     = "ls-col";
   public static final String CSS_AREA_BODY                  = "ls-area-body";
   public static final String CSS_COLUMN_BODY                = "ls-col-body";
   public static final String CSS_COMPONENT_WRAPPER          = "ls-cmp-wrap";
   public static final String CSS_COMPONENT                  = "iw_component";
   public static final String CSS_1ST_COMPONENT              = "ls-1st";
   public static final String CSS_FIXED_ROW                  = "ls-fxr";
   public static final String CSS_LIQUID_ROW                 = "ls-lqr";
   public static final String CSS_LIQUID_AREA                = "ls-lqa";
   public static final String CSS_LIQUID_AREA_NO_MARGIN      = "ls-lqa-fix";
   public static final String CSS_LIQUID_ROW_WEST            = "ls-lqr-w";
   public static final String CSS_LIQUID_ROW_EAST            = "ls-lqr-e";
   public static final String CSS_LIQUID_ROW_WEST_INNER      = "ls-lqr-w-inner";
   public static final String CSS_LIQUID_ROW_WEST_FIXED      = "ls-lqr-w-fx";
   public static final String CSS_LIQUID_ROW_EAST_FIXED      = "ls-lqr-e-fx";
   public static final String CSS_ROW_CLEAR                  = "ls-row-clr";

   private static final String ENTITY_NBSP = "nbsp";

   /**
    * Always emitted first in every stylesheet. The array form joins class names into a descendant
    * selector, so the third entry yields ".ls-canvas .ls-row .ls-row-clr" with "clear:both;". The
    * 1px wrapper padding and the -1px component margin cancel each other out.
    */
   private static final String GLOBAL_CSS =
         formatCss("body", "margin:0;")
       + formatCss("body.ls-center", "text-align:center;")
       + formatCss(new String[]{CSS_CANVAS, CSS_ROW, CSS_ROW_CLEAR}, "clear:both;")
       + formatCss(new String[]{CSS_CANVAS, CSS_COLUMN}, "overflow:hidden;")
       + formatCss(new String[]{CSS_CANVAS, CSS_COLUMN_BODY}, "overflow:hidden;")
       + formatCss(new String[]{CSS_CANVAS, CSS_AREA}, "overflow:hidden;")
       + formatCss(new String[]{CSS_CANVAS, CSS_AREA_BODY}, "overflow:hidden;")
       + formatCss(new String[]{CSS_CANVAS, CSS_AREA, CSS_1ST_COMPONENT}, "margin-top:0 !important;")
       + formatCss(new String[]{CSS_CANVAS, CSS_COMPONENT_WRAPPER}, "padding:1px 0;")
       + formatCss(new String[]{CSS_CANVAS, CSS_COMPONENT}, "margin:-1px 0;");

   /**
    * Appended only when the canvas reports a liquid row; these rules float the west wrapper across
    * the full width and size the nbsp filler div to zero height.
    */
   private static final String LIQUID_CSS =
         formatCss(new String[]{CSS_CANVAS, CSS_ROW, CSS_LIQUID_AREA_NO_MARGIN},
               "font-size:0;line-height:0;height:0;margin-top:0;")
       + formatCss(new String[]{CSS_CANVAS, CSS_ROW, CSS_LIQUID_ROW_WEST}, "float:left;width:100%;")
       + formatCss(new String[]{CSS_CANVAS, CSS_ROW, CSS_LIQUID_ROW_WEST_FIXED}, "float:left;")
       + formatCss(new String[]{CSS_CANVAS, CSS_ROW, CSS_LIQUID_ROW_EAST_FIXED}, "float:right;");

   public FixedLayout()
   {
      // The field initializer for mAutoIdIndex runs before this body, so this random value between
      // 0 and 99,999,999 replaces the initial 0 and becomes the starting point for generated ids.
      Random generator = new Random();
      mAutoIdIndex = generator.nextInt(100000000);
   }

   /**
    *  Return the HTML for the fixed layout of this canvas.
    */
   public Document getLayout(final CanvasIfc iCanvas)
   {
      // The cast throws ClassCastException for any canvas that is not a FixedLayoutCanvas.
      final FixedLayoutCanvas fxCanvas = (FixedLayoutCanvas) iCanvas;
      final Document layoutDoc = Dom4jUtils.newDocument();
      final Element  layout    = layoutDoc.addElement("Layout");
      // The style element is added first so it precedes the canvas div; addCssLinkUrl later finds
      // it by name under the root.
      final Element  style     = layout.addElement(ELT_STYLE);

      layout.add(canvasToHtml(fxCanvas));

      // This call must follow canvasToHtml because it reads the style and fx_spacing attributes
      // and then strips them. It runs even when CSS is not inlined, so the returned tree never
      // keeps those inline attributes.
      final String  css  = getLayoutCss(fxCanvas, layoutDoc);
      if ( fxCanvas.getInlineCss() )
      {
         // When inline CSS is off, the style element stays empty; a caller can point it at an
         // external stylesheet with addCssLinkUrl.
         style.addCDATA(css);
      }

      return layoutDoc;
   }

   public static void addCssLinkUrl(
      final Document iDoc,
      final String   iFileName
   ) {
      // The $URL_PREFIX token is left literal. Only a trailing ".xml" is removed, so "home.xml"
      // and "home" both map to ".../fixed-layout/home.css". The root must already have a style
      // child, as getLayout creates, otherwise element() returns null and the call fails.
      final String  cssUrl  = "$URL_PREFIX/iwov-resources/fixed-layout/"+StringUtils.removeEnd(iFileName,".xml")+".css";
      iDoc.getRootElement().element(ELT_STYLE)
         .addAttribute(ATTR_LINK_SRC,cssUrl);
   }

   /**
    * Get the CSS for the given canvas.
    */
   public String getLayoutCss(final CanvasIfc iCanvas)
   {
      // Builds a throwaway tree only to extract CSS, so any generated ids in it come from the
      // counter's current value and also advance it.
      final FixedLayoutCanvas fxCanvas = (FixedLayoutCanvas) iCanvas;
      final Document layoutDoc = Dom4jUtils.newDocument();
      layoutDoc.addElement("Layout").add(canvasToHtml(fxCanvas));
      return getLayoutCss (fxCanvas, layoutDoc);
   }

   private String getLayoutCss(
      final FixedLayoutCanvas iCanvas,
      final Document          iDoc
   )
   {
      // Only a canvas with a liquid row pays for the liquid rules.
      final boolean     includeLiquidCssRules = iCanvas.hasLiquidRow();
      final StringBuffer cssDoc                = new StringBuffer();
      cssDoc.append(GLOBAL_CSS);
      if ( includeLiquidCssRules )
      {
         cssDoc.append(LIQUID_CSS);
      }

      // Selects every element with an inline style, plus divs carrying a component spacing even if
      // they have no style. Areas carry fx_spacing from the moment they are built.
      final List styleNodes = iDoc.selectNodes("//*[@"+ATTR_STYLE+"] | //"+ELT_DIV+"[@"+ATTR_FX_SPACING+"]");
      Element elt;
      for ( final Iterator iter=styleNodes.iterator(); iter.hasNext(); )
      {
         elt = (Element)iter.next();
         cssDoc.append(getCssRulesForElement(elt));
         // In dom4j, a null value removes the attribute, so the inline style is moved into the
         // stylesheet rather than duplicated.
         elt.addAttribute(ATTR_STYLE,null);
      }

      // The canvas's own style text comes last, so its rules follow all generated rules in cascade
      // order.
      cssDoc.append(iCanvas.getStyle());

      return cssDoc.toString();
   }

   private static StringBuffer getCssRulesForElement(final Element iElt)
   {
      final StringBuffer css = new StringBuffer();

      // Elements with an id get an "#id" selector. Elements without one are addressed through the
      // nearest ancestor that has an id, and the loop assumes such an ancestor exists.
      final String htmlId = iElt.attributeValue(ATTR_ID);
      final String selector;
      if ( null == htmlId )
      {
         Element parent = iElt.getParent();
         while ( null == parent.attributeValue(ATTR_ID) )
         {
            parent = parent.getParent();
         }
         // Nearest ancestor id + first class name of the element.
         selector = "#"+parent.attributeValue(ATTR_ID)+" ."+StringUtils.substringBefore(iElt.attributeValue(ATTR_CLASS)," ");
      }
      else
      {
         // Component spacing is handled only on id-bearing elements. Spacing "10px" on id "a1"
         // gives "#a1 .ls-cmp-wrap { margin-top:10px; }", and the attribute is then removed. A
         // spacing of "0" produces no rule, because css() returns an empty string.
         selector = "#"+htmlId;

         final String componentSpacing = iElt.attributeValue(ATTR_FX_SPACING);
         if (null != componentSpacing)
         {
            css.append(formatCss(selector+" ."+CSS_COMPONENT_WRAPPER,css("margin-top",componentSpacing)));
            iElt.addAttribute(ATTR_FX_SPACING,null);
         }
      }

      // When the style is empty, as on a div selected only for its fx_spacing, formatCss returns
      // "" and no empty block is written.
      css.append(formatCss(selector,iElt.attributeValue(ATTR_STYLE)));

      return css;
   }

   private static String formatCss(
      final String[] iClasses,
      final String   iCss
   )
   {
      // new String[]{"a","b"} joins to ".a .b", a descendant selector that matches only inside the
      // first class.
      final String selector = "."+StringUtils.join(iClasses," .");
      return formatCss(selector,iCss);
   }

   private static String formatCss(
      final String iSelector,
      final String iCss
   )
   {
      // Empty or null declarations produce no rule at all, so callers can append the result
      // unconditionally.
      if ( StringUtils.isEmpty(iCss) )
         return "";

      final StringBuffer css = new StringBuffer();
      css.append(iSelector)
         .append("\n{\n  ");

      // Exactly one trailing ";" is removed, each remaining ";" gets a line break, and one ";" is
      // added back. "width:10px;margin-top:5px;" becomes "width:10px;\n  margin-top:5px;\n}" after
      // the selector and brace.
      css.append(StringUtils.replace(StringUtils.chomp(iCss,";"),";",";\n  "));
      css.append(";\n}\n\n");

      return css.toString();
   }

   /**
    * HTML Template for a fixed layout is as follow:
    * "<div id="$canvasId" class="ls-canvas $userCssClass" [style="$canvasWidth"]">
    *    $rows
    * </div>
    *
    * @param  iCanvas   Canvas from which to get information.
    * @return           div element with the given user class.
    */
   private Element canvasToHtml(final FixedLayoutCanvas iCanvas)
   {
      // The canvas div is created detached from any document; callers attach it under their Layout
      // root. Its class always starts with ls-canvas, which every global rule uses as its scope.
      final Element canvasElt = DocumentFactory.getInstance().createElement(ELT_DIV);
      canvasElt.addAttribute(ATTR_FX_TYPE,FX_TYPE_CANVAS);
      canvasElt.addAttribute(ATTR_CLASS,combineClass(CSS_CANVAS,iCanvas.getCssClass()));
      // setNonEmptyAttribute drops the attribute when the value is blank, so a canvas with no html
      // id gets no id.
      setNonEmptyAttribute(canvasElt,ATTR_ID,iCanvas.getHtmlId());
      setNonEmptyAttribute(canvasElt,ATTR_STYLE,css("width",iCanvas.getWidth()));

      // Fill up canvas with all rows
      appendRows(canvasElt,iCanvas);

      return canvasElt;
   }

   /**
    * Appends the rows to the given parent element.
    *
    * @param  iParentElt Parent element which to append the row.
    * @param  iContainer Container which to get the elements (rows).
    */
   private void appendRows(
      final Element                  iParentElt,
      final BaseFixedLayoutContainer iContainer
   ) {
      // The container's spacing is applied only from the second row on, so the first row never
      // gets a top margin from it. For example, three rows with 10px spacing get margins of
      // nothing, 10px and 10px.
      CssSize spacing = new CssSize("0");

      for ( final Iterator iter=iContainer.getElements().iterator(); iter.hasNext(); )
      {
         // Every element of a container is assumed to be a FixedLayoutRow; anything else fails the
         // cast.
         final FixedLayoutRow row = (FixedLayoutRow)iter.next();
         appendRow(iParentElt,row,spacing);
         spacing = iContainer.getSpacing();
      }
   }

   /**
    * Creates a row with the given values.
    * Depending on the size of the row, a fixed or liquid row is created.
    *
    * @param   iParentElt Parent element which to append the row.
    * @param   iRow       Row to render.
    * @param   iSpacing   Top margin of the row.
    */
   private void appendRow(
      final Element          iParentElt,
      final FixedLayoutRow   iRow,
      final CssSize          iSpacing
   ) {
      final List<BaseRowRegion>  regions          = iRow.getElements();
      final int                  regionCount      = regions.size();
      // Only the first region with a liquid width counts; -1 means the whole row is fixed.
      final int                  liquidRegionIndex= getIndexOfLiquidRegion(iRow);
      final boolean              isFixedWidthRow  = -1==liquidRegionIndex;

      // Create row-specific container.
      final Element rowDiv = createDiv(iRow.getHtmlId(),combineClass(CSS_ROW, iRow.getCssClass()),iParentElt);
      rowDiv.addAttribute(ATTR_FX_TYPE,FX_TYPE_ROW);
      setNonEmptyAttribute(rowDiv,ATTR_STYLE,css("margin-top",iSpacing));

      // Create subcontainers.

      final Element innerRowDiv;
      if ( isFixedWidthRow )
      {
         innerRowDiv = createDiv(null,CSS_FIXED_ROW,rowDiv);
         // A percentage row width is not copied onto the inner div, which is left to size itself.
         if ( !iRow.getWidth().isPercent() )
         {
            setNonEmptyAttribute(innerRowDiv,ATTR_STYLE,css("width",iRow.getWidth()));
         }
      }
      else
      {
         innerRowDiv = createDiv(null,CSS_LIQUID_ROW,rowDiv);
      }

      // Render each individual area.
      if ( 1 == regionCount )
      {
         // A lone region is rendered directly with its own width, whether or not that width is
         // liquid, so no float or spacing math applies.
         appendSingletonRegion(innerRowDiv,regions.get(0));
      }
      else if ( isFixedWidthRow )
      {
         // No liquid region: all regions float left in order, and the whole list is passed so the
         // first region gets no spacing.
         appendFixedRegions(innerRowDiv,iRow,0,regionCount);
      }
      else if ( 0 == liquidRegionIndex )
      {
         // The liquid region is first, so the fixed regions are placed on the east side.
         appendLiquidRegionFirst(innerRowDiv,iRow);
      }
      else if ( regionCount - 1 == liquidRegionIndex )
      {
         // The liquid region is last, so the fixed regions are placed on the west side.
         appendLiquidRegionLast(innerRowDiv,iRow);
      }
      else
      {
         // The liquid region sits between two fixed groups.
         appendLiquidAreaMiddle(innerRowDiv,iRow,liquidRegionIndex);
      }

      // Append clearing div.
      createDiv(CSS_ROW_CLEAR,innerRowDiv);
   }


   private void appendLiquidRegionLast(
      final Element        iRowDiv,
      final FixedLayoutRow iRow
   )
   {
      // The fixed regions go in a left-floated west-fixed div that is given their total width, and
      // the liquid region follows in the full-width west wrapper, offset by that same total.
      final List<BaseRowRegion>  regions          = iRow.getElements();
      final int                  regionCount      = regions.size();
      final int                  liquidRegionIndex= regionCount - 1;

      // Counts regionCount-1 regions from index 0, which is every region except the trailing
      // liquid one.
      final CssWidth      fixedWidth         = calculateWidth(regions,iRow.getSpacing(),0,regionCount-1);
      final Element       liquidRowWestDiv   = createDiv(null,CSS_LIQUID_ROW_WEST,iRowDiv);
      final Element       liquidRowWestFixedDiv = createDiv(null,CSS_LIQUID_ROW_WEST_FIXED,liquidRowWestDiv);

      // Because the count is less than the list size, each of these regions gets the row spacing
      // as its right margin.
      appendFixedRegions(liquidRowWestFixedDiv,iRow,0,regionCount-1);
      appendLiquidRegion(liquidRowWestDiv,regions.get(liquidRegionIndex),fixedWidth);

      setNonEmptyAttribute(liquidRowWestFixedDiv,ATTR_STYLE,css("width",fixedWidth));
   }

   private void appendLiquidRegionFirst(
      final Element        iRowDiv,
      final FixedLayoutRow iRow
   )
   {
      // The west wrapper takes the full width minus the east block through a negative right
      // margin, the inner div pads its right side by the same amount to keep the liquid content
      // clear, and the fixed block floats right into the freed space.
      final List<BaseRowRegion>  regions          = iRow.getElements();
      final int                  regionCount      = regions.size();
      final int                  liquidRegionIndex=  0;

      // Counts from index 1 to the end; with spacing 10px and widths 200px and 300px the sum
      // accumulates 10px, 200px, 10px and 300px.
      final CssWidth      fixedWidth      = calculateWidth(regions,iRow.getSpacing(),1,regionCount-1);
      final Element       liquidRowWestDiv= createDiv(null,CSS_LIQUID_ROW_WEST,iRowDiv);
      final Element       liquidRowWestInnerDiv = createDiv(null,CSS_LIQUID_ROW_WEST_INNER,liquidRowWestDiv);
      final Element       liquidRowEastFixedDiv = createDiv(null,CSS_LIQUID_ROW_EAST_FIXED,iRowDiv);

      // A zero offset is passed because nothing fixed precedes the liquid region on its left.
      appendLiquidRegion(liquidRowWestInnerDiv,regions.get(liquidRegionIndex),new CssWidth("0"));
      appendFixedRegions(liquidRowEastFixedDiv,iRow,1,regionCount-1);

      setNonEmptyAttribute(liquidRowEastFixedDiv,ATTR_STYLE,css("width",fixedWidth));
      setNonEmptyAttribute(liquidRowWestInnerDiv,ATTR_STYLE,css("margin-right",fixedWidth));
      // The negative margin is built by string concatenation, so a total such as "520px" becomes
      // "-520px" and goes through the String overload of css().
      setNonEmptyAttribute(liquidRowWestDiv,ATTR_STYLE,css("margin-right","-"+fixedWidth));
   }

   private void appendLiquidAreaMiddle(
      final Element        iRowDiv,
      final FixedLayoutRow iRow,
      final int            iLiquidIndex
   )
   {
      final List<BaseRowRegion>  regions     = iRow.getElements();
      final int                  regionCount = regions.size();

      // rEastCount is a count, not an end index. With five regions and the liquid one at index 2,
      // the west group is indices 0 and 1 and the east group starts at 3 with a count of 2.
      final int  rEastIndex = iLiquidIndex+1;
      final int  rEastCount = regionCount-rEastIndex;

      // The west total sets both the west-fixed div width and the liquid offset, while the east
      // total sets the east div width and the wrapper margins, as in the liquid-first case.
      final CssWidth      lWestFixedWidth   = calculateWidth(regions,iRow.getSpacing(),0,iLiquidIndex);
      final CssWidth      rEastFixedWidth   = calculateWidth(regions,iRow.getSpacing(),rEastIndex,rEastCount);
      final Element       liquidRowWestDiv  = createDiv(null,CSS_LIQUID_ROW_WEST,iRowDiv);
      final Element       liquidRowWestInnerDiv = createDiv(null,CSS_LIQUID_ROW_WEST_INNER,liquidRowWestDiv);
      final Element       liquidRowWestFixedDiv = createDiv(null,CSS_LIQUID_ROW_WEST_FIXED,liquidRowWestInnerDiv);
      final Element       liquidRowEastFixedDiv = createDiv(null,CSS_LIQUID_ROW_EAST_FIXED,iRowDiv);

      // Starting at index 0 gives the west regions right spacing, and starting past the liquid
      // index gives the east regions left spacing.
      appendFixedRegions(liquidRowWestFixedDiv,iRow,0,iLiquidIndex);
      appendLiquidRegion(liquidRowWestInnerDiv,regions.get(iLiquidIndex),lWestFixedWidth);
      appendFixedRegions(liquidRowEastFixedDiv,iRow,rEastIndex,rEastCount);

      setNonEmptyAttribute(liquidRowWestFixedDiv,ATTR_STYLE,css("width",lWestFixedWidth));
      setNonEmptyAttribute(liquidRowEastFixedDiv,ATTR_STYLE,css("width",rEastFixedWidth));
      setNonEmptyAttribute(liquidRowWestInnerDiv,ATTR_STYLE,css("margin-right",rEastFixedWidth));
      setNonEmptyAttribute(liquidRowWestDiv,ATTR_STYLE,css("margin-right","-"+rEastFixedWidth));
   }

   private void appendFixedRegions(
      final Element        iParentElt,
      final FixedLayoutRow iRow,
      final int            iFromIndex,
      final int            iToCount
   )
   {
      // iToCount is a number of regions, not an end index.
      final List<BaseRowRegion>  regions     = iRow.getElements();
      int   fromIndex   = iFromIndex;
      int   toCount     = iToCount;

      BaseRowRegion         region;
      CssSize           lSpacing    = new CssSize("0");
      CssSize           rSpacing    = new CssSize("0");


      // Passing the whole row means a fully fixed row. Its first region gets no spacing at all and
      // the rest, starting from index 1, get left spacing, so three regions with 10px spacing get
      // margins of none, 10px and 10px.
      if ( toCount == regions.size() )
      {
         appendFixedRegion(iParentElt,regions.get(0),lSpacing,rSpacing);

         fromIndex   = 1;
         toCount--;
      }

      // A group starting at index 0 lies west of a liquid region and gets right spacing toward it.
      // Any other group gets left spacing.
      if ( 0 == fromIndex )
      {
         rSpacing = iRow.getSpacing();
      }
      else
      {
         lSpacing = iRow.getSpacing();
      }

      for ( int u = 0;  u < toCount; u++)
      {
         region = regions.get(u+fromIndex);
         appendFixedRegion(iParentElt,region,lSpacing,rSpacing);
      }

      // The parent's last child is the last region appended here. For example, 3 regions give
      // ceil(3/2) = 2, so margin-right is -2px.
      if ( iRow.getWidth().isPercent() &&
           iRow.getWidth().equals(new CssWidth("100%"))
      ) {
         // Give the last region a negative right margin of half the region count, in pixels.

         final int       regionCount = regions.size();
         // regionCount counts every region in the row, not only those appended here. The new
         // margin is concatenated onto the last div's existing style text.
         final Element   lastDiv = (Element) iParentElt.node(iParentElt.nodeCount()-1);
         final String    style   = lastDiv.attributeValue("style");
         // For four regions ceil(4/2) gives 2, and for five regions it gives 3.
         final long      margin  = (long) Math.ceil(((double)regionCount)/2d);

         lastDiv.addAttribute("style",style+"margin-right:-"+margin+"px;");
      }
   }

   /**
    * Holds the class names and fx_type shared by the two region kinds. get() returns the area set
    * only for FixedLayoutArea and the column set for every other region, which the callers then
    * treat as a row container.
    */
   private static final class RegionInfo
   {
      private boolean mIsArea;
      private String  mRootCss;
      private String  mBodyCss;
      private String  mRegionType;

      private static final RegionInfo AREA_INFO    = new RegionInfo(true,CSS_AREA,CSS_AREA_BODY,FX_TYPE_AREA);
      private static final RegionInfo COLUMN_INFO  = new RegionInfo(false,CSS_COLUMN,CSS_COLUMN_BODY,FX_TYPE_COLUMN);

      private RegionInfo(
         final boolean iIsArea,
         final String  iRootCss,
         final String  iBodyCss,
         final String  iRegionType
      )
      {
         mIsArea        = iIsArea;
         mRootCss       = iRootCss;
         mBodyCss       = iBodyCss;
         mRegionType    = iRegionType;
      }

      private static RegionInfo get(final BaseRowRegion iRegion)
      {
         return (iRegion instanceof FixedLayoutArea) ? AREA_INFO : COLUMN_INFO;
      }
   }

   /**
    * Simple method that adds a new div to the given row parent
    * and creates a region with the given properties.
    */
   private void appendFixedRegion(
      final Element        iParent,
      final BaseRowRegion  iRegion,
      final CssSize        iLeftSpacing,
      final CssSize        iRightSpacing
   ) {
      // For a non-percent width, the outer div is widened by both spacings so the body's margins
      // fit inside it: width 200px with left spacing 10px gives an outer width of 210px, and the
      // body gets margin-left 10px and width 200px. A percent width goes to the outer div
      // unchanged, and the body gets no width.
      final RegionInfo  info        = RegionInfo.get(iRegion);
      final Element     regionDiv   = createDiv(iRegion.getHtmlId(),combineClass(info.mRootCss,iRegion.getCssClass()),iParent);
      final Element     bodyDiv     = createDiv(null,info.mBodyCss,regionDiv);
      final CssSize     leftRightSpacing  = CssSize.add(iLeftSpacing,iRightSpacing);
      final CssWidth    regionWidth = iRegion.getWidth().isPercent() ? iRegion.getWidth() :
                                       CssWidth.add(iRegion.getWidth(),leftRightSpacing);

      regionDiv.addAttribute(ATTR_FX_TYPE,info.mRegionType);
      regionDiv.addAttribute(ATTR_FX_ID,iRegion.getId());

      // The property string carries the float declarations as a prefix, so
      // "display:inline;float:left;width:210px;" is written only when the width is non-liquid and
      // non-zero; otherwise the div gets no style at all.
      setNonEmptyAttribute(regionDiv,ATTR_STYLE,css("display:inline;float:left;width",regionWidth));

      // note: if iRegion.getWidth() is in percentage, no css width is added on the area-body
      final String areaBodyCssWidth = iRegion.getWidth().isPercent() ? "" : css("width",iRegion.getWidth());
      setNonEmptyAttribute(bodyDiv,ATTR_STYLE,css("margin-left",iLeftSpacing)  +
                                              css("margin-right",iRightSpacing) +
                                              areaBodyCssWidth );
      if ( info.mIsArea )
      {
         final FixedLayoutArea area = (FixedLayoutArea)iRegion;
         regionDiv.addAttribute(ATTR_FX_CMP_STYLE_CLASS,area.getComponentCssClass());
         // This attribute is read later by getCssRulesForElement, which turns it into a margin-top
         // rule on this area's component wrappers and removes it.
         regionDiv.addAttribute(ATTR_FX_SPACING,String.valueOf(area.getSpacing()));
         appendComponents(bodyDiv,area);
      }
      else
      {
         // A column holds rows, so rendering recurses through appendRows with the column's own
         // spacing.
         appendRows(bodyDiv,(BaseFixedLayoutContainer)iRegion);
      }
   }

   /**
    * Liquid region contains a body div and a no-margin div holding a &amp;nbsp;,
    * and is offset to the left by the width of the fixed regions.
    */
   private void appendLiquidRegion(
      final Element       iParentElt,
      final BaseRowRegion iRegion,
      final CssWidth      iFixedWidth
   ) {
      // The liquid region gets no width of its own; its style is the margin-left declaration "0
      // !important" followed by a margin-left set to the fixed total, which is omitted when that
      // total is zero or liquid.
      final RegionInfo  info        = RegionInfo.get(iRegion);
      final Element     regionDiv   = createDiv(iRegion.getHtmlId(),combineClass(info.mRootCss,iRegion.getCssClass()),iParentElt);
      final Element     bodyDiv     = createDiv(null,info.mBodyCss,regionDiv);

      regionDiv.addAttribute(ATTR_FX_ID,iRegion.getId());
      regionDiv.addAttribute(ATTR_FX_TYPE,info.mRegionType);

      setNonEmptyAttribute(regionDiv,ATTR_STYLE,css("margin-left","0 !important")+
                                                css("margin-left",iFixedWidth)
                                                );

      // The nbsp filler div is appended after the body div; under LIQUID_CSS it has zero font
      // size, line height and height.
      createEntity(ENTITY_NBSP,createDiv(CSS_LIQUID_AREA_NO_MARGIN,regionDiv));

      if ( info.mIsArea )
      {
         final FixedLayoutArea area = (FixedLayoutArea)iRegion;
         regionDiv.addAttribute(ATTR_FX_CMP_STYLE_CLASS,area.getComponentCssClass());
         regionDiv.addAttribute(ATTR_FX_SPACING,String.valueOf(area.getSpacing()));
         appendComponents(bodyDiv,area);
      }
      else
      {
         appendRows(bodyDiv, (BaseFixedLayoutContainer)iRegion);
      }
   }

   private void appendSingletonRegion(
      final Element       iParentElt,
      final BaseRowRegion iRegion
   ) {
      final RegionInfo  info        = RegionInfo.get(iRegion);
      final Element     regionDiv   = createDiv(iRegion.getHtmlId(),combineClass(info.mRootCss,iRegion.getCssClass()),iParentElt);
      final Element     bodyDiv     = createDiv(null,info.mBodyCss,regionDiv);

      regionDiv.addAttribute(ATTR_FX_ID,iRegion.getId());
      regionDiv.addAttribute(ATTR_FX_TYPE,info.mRegionType);

      // A liquid width yields no width declaration, since css() skips liquid values.
      setNonEmptyAttribute(regionDiv,ATTR_STYLE,css("width",iRegion.getWidth()));

      if ( info.mIsArea )
      {
         final FixedLayoutArea area = (FixedLayoutArea)iRegion;
         regionDiv.addAttribute(ATTR_FX_CMP_STYLE_CLASS,area.getComponentCssClass());
         regionDiv.addAttribute(ATTR_FX_SPACING,String.valueOf(area.getSpacing()));
         appendComponents(bodyDiv,area);
      }
      else
      {
         appendRows(bodyDiv, (BaseFixedLayoutContainer)iRegion);
      }

   }

   /**
    * Appends all components to the given parent div.
    */
   private void appendComponents(final Element iParentElt, final FixedLayoutArea iArea) {
      // Each component becomes a wrapper div holding a container element. Only the first wrapper
      // gets ls-1st, which the global CSS uses to cancel its top margin.
      boolean  isFirst  = true;

      for (final Iterator iter=iArea.getElements().iterator(); iter.hasNext(); )
      {
         final ContainerIfc   container   = (ContainerIfc)iter.next();
         final Element        wrapperElt  = DocumentFactory.getInstance().createElement(ELT_DIV);
         final Element        containerElt= DocumentFactory.getInstance().createElement(ELT_CONTAINER);

         iParentElt.add(wrapperElt);
         wrapperElt.add(containerElt);

         final String containerId  = container.getID();
         final String classIsFirst = isFirst ? CSS_1ST_COMPONENT : "";

         wrapperElt.addAttribute(ATTR_CLASS,combineClass(CSS_COMPONENT_WRAPPER,classIsFirst));
         // The "w" prefix keeps the wrapper id non-empty even when the container id is blank; the
         // container element itself gets no id in that case.
         setNonEmptyAttribute(wrapperElt,ATTR_ID,"w"+containerId);
         // A missing color or the value "0" produces no style attribute.
         setNonEmptyAttribute(wrapperElt,ATTR_STYLE,css("background-color",container.getBackgroundColor()));


         containerElt.addAttribute(ATTR_CLASS,combineClass(CSS_COMPONENT,iArea.getComponentCssClass()));
         setNonEmptyAttribute(containerElt,ATTR_ID,containerId);

         isFirst = false;
      }
   }



   /**
    * Sums the width of all regions and spacing.
    *
    * @param  iRegions    List of regions from which to get the size.
    * @param  iSpacing    Actual spacing
    * @return   Total width.
    */
   private static CssWidth calculateWidth(
      final List<BaseRowRegion>  iRegions,
      final CssSize              iSpacing,
      final int                  iFromIndex,
      final int                  iToCount
   ) {
      // Spacing is added before each region, so n regions contribute n spacings, and a count of 0
      // returns the initial zero width.
      CssWidth            totalWidth     = new CssWidth("0");
      BaseRowRegion       region;

      for ( int u = 0; u < iToCount; u++ )
      {
         region      = iRegions.get(u+iFromIndex);
         totalWidth  = CssWidth.add(totalWidth,iSpacing);
         totalWidth  = CssWidth.add(totalWidth,region.getWidth());
      }

      return totalWidth;
   }

   private static Element createDiv(
      final String      iCss,
      final Element     iParent
   ){
      // These divs get no id. If one were styled, its CSS selector would be built from its nearest
      // id-bearing ancestor.
      final Element div = DocumentFactory.getInstance().createElement(ELT_DIV);
      div.addAttribute(ATTR_CLASS,iCss);
      iParent.add(div);
      return div;
   }

   /**
    * Shared by every createDiv call on this instance and never reset, so repeated layouts keep
    * producing new ids.
    */
   private int mAutoIdIndex = 0;

   private Element createDiv(
      final String         iId,
      final String         iCss,
      final Element        iParent
   ) {
      final Element div = createDiv(iCss,iParent);
      String id = iId;
      if ( null == id )
      {
         // The counter is pre-incremented and spaces in the class become hyphens: at 41 with class
         // "ls-lqr-w" the id is "ls-gen42-ls-lqr-w". The class must be non-null whenever no id is
         // given.
         id =  "ls-gen"+ (++mAutoIdIndex) + '-' + iCss.replace(' ','-');
      }
      div.addAttribute(ATTR_ID,id);
      return div;
   }

   private static Element createEntity(
      final String         iName,
      final Element        iParent
   ) {
      // Writes an entity element whose name attribute names the entity, here nbsp, as a
      // placeholder in the tree.
      final Element entity = DocumentFactory.getInstance().createElement(ELT_ENTITY);
      entity.addAttribute(ATTR_NAME,iName);
      iParent.add(entity);
      return entity;
   }

   /**
    * Returns the index of the liquid region.
    * @param  iRow
    * @return      -1 if no liquid region was found.
    */
   private static int getIndexOfLiquidRegion(final FixedLayoutRow iRow)
   {
      // Returns the position of the first liquid region; any later liquid regions are rendered as
      // fixed.
      int   i = 0;

      for ( final Iterator iter = iRow.getElements().iterator(); iter.hasNext(); i++ )
      {
         final BaseRowRegion region = (BaseRowRegion)iter.next();
         if ( region.getWidth().isLiquid() )
         {
            return i;
         }
      }

      return -1;
   }

   //
   // CSS Methods.
   //

   private static String css(
      final String      iCssProp,
      final CssWidth    iValue
   ){
      // A liquid width produces no declaration, so the element is left to size itself.
      String css = "";
      if ( !iValue.isLiquid() )
      {
         css = css(iCssProp,iValue.toString());
      }

      return css;
   }

   private static String css(
      final String      iCssProp,
      final CssSize     iValue
   ){
      return css(iCssProp,iValue.toString());
   }

   private static String css(
      final String      iCssProp,
      final String      iValue
   ){
      String css        = "";
      // Null, empty and the exact string "0" all produce "". Other zero forms such as "0px" are
      // still written out.
      final String value      = StringUtils.defaultIfEmpty(iValue,"0");

      if ( !"0".equals(value) )
      {
         final StringBuffer stringBuffer  = new StringBuffer();

         stringBuffer.append(iCssProp)
                     .append(':')
                     .append(value)
                     .append(';');

         css   = stringBuffer.toString();
      }

      return css;
   }

   /**
    * Returns iSystemCss concatenated with iUserCss except if iUserCss is blank, then
    * simply iSystemCss is returned.
    * In other words, if the user does not define any class, the system class is then the only
    * one in place.
    *
    * @param  iSystemCss  Class that System needs to use.
    * @param  iUserCss    Class that User defined for this object.
    * @return            Class that both system and user clas can act upon.
    */
   private static String combineClass(final String iSystemCss, final String iUserCss)
   {
      String elementsCss = iSystemCss;
      if ( StringUtils.isNotBlank(iUserCss) )
      {
         elementsCss = iSystemCss + " " + iUserCss;
      }

      return elementsCss;
   }

   private static Element  setNonEmptyAttribute (
      final Element iElt,
      final String  iAttribute,
      final String  iValue
   ) {
      // trimToNull turns a blank value into null, and dom4j then removes or omits the attribute,
      // so "  " leaves no attribute behind.
      return iElt.addAttribute(iAttribute,StringUtils.trimToNull(iValue));
   }
}
