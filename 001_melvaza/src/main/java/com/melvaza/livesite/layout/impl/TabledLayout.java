package com.melvaza.livesite.layout.impl;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.layout.CanvasIfc;
import com.melvaza.livesite.layout.LayoutIfc;
import com.melvaza.livesite.model.ContainerIfc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public final class TabledLayout implements LayoutIfc
{

/**
 * The CSS_ constants are read through the class name because using a simple name before its
 * declaration does not compile. As compile-time constants, they already hold their values at this
 * point.
 */
private static final String    SPACER                   = DivLayout
        .formatCss(TabledLayout.CSS_SPACER, "display:inline;float:left;");

private static final String    CLEAR_FLOATING           = DivLayout
        .formatCss(TabledLayout.CSS_CLEAR_FLOATING, "clear:both;line-height:0;");

private static final String    CENTER_ALL_COMPONENTS    = DivLayout
        .formatCss(TabledLayout.CSS_CENTER_COMPONENTS, "margin:auto;text-align:left;");

private static final short     STARTS                   = 0;

private static final short     OVERLAPS                 = 1;

public static final String     CSS_SPACER               = ".spacerTable";

public static final String     CSS_CLEAR_FLOATING       = ".clearFloating";

public static final String     CSS_CENTER_COMPONENTS    = ".centerComponents";

@Override
public Document getLayout(CanvasIfc canvas)
{
    Document doc = Dom4jUtils.newDocument();

    Element layout = doc.addElement("Layout");
    /*
     * <code>prevYCoord</code> is the y-coordinate of the lowest edge of the
     * group of containers which have the smallest y-coordinates.
     */
    long prevYCoord = 0;
    long prevXCoord = 0;

    // Iterate through horizontal groups and build tables.
    Iterator hGroups = getHorizontalContainerGroups(
            canvas.getElements()).iterator();

    // Horizontal groups arrive top to bottom. Each top margin is therefore measured from the
    // bottom edge of the group before, and the first one from y = 0.
    while (hGroups.hasNext()) {
        // Left margins restart at x = 0 within each horizontal group.
        prevXCoord = 0;
        List hContainerGroup = (List) hGroups.next();

        // The first container in a group has the group's smallest top, because groups are filled
        // while scanning y-coordinates upward.
        long topMargin = ((ContainerIfc) hContainerGroup.get(0)).getTop()
                - prevYCoord;

        long[] yCoords = getYCoords(hContainerGroup);
        // This is the largest y-coordinate in the group, its bottom edge. Example: a group
        // spanning 100..250 after a previous bottom of 80 gives topMargin 20, and prevYCoord
        // becomes 250.
        prevYCoord = yCoords[(yCoords.length - 1)];

        Element tableGroup = layout.addElement("table-group");
        tableGroup.addAttribute("margin-top", String.valueOf(topMargin));

        tableGroup.addAttribute("style", "height:" 
                + String.valueOf(yCoords[(yCoords.length - 1)] - yCoords[0]) + "px;");

        // Iterate through vertical groups and build tables.
        Iterator vGroups = getVerticalContainerGroups(
                hContainerGroup).iterator();

        while (vGroups.hasNext()) {
            List vContainerGroup = (List) vGroups.next();

            // Gap from the right edge of the previous vertical group; the first group in a row
            // measures from x = 0.
            long leftMargin = ((ContainerIfc) vContainerGroup.get(0)).getLeft() 
                    - prevXCoord;

            long[] xCoords = getXCoords(vContainerGroup);

            // yCoords[0] stays the horizontal group's top edge on every pass, because the padded
            // array always starts with it. Every table in the row therefore begins at the same
            // height.
            yCoords = getYCoords(yCoords[0], vContainerGroup);

            buildContainerTable(tableGroup, vContainerGroup, xCoords, yCoords,
                    leftMargin);

            // Right edge of this vertical group, the origin for the next group's left margin.
            prevXCoord = xCoords[(xCoords.length - 1)];
        }
    }

    StringBuffer staticCSS = new StringBuffer();
    // Spacer, clear-floating and centering rules, in that order, form the fixed part of the
    // stylesheet.
    staticCSS.append(SPACER).append(CLEAR_FLOATING).append(CENTER_ALL_COMPONENTS);

    // generate the CSS for this layout
    DivLayout divLayout = new DivLayout();
    String css = divLayout.getLayoutCss(doc, staticCSS.toString());

    // Put the generated CSS in the layout.
    Element style = layout.addElement("style");
    // Added as CDATA so the CSS text is written without XML escaping.
    style.addCDATA(css);

    return doc;
}

/**
 * Takes a list of <code>ContainerIfc</code>s and determines whether any
 * of them overlap on the screen.
 */
public static boolean isContainerOverlap(List containers) {

    int count = containers.size();

    // Each unordered pair is checked once; fewer than two containers yield false.
    for (int i=0; i < (count - 1); i++) {

        for (int j=(i+1); j < count; j++) {

            ContainerIfc a = (ContainerIfc) containers.get(i);
            ContainerIfc b = (ContainerIfc) containers.get(j);

            // Check for overlap of a and b.
            long aLeft   = a.getLeft();
            // Right and bottom edges are inclusive (width - 1), so containers that only touch do
            // not overlap. One at left 0 with width 10 ends at 9 and does not meet one at left 10.
            long aRight  = aLeft + a.getWidth() - 1;

            long aTop    = a.getTop();
            long aBottom = aTop + a.getHeight() - 1;

            long bLeft   = b.getLeft();
            long bRight  = bLeft + b.getWidth() - 1;

            long bTop    = b.getTop();
            long bBottom = bTop + b.getHeight() - 1;

            // Two containers overlap only when their ranges intersect on both axes.
            if ((bLeft <= aRight) && (bRight >= aLeft) && 
                    (bTop <= aBottom) && (bBottom >= aTop)) {
                return true;
            }
        }
    }

    return false;
}

/**
 * Only the keys of the coordinate maps matter; this shared value fills the value slot.
 */
private static final Long PLACE_HOLDER = new Long(0);

/**
 * Sorts the list of containers into groups which are horizontally bounded; i.e.,
 * there is some set of y-coordinates SY such that no container in a group
 * extends past any value in SY, and no two containers from two different groups
 * both have a y-coordinate in SY.
 */
private static List getHorizontalContainerGroups(List containers) {

    List containerGroup  = null;
    List containerGroups = new ArrayList();

    boolean groupIsClosed = true;

    long[] yCoords = getYCoords(containers);

    // Scan the distinct y-coordinates top to bottom. A line that no container crosses ends the
    // current group, and containers whose top lies on the line join the open group or start a new
    // one. Example: A at 0 height 100, B at 0 height 50 and C at 100 height 20 give lines 0, 50,
    // 100, 120 and groups [A, B] and [C].
    for (int j=0; j < yCoords.length; j++) {

        boolean isTop  = false;
        boolean isBottom = false;

        boolean doesNotIntersect = true;
        Iterator containerIt = containers.iterator();

        while (containerIt.hasNext()) {

            ContainerIfc c = (ContainerIfc) containerIt.next();

            // A container counts as starting, ending or crossing, tested in that order, so one
            // that starts on the line is never taken as ending there.
            if (yCoords[j] == c.getTop()) {
                isTop = true;
            } else if (yCoords[j] == (c.getTop() + c.getHeight())) {
                isBottom = true;
            } else if (yCoords[j] > c.getTop() && 
                    yCoords[j] < (c.getTop() + c.getHeight())) {
                doesNotIntersect = false;
            }
        }

        if (isTop) {

            // A clean line where one container ends and another starts closes the group above
            // before the new one opens.
            if (doesNotIntersect && isBottom) {
                containerGroups.add(containerGroup);
                groupIsClosed = true;
            }

            if (groupIsClosed) {
                containerGroup = new ArrayList();
                groupIsClosed  = false;
            }

            // Every container's top is one of the lines, so each container lands in exactly one
            // group and no group is empty.
            Iterator groupIt = containers.iterator();

            while (groupIt.hasNext()) {
                ContainerIfc c = (ContainerIfc) groupIt.next();
                if (yCoords[j] == c.getTop()) {
                    containerGroup.add(c);
                }
            }

        } else {
            // A clean line with no container starting on it is a bottom edge, and it closes the
            // open group.
            if (doesNotIntersect && !groupIsClosed) {
                containerGroups.add(containerGroup);
                groupIsClosed = true;
            }
        }
    }

    return containerGroups;
}

/**
 * Sorts the list of containers into groups which are vertically bounded; i.e.,
 * there is some set of x-coordinates SX such that no container in a group
 * extends past any value in SX, and no two containers from two different groups
 * both have a x-coordinate in SX.
 */
private static List getVerticalContainerGroups(List containers) {

    List containerGroup  = null;
    List containerGroups = new ArrayList();

    boolean groupIsClosed = true;

    long[] xCoords = getXCoords(containers);

    // Same scan as getHorizontalContainerGroups, applied to left and right edges, so vertical
    // groups come out left to right.
    for (int j=0; j < xCoords.length; j++) {

        boolean isLeft  = false;
        boolean isRight = false;

        boolean doesNotIntersect = true;
        Iterator containerIt = containers.iterator();

        while (containerIt.hasNext()) {

            ContainerIfc c = (ContainerIfc) containerIt.next();

            if (xCoords[j] == c.getLeft()) {
                isLeft = true;
            } else if (xCoords[j] == (c.getLeft() + c.getWidth())) {
                isRight = true;
            } else if (xCoords[j] > c.getLeft() && 
                    xCoords[j] < (c.getLeft() + c.getWidth())) {
                doesNotIntersect = false;
            }
        }

        if (isLeft) {

            if (doesNotIntersect && isRight) {
                containerGroups.add(containerGroup);
                groupIsClosed = true;
            }

            if (groupIsClosed) {
                containerGroup = new ArrayList();
                groupIsClosed  = false;
            }

            Iterator groupIt = containers.iterator();

            while (groupIt.hasNext()) {
                ContainerIfc c = (ContainerIfc) groupIt.next();
                if (xCoords[j] == c.getLeft()) {
                    containerGroup.add(c);
                }
            }

        } else {
            if (doesNotIntersect && !groupIsClosed) {
                containerGroups.add(containerGroup);
                groupIsClosed = true;
            }
        }
    }

    return containerGroups;
}

/**
 * Constructs a table for the containers from the given group which
 * are bounded by the given x- and y-coordinate.
 */
private static void buildContainerTable(Element base, List containerGroup,
        long[] xCoords, long[] yCoords, long leftMargin) {

    Element table = base.addElement("table");
    table.addAttribute("margin-left", String.valueOf(leftMargin));

    table.addAttribute("style", "width:" 
            + String.valueOf(xCoords[(xCoords.length - 1)] - xCoords[0]) + "px;height:1px;");

    // One row per interval between consecutive y-coordinates and one cell slot per x-interval, so
    // n coordinates give n - 1 of each. When yCoords was padded with the row's top edge, the first
    // row covers the gap above this group and holds only spacers.
    for (int j=0; j < (yCoords.length - 1); j++) {

        Element tr = table.addElement("tr");

        for (int i=0; i < (xCoords.length - 1); i++) {

            ContainerIfc[] containerAt = getContainerAt(containerGroup, 
                    xCoords[i], yCoords[j]);

            // A slot that only falls inside a container starting in an earlier slot gets no
            // element, since that container's colspan or rowspan already covers it.
            if (null != containerAt[STARTS]) {
                buildContainerCell(tr, containerAt[STARTS], xCoords, yCoords);
            } else if (null == containerAt[OVERLAPS]) {

                // Put a spacer in the table cell to maintain cell
                //     dimensions and thus symmetry.

                Element td = tr.addElement("td");
                td.addAttribute("type", "spacer");

                // Spacer size equals the slot size: x-coordinates 0, 40, 100 make the second slot
                // 60 pixels wide.
                td.addAttribute("style", 
                        "width:" + String.valueOf((xCoords[i + 1] - xCoords[i])) + 
                        "px;height:" + String.valueOf((yCoords[j + 1] - yCoords[j])) + "px;");

                td.addAttribute("width", 
                        String.valueOf(xCoords[(i + 1)] - xCoords[i]));

                td.addAttribute("height", 
                        String.valueOf(yCoords[(j + 1)] - yCoords[j]));
            }
        }
    }
}

/**
 * Constructs a table cell for the container <code>c</code> and adds
 * it to base. The number of rows and columns the cell will span are
 * determined by the given x- and y-coordinates.
 */
private static void buildContainerCell(Element base, ContainerIfc c,
        long[] xCoords, long[] yCoords) {

    int colspan = 1;
    int rowspan = 1;

    // Each grid line strictly inside the container adds one column. Left 0 with width 100 over
    // x-coordinates 0, 50, 100 gives colspan 2. Edge lines are excluded, so a container that
    // exactly fills one slot spans 1.
    for (int i=0; i < xCoords.length; i++) {
        if (xCoords[i] > c.getLeft() && 
                xCoords[i] < (c.getLeft() + c.getWidth())) {
            colspan++;
        }
    }

    for (int i=0; i < yCoords.length; i++) {
        if (yCoords[i] > c.getTop() && 
                yCoords[i] < (c.getTop() + c.getHeight())) {
            rowspan++;
        }
    }

    Element container = base.addElement("container");
    container.addAttribute("id", c.getID());
    container.addAttribute("colspan", String.valueOf(colspan));
    container.addAttribute("rowspan", String.valueOf(rowspan));
}

/**
 * Determines whether a container from the group <code>containerGroup</code>
 * begins or overlaps the coodinates (<code>xCoord, yCoord</code>). If a
 * container from <code>containerGroup</code> begins there then array element
 * 0 is set to point to it. If not and there is instead a container
 * from containerGroup which overlaps the given coordinate, then array element
 * 1 is set to point to it.
 */
private static ContainerIfc[] getContainerAt(List containerGroup,
        long xCoord, long yCoord) {

    ContainerIfc[] containerAt = new ContainerIfc[2];

    Iterator containerIt = containerGroup.iterator();

    // Coverage is half-open (left <= x < left + width), so a point on a container's far edge
    // belongs to the next slot. The search stops at the first container that starts at or covers
    // the point, so at most one array element is set.
    while (containerIt.hasNext()) {

        ContainerIfc c = (ContainerIfc) containerIt.next();

        if (xCoord == c.getLeft() && yCoord == c.getTop()) {
            containerAt[STARTS] = c;
            break;
        } else if (null == containerAt[OVERLAPS] && 
                (xCoord >= c.getLeft() && 
                        xCoord < (c.getLeft() + c.getWidth())) && 
                        (yCoord >= c.getTop() && 
                                yCoord < (c.getTop() + c.getHeight()))) {
            containerAt[OVERLAPS] = c;
            break;
        }
    }

    return containerAt;
}

/**
 * Returns the distinct left and right edges in ascending order. Containers [0, 100) and [50, 150)
 * give 0, 50, 100, 150; an empty list gives an empty array.
 */
private static long[] getXCoords(List containers) {

    Map coords = new HashMap();

    Iterator containerIt = containers.iterator();

    while (containerIt.hasNext()) {

        ContainerIfc c = (ContainerIfc) containerIt.next();

        coords.put(new Long(c.getLeft()), PLACE_HOLDER);
        coords.put(new Long(c.getLeft() + c.getWidth()), PLACE_HOLDER);
    }

    return getSortedHashKeys(coords);
}

/**
 * Same as getXCoords, for top and bottom edges.
 */
private static long[] getYCoords(List containers) {

    Map coords = new HashMap();

    Iterator containerIt = containers.iterator();

    while (containerIt.hasNext()) {

        ContainerIfc c = (ContainerIfc) containerIt.next();

        coords.put(new Long(c.getTop()), PLACE_HOLDER);
        coords.put(new Long(c.getTop() + c.getHeight()), PLACE_HOLDER);
    }

    return getSortedHashKeys(coords);
}

private static long[] getYCoords(long smallestHGroupYCoord, List containers) {

    long[] vGroupYCoords = getYCoords(containers);

    // Check whether the horizontal group starts above the vertical group.
    // If so then create a new set of y-coordinates for the vertical group
    // which includes the horizontal group's smallest y-coordinate.
    if (smallestHGroupYCoord < vGroupYCoords[0]) {

        // The result stays sorted because the prepended value is below every other one. Example:
        // row top 100 with group edges 130 and 200 gives 100, 130, 200.
        long[] yCoords = new long[(vGroupYCoords.length + 1)];
        yCoords[0] = smallestHGroupYCoord;

        for (int i=0; i < vGroupYCoords.length; i++) {
            yCoords[(i + 1)] = vGroupYCoords[i];
        }

        return yCoords;
    }

    return vGroupYCoords;
}

/**
 * HashMap key order is arbitrary, so the keys are sorted ascending before use.
 */
private static long[] getSortedHashKeys(Map m) {

    long[] keys = new long[m.size()];

    Iterator keyIt = m.keySet().iterator();

    int x = 0;
    while (keyIt.hasNext()) {
        keys[x] = ((Long) keyIt.next()).longValue();
        x++;
    }

    Arrays.sort(keys);
    return keys;
}

public static void main(String args[])
throws Exception
{}
}
