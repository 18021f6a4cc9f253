package com.melvaza.livesite.layout.impl;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.layout.CanvasIfc;
import com.melvaza.livesite.layout.LayoutIfc;
import com.melvaza.livesite.model.ContainerIfc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * A LayoutIfc implementation based on a reduction algorithm
 * to group elements into divs.
 *
 * For example:
 *
 *   #--------#
 *   | 0      |#------------------#
 *   |        || 1                 |
 *   |        |#------------------#
 *   #--------##-----------# #------#
 *            | 2           | | 3    |
 *            |             | #------#
 *            #-------------# #------#
 *                          | | 4    |
 *                          | |      |
 *                          | |      |
 *                          # #------#
 *
 * If you box it, you can start with tier 1, and reduce it to one box:
 * 0 and 4 are the left and right halves
 * 1 and 3 make up the top
 * 2 makes the entire bottom
 *
 * Then you can reduce that box:
 * 0 makes the left half and 4 makes the right half
 * 3 makes the top half and 2 makes the bottom at full width
 * 1 makes the top half at full width
 *
 * Then you ungroup:
 * 0
 * 3 - 2
 * 1
 * 4
 * Then bake it with margins.
 *
 */
public class DivLayout implements LayoutIfc
{
    protected static final String ELT_DIV = "div";
    protected static final String ELT_CANVAS = "canvas";
    protected static final String ELT_CONTAINER = "container";

    protected static final String ATTR_ID = "id";
    protected static final String ATTR_STYLE = "style";
    protected static final String ATTR_METHOD = "method";
    protected static final String CSS_DISPLAY_INLINE_FLOAT_LEFT = "display:inline;float:left;";
    protected static final String CSS_POSITION_ABSOLUTE = "position:absolute;";
    protected static final String CSS_HEIGHT_AUTO_IMPORTANT = "height:auto !important;";

    protected static final String TOP = "top";
    protected static final String LEFT = "left";

    protected static final String WIDTH = "width";
    protected static final String HEIGHT = "height";
    protected static final String MIN_HEIGHT = "min-height";

    
    /** outputted to indicate whether or not we have to use ABSOLUTE positioning*/
    protected static final String METHOD_ABSOLUTE = "absolute";

    /** used to hold the last known values for inifinite loop detection */
    private List mLastContainers = new ArrayList();
    
    /** A CSS rule to center everything on the screen. */
   	public static final String CSS_CENTER_COMPONENTS = ".centerComponents";
   	/**
   	 * formatCss gives ".centerComponents\n{\n  margin:auto;\n  text-align:left;\n}\n\n", which
   	 * getLayout places ahead of all per-element rules.
   	 */
   	private static final String CENTER_ALL_COMPONENTS = formatCss(CSS_CENTER_COMPONENTS,
    "margin:auto;" + "text-align:left;");
    
    /**
     * Numbers generated element ids. It is reset at the start of each getLayoutCss call, so ids
     * restart at element1 for each document.
     */
    private int mElementIDCounter = 0;

    /**
     * Creates a new instance of a DivLayout.
     */
    public DivLayout()
    {
    }

    /**
     * Returns a Document object modeling a set of nested XHTML div tags.
     *
     * If there is a problem with the layout (ie- an infinite loop is detected),
     * a set of absolutely-positioned container elements will be emitted that correspond
     * to the position of the container on the canvas. The method attribute on the
     * root element will be set to 'absolute'.
     *
     * Otherwise, a canvas element under the root holds nested div and
     * container elements, for example:
     *
     * <canvas>
     *   <div style="width:960px;">
     *     <div style="width:960px;height:100px;">
     *     </div>
     *     <div style="width:960px;">
     *       <div style="inline:floar;left;height:200px;margin:0 0 0 82px;width:876px;
     *       <div style="inline:floar;left;height:200px;margin:0 0 0 82px;width:876px;
     *     </div>
     *   </div>
     *   <div style="width:960px;height:400px;">
     *   </div>
     * </canvas>
     *
     * In both cases the collected CSS rules are appended in a style element.
     *
     * @param pCanvas a model of the desired layout
     */
    public Document getLayout(final CanvasIfc pCanvas)
    {
    	Document layoutDoc;

        // Generate the initial list of containers from the model

        final List containers = pCanvas.getElements();
        mLastContainers.clear();

        // A LayoutException from any depth of the reduction abandons the partially built div tree,
        // and the catch block starts a fresh document.
        try
        {
            // Fork to the first recursive method to build the canvas

            final long xStart = 0;
            final long yStart = 0;
            // Measured from x=0, so this is the right-most container edge. An empty list gives
            // width 1 and an empty canvas.
            final long canvasWidth = getContainmentWidth(xStart, containers);

            layoutDoc = Dom4jUtils.newDocument();
            layoutDoc.addElement(ELEMENT);
            final Element parent = layoutDoc.getRootElement().addElement(ELT_CANVAS);

            parent.addAttribute(ATTR_STYLE, cssPxRule(WIDTH, canvasWidth));

            // Reduce the layout starting at (0,0) on a canvas with the
            // given dimensions.

            reduceLayout(parent, canvasWidth, xStart, yStart, containers);
        }
        catch (final LayoutException pExc)
        {
            // Create a document with reverse-engineered absolute dimensions
            layoutDoc = Dom4jUtils.newDocument();
            layoutDoc.addElement(ELEMENT);
            // Containers become flat children of the root, each placed by its own pixel box, for
            // example "top:0;left:82px;width:876px;height:200px;position:absolute;". Top and left
            // are also copied into plain attributes.
            layoutDoc.getRootElement().addAttribute(ATTR_METHOD, DivLayout.METHOD_ABSOLUTE);

            final Iterator iter = containers.iterator();
           
            while (iter.hasNext())
            {
                final ContainerIfc container = (ContainerIfc) iter.next();

                final StringBuffer css = new StringBuffer();
                css.append(cssPxRule(TOP, container.getTop())).
                    append(cssPxRule(LEFT, container.getLeft())).
                    append(cssPxRule(WIDTH, container.getWidth())).
                    append(cssPxRule(HEIGHT, container.getHeight())).
                    append(CSS_POSITION_ABSOLUTE);

                final String bgColor = container.getBackgroundColor();
                // An empty color omits the background rule.
                if (!"".equals(bgColor))
                {
                    css.append("background-color:").append(bgColor).append(";");
                }

                final Element elt = layoutDoc.getRootElement().addElement(ELT_CONTAINER);
                elt.addAttribute(ATTR_ID, container.getID());
                elt.addAttribute(ATTR_STYLE, css.toString());

                elt.addAttribute(TOP, String.valueOf(container.getTop()));
                elt.addAttribute(LEFT, String.valueOf(container.getLeft()));
            }
        }
        
        // we have style info to add to the layout document, hook that up as well
 		String css = getLayoutCss(layoutDoc, CENTER_ALL_COMPONENTS);
 		Element style = layoutDoc.getRootElement().addElement("style");
 		style.addCDATA(css);
        
        return layoutDoc;
    }

    /**
     * Gets the CSS style information (used in a style tag or style sheet) for all the
     * elements in a layout.
     *
     * The 'style' attribute of each styled element is removed from the layout.
     * @param layoutDoc - the layout document
     * @param staticCSSRules - a CSS rule set which will be placed before the style rules output
     * for each element
     */
    public String getLayoutCss(final Document layoutDoc, final String staticCSSRules)
    {
        final StringBuffer combineCSS = new StringBuffer();

        if (StringUtils.isNotEmpty(staticCSSRules))
        {
            combineCSS.append(staticCSSRules);
        }        
        
        mElementIDCounter = 0;

        // Matches every element that has a style attribute, in document order, so generated ids
        // follow the order of the tree.
        final List styleNodes = layoutDoc.selectNodes("//*[@"+ATTR_STYLE+"]");

        for (Iterator iterator = styleNodes.iterator(); iterator.hasNext();)
        {
            final Element elt = (Element) iterator.next();
            combineCSS.append (getCssRulesForElement(elt));
            // dom4j removes an attribute when given a null value.
            elt.addAttribute(ATTR_STYLE, null);
        }

        return combineCSS.toString();
    }

    /**
     * Converts an Element's style attribute to a formatted CSS string. Each property
     * in the style will be printed on a separate line with indentation. A CSS id rule
     * is added for the ID based on the Element's 'id' attribute, or a new id is assigned
     * if id of the Element is null. Rules for Elements that already have an id use
     * selectors with the prefix 'c'.
     */
    private String getCssRulesForElement(final Element div)
    {
        String htmlId = div.attributeValue(ATTR_ID);

        if (null == htmlId)
        {
            // The generated id is written back onto the element so that a selector such as
            // "#element1" matches it.
            htmlId = "element" + (++mElementIDCounter);
            div.addAttribute (ATTR_ID, htmlId);
        }
        else
        {
            // Only the selector gets the prefix. The element's id attribute keeps its original
            // value.
            htmlId = "c" + htmlId;
        }

        final String selector = "#" + htmlId;

        return formatCss(selector, div.attributeValue(ATTR_STYLE));
    }

    /**
     * Formats a set of CSS rules into a CSS style string. Each property
     * in the style will be printed on a separate line with indentation.
     */
    public static String formatCss(final String selector, final String rules)
    {
    	// An empty style yields no rule block at all.
    	if( StringUtils.isEmpty(rules)) return "";
        final StringBuffer css = new StringBuffer();

        css.append(selector).append("\n{\n  ");
        // "width:960px;float:left;" becomes "width:960px;\n  float:left" here, and the closing ";"
        // is appended next, one property per line.
        css.append(StringUtils.replace(StringUtils.chomp(rules, ";"), ";", ";\n  "));
        css.append(";\n}\n\n");

        return css.toString();
    }

    //---- Reducers ----//

    /**
     * Builds a set of XHTML container divs. This is the reduction
     * algorithm for recursively building content into a parent div
     * based on the number of horizontal groups of containers.
     *
     * @param parent the parent element to which to add content
     * @param columnWidth the width of the column in which to add content
     * @param xStart the left-most x value for coordinates in the column
     * @param yStart the top-most y value for coordinates in the column
     * @param containers the List of container to add to the column
     */
    private void reduceLayout(final Element parent, final long columnWidth,
        final long xStart, long yStart, final List containers)
    {
        if (containers.size() > 0)
        {
            // If this call receives the same containers as the call just before it, no reduction
            // took place and recursion would repeat forever. The exception makes getLayout fall
            // back to absolute positioning. Only the immediately preceding call is compared, and
            // the check relies on the containers' equals.
            if ((mLastContainers.size() == containers.size()) &&
                mLastContainers.containsAll(containers))
            {
                throw new LayoutException("cycle detected");
            }

            mLastContainers.clear();
            mLastContainers.addAll(containers);

            // Get a list of lists of containers grouped horizontally by
            // a layout reduction.
            
            List rows = getHorizontalContainerGroups(containers);
            Iterator i = rows.iterator();

            while (i.hasNext())
            {
                // Reduce each row to columns

                List row = (List) i.next();
                reduceRow(parent, columnWidth, xStart, yStart, row);

                // Increment y so we don't hit the next row.

                long[] contGroupYCoords = getYCoords(row);
                // Bottom edges are inclusive (top + height - 1), so the next row starts one pixel
                // lower. A row with top 0 and height 100 ends at 99, and the next row starts at
                // y=100.
                yStart = 1 + contGroupYCoords[contGroupYCoords.length - 1];
            }
        }
    }

    private void reduceRow(final Element parent, long leftoverWidth,
        long xStart, final long yStart, final List containers)
    {
        List columns = getVerticalContainerGroups(containers);

        // A single column needs no wrapper. It is passed as last so that its right margin takes up
        // the rest of the width.
        if (1 == columns.size())
        {
            // The row size didn't change so just add the single column
            // to the parent.

            reduceColumn(parent, true, leftoverWidth, xStart, yStart, (List) columns.get(0));
        }
        else
        {
            // There more than one column so build up inline divs to
            // force the content into a row.

            final StringBuffer css = new StringBuffer();
            css.append(cssPxRule(WIDTH, leftoverWidth)).
                append(CSS_DISPLAY_INLINE_FLOAT_LEFT);

            final Element group = parent.addElement(ELT_DIV);
            group.addAttribute(ATTR_STYLE, css.toString());
            group.addAttribute("why", "row has multiple columns");

            final Iterator i = columns.iterator();

            while (i.hasNext())
            {
                // Build inline columns and capture the amount of width
                // from the i'th column to the i+1'th column or left edge.

                final List column = (List) i.next();
                final boolean isLast = !i.hasNext();

                final long itsWidth = reduceColumn(group, isLast, leftoverWidth, xStart, yStart, column);
                // Each column's width includes its left margin. With 960 available and a first
                // column of 82 margin plus 300 width, 578 remains for the others. The last column
                // turns whatever is left into its right margin.
                leftoverWidth -= itsWidth;

                // Increment x so the next column isn't sitting in the space
                // of the one just added.

                final long[] contGroupXCoords = getXCoords(column);
                // Columns follow the same inclusive-edge rule as rows: a column whose right-most
                // edge is 381 makes the next column start at x=382.
                xStart = 1 + contGroupXCoords[contGroupXCoords.length - 1];
            }
        }
    }

    private long reduceColumn(final Element parent, final boolean isLast, final long leftoverWidth,
        long xStart, final long yStart, final List containers)
    {
        if (1 == containers.size())
        {
            // The column has one container so render it
            return appendContainer(parent, isLast, leftoverWidth, xStart, yStart, (ContainerIfc) containers.get(0));
        }
        else
        {
            // A vertical group collects its containers in ascending order of their left edges, so
            // the first one is the left-most and sets the column's left edge.
            ContainerIfc c = (ContainerIfc) containers.get(0);

            long firstLeftCoord = c.getLeft();
            long leftMargin = firstLeftCoord - xStart;
            xStart = firstLeftCoord;

            final long newColumnWidth = getContainmentWidth(xStart, containers);
            long totalWidth = leftMargin + newColumnWidth;
            // Only the last column in a row pads out to the available width. Earlier columns get a
            // right margin of 0.
            long rightMargin = (isLast) ? leftoverWidth - totalWidth : 0;

            final StringBuffer css = new StringBuffer();
            css.append(cssPxRule(WIDTH, newColumnWidth)).
                append(cssMargin(0, rightMargin, 0, leftMargin)).
                append(CSS_DISPLAY_INLINE_FLOAT_LEFT);

            final Element group = parent.addElement(ELT_DIV);
            group.addAttribute(ATTR_STYLE, css.toString());

            // Recurses over the same containers within the narrower column. If they do not split
            // further, the cycle check in reduceLayout stops the recursion.
            reduceLayout(group, newColumnWidth, xStart, yStart, containers);

            return totalWidth;
        }
    }

    private long appendContainer(final Element parent, final boolean isLast, final long leftoverWidth,
        long xStart, long yStart, final ContainerIfc container)
    {
        //---- Left ----//

        long leftMargin = container.getLeft() - xStart;
        // Margins are offsets from the column's current edges. A container at left 82 and top 250,
        // with xStart 0 and yStart 200, gets "margin:50px 0 0 82px;" when it is not last.
        // totalWidth is returned so the caller can subtract it.
        long totalWidth = leftMargin + container.getWidth();
        long rightMargin = (isLast) ? leftoverWidth - totalWidth : 0;

        long topMargin = container.getTop() - yStart;

        //---- Calculate the CSS ----//

        final StringBuffer css = new StringBuffer();

        css.append(cssPxRule(WIDTH, container.getWidth())).
            append(cssHeightRules(container.getHeight())).
            append(cssMargin(topMargin, rightMargin, 0, leftMargin)).
            append(CSS_DISPLAY_INLINE_FLOAT_LEFT);

        final String bgColor = container.getBackgroundColor();
        if (!"".equals(bgColor))
        {
            css.append("background-color:").append(bgColor).append(";");
        }

        //---- Draw the container on the canvas ----//

        final Element elt = parent.addElement(ELT_CONTAINER);
        elt.addAttribute(ATTR_ID, container.getID());
        elt.addAttribute(ATTR_STYLE, css.toString());

        //----

        return totalWidth;
    }

    //---- Layout utility methods ----//

    /**
     * Returns the difference between the left-most x value and the
     * right-most container coordinate in the given List.
     */
    private static long getContainmentWidth(final long xStart, final List containers)
    {
        // Starting at 1 keeps the width from ever being zero or negative. Right edges here are
        // exclusive: left 100 and width 200 with xStart 50 give 250.
        long width = 1;

        Iterator i = containers.iterator();

        while (i.hasNext())
        {
            final ContainerIfc c = (ContainerIfc) i.next();

            width = Math.max(width,
                (c.getLeft() + c.getWidth()) - xStart);
        }

        return width;
    }

    //---- Rendering methods ----//

    /**
     * Returns a CSS rule of the margin values in pixels.
     */
    private static String cssMargin(final long top, final long right, final long bottom, final long left)
    {
        // All-zero margins emit nothing, and zero sides drop the unit: (0, 10, 0, 82) gives
        // "margin:0 10px 0 82px;".
        if ((0 == top) && (0 == right) && (0 == bottom) && (0 == left))
        {
            return "";
        }

        StringBuffer css = new StringBuffer();
        return css.append("margin:").
            append(top).append((0 == top) ? " " : "px ").
            append(right).append((0 == right) ? " " : "px ").
            append(bottom).append((0 == bottom) ? " " : "px ").
            append(left).append((0 == left) ? ";" : "px;").
            toString();
    }

    /**
     * Returns a CSS rule formatted to a pixel value.
     */
    private static String cssPxRule(final String name, final long val)
    {
        final StringBuffer css = new StringBuffer();

        // 960 gives "width:960px;" and 0 gives "width:0;".
        return css.append(name).append(":").
            append(val).
            append((0 == val) ? ";" : "px;").
            toString();
    }

    /**
     * Returns the CSS attributes min-height and height set to the pixel
     * value, with an 'height:auto !important' rule between them.
     */
    protected String cssHeightRules(final long height)
    {
        StringBuffer css = new StringBuffer();

        // For 200 this gives "min-height:200px;height:auto !important;height:200px;". Where
        // !important is honored, the later plain height does not override the auto value.
        return css.append(cssPxRule(MIN_HEIGHT, height)).
            append(CSS_HEIGHT_AUTO_IMPORTANT).
            append(cssPxRule(HEIGHT, height)).
            toString();
    }

    //---- Layout-finding methods ----//

    /**
     * Returns a List of Lists of ContainerIfcs, grouped by rows. Rows are
     * detected by a horizontal sweep through the layout elements. The algorithm
     * is similar to a linear scan in a Java canvas draw loop.
     *
     * @param containers the List of ContainerIfcs to group
     */
    private static List getHorizontalContainerGroups(final List containers)
    {
        List containerGroup = null;
        List containerGroups = new ArrayList();

        boolean groupIsClosed = true;
        // The sweep visits each distinct top edge and inclusive bottom edge in ascending order.
        final long[] yCoords = getYCoords(containers);

        for (int j = 0; j < yCoords.length; j++)
        {
            // At each edge, isTop means some container starts here and isBottom means one ends
            // here. doesNotIntersect means none spans strictly across the edge. A container of
            // height 1 counts only as a top.
            boolean isTop = false;
            boolean isBottom = false;
            boolean doesNotIntersect = true;

            //----

            for (final Iterator i = containers.iterator(); i.hasNext() ; )
            {
                final ContainerIfc c = (ContainerIfc) i.next();

                if (yCoords[j] == c.getTop())
                {
                    isTop = true;
                }
                else if (yCoords[j] == c.getTop() + c.getHeight() - 1)
                {
                    isBottom = true;
                }
                else if ((yCoords[j] > c.getTop()) && (yCoords[j] < c.getTop() + c.getHeight() - 1))
                {
                    doesNotIntersect = false;
                }
            }

            //----

            if (isTop)
            {
                // When one row ends exactly where another starts, with nothing spanning the edge,
                // the current group closes before the containers starting here open a new one.
                if (doesNotIntersect && isBottom)
                {
                    // Add the previous group. isBottom implies top, so if the becomes true
                    // we have to add the previous group.

                    containerGroups.add(containerGroup);
                    groupIsClosed = true;
                }

                if (groupIsClosed)
                {
                    containerGroup = new ArrayList();
                    groupIsClosed = false;
                }

                for (Iterator i = containers.iterator() ; i.hasNext() ; )
                {
                    final ContainerIfc c = (ContainerIfc) i.next();

                    // All containers starting at this edge join the open group, so containers that
                    // overlap vertically stay in one row.
                    if (yCoords[j] == c.getTop())
                    {
                        containerGroup.add(c);
                    }
                }
            }
            else if (doesNotIntersect && !groupIsClosed)
            {
                // Not top or intersected, so close the group (if it isn't closed).

                containerGroups.add(containerGroup);
                groupIsClosed = true;
            }
        }

        if (!groupIsClosed)
        {
            containerGroups.add(containerGroup);
        }

        return containerGroups;
    }

    /**
     * Returns a List of List of Containers, grouped by columns. Columns are
     * detected by a vertical sweep through the layout elements. The algorithm
     * is similar to a linear scan in a Java canvas draw loop.
     *
     * @param containers the List of ContainerIfcs to group
     */
    private static List getVerticalContainerGroups(final List containers)
    {
        List containerGroup = null;
        List containerGroups = new ArrayList();

        boolean groupIsClosed = true;
        final long[] xCoords = getXCoords(containers);

        for (int j = 0; j < xCoords.length; j++)
        {
            boolean isLeft = false;
            boolean isRight = false;
            boolean doesNotIntersect = true;

            //----

            for (final Iterator e = containers.iterator(); e.hasNext() ; )
            {
                final ContainerIfc c = (ContainerIfc) e.next();

                // This is the same sweep as the row grouping, run on x edges to split one row into
                // columns.
                if (xCoords[j] == c.getLeft())
                {
                    isLeft = true;
                }
                else if (xCoords[j] == c.getLeft() + c.getWidth() - 1)
                {
                    isRight = true;
                }
                else if ((xCoords[j] > c.getLeft()) && (xCoords[j] < c.getLeft() + c.getWidth() - 1))
                {
                    doesNotIntersect = false;
                }
            }

            //----

            if (isLeft)
            {
                if (doesNotIntersect && isRight)
                {
                    // Add the previous group. isRight implies left, so if the becomes true
                    // we have to add the previous group.

                    containerGroups.add(containerGroup);
                    groupIsClosed = true;
                }

                if (groupIsClosed)
                {
                    containerGroup = new ArrayList();
                    groupIsClosed = false;
                }

                for (Iterator e = containers.iterator() ; e.hasNext() ; )
                {
                    final ContainerIfc c = (ContainerIfc) e.next();
                    if (xCoords[j] == c.getLeft())
                    {
                        containerGroup.add(c);
                    }
                }
            }
            else if (doesNotIntersect && !groupIsClosed)
            {
                // Not left or intersected, so close the group (if it isn't closed).

                containerGroups.add(containerGroup);
                groupIsClosed = true;
            }
        }

        if (!groupIsClosed)
        {
            containerGroups.add(containerGroup);
        }

        return containerGroups;
    }

    //----

    /**
     * Returns an ascending array of the distinct top and bottom y values
     * for a List of ContainerIfc objects.
     */
    private static long[] getYCoords(List containers)
    {
        SortedSet coords = new TreeSet();

        for (final Iterator i = containers.iterator() ; i.hasNext() ; )
        {
            final ContainerIfc c = (ContainerIfc) i.next();

            coords.add(new Long(c.getTop()));
            // The bottom edge is inclusive: top 0 and height 100 add 0 and 99. Duplicates collapse
            // in the set, and a height of 1 adds a single value.
            coords.add(new Long(c.getTop() + c.getHeight() - 1));
        }

        final long[] yCoords = new long[coords.size()];

        Iterator iter = coords.iterator();
        for (int i = 0; iter.hasNext(); i++)
        {
            yCoords[i] = ((Long) iter.next()).longValue();
        }

        return yCoords;
    }

    /**
     * Returns an ascending array of the distinct left and right x values
     * from a List of ContainerIfc objects.
     */
    private static long[] getXCoords(final List containers)
    {
        final SortedSet coords = new TreeSet();

        for (final Iterator i = containers.iterator() ; i.hasNext() ; )
        {
            final ContainerIfc c = (ContainerIfc) i.next();

            coords.add(new Long(c.getLeft()));
            // The right edge is inclusive: left 82 and width 300 add 82 and 381.
            coords.add(new Long(c.getLeft() + c.getWidth() - 1));
        }

        final long[] xCoords = new long[coords.size()];

        Iterator iter = coords.iterator();
        for (int i = 0; iter.hasNext(); i++)
        {
            xCoords[i] = ((Long) iter.next()).longValue();
        }

        return xCoords;
    }

    /**
     * An exception thrown when a layout breaks.
     */

    private class LayoutException extends RuntimeException
    {
    	private static final long serialVersionUID = 1L;
    	/**
    	 * The warning is logged on construction, so every cycle is recorded even though getLayout
    	 * catches the exception and falls back.
    	 */
    	protected final Log mLogger = LogFactory.getLog(getClass());

        public LayoutException(String pMessage)
        {
            super(pMessage);
            mLogger.warn("DivLayout.LayoutException: " + pMessage);
        }
    }
}
