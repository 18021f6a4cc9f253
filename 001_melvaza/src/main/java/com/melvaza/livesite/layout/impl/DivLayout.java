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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * An object of this class transforms a collection of Container objects into a
 * hierarchy of canvas, div and container elements which reproduce the layout
 * appearance of the containers. The root Layout element holds a canvas, which
 * holds nested div groups and container elements.
 * 
 * If the containers cannot be reduced to such a hierarchy, all Container
 * elements are positioned absolutely as direct children of the root Layout
 * element.
 */
public class DivLayout implements LayoutIfc {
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
	protected static final String METHOD_ABSOLUTE = "absolute";
	/**
	 * Containers of the previous reduceLayout call, kept for cycle detection. With
	 * mElementIDCounter this is per-call state, so one instance lays out one canvas at a time.
	 */
	private List mLastContainers = new ArrayList();

	public static final String CSS_CENTER_COMPONENTS = ".centerComponents";
	/**
	 * Expands to ".centerComponents\n{\n  margin:auto;\n  text-align:left;\n}\n\n" and leads the
	 * generated CSS of every layout.
	 */
	private static final String CENTER_ALL_COMPONENTS = formatCss(CSS_CENTER_COMPONENTS, "margin:auto;text-align:left;");
	private int mElementIDCounter = 0;

	/**
	 * Logs a warning when created; getLayout catches it to switch to the absolute fallback.
	 */
	private class LayoutException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		protected final Log mLogger = LogFactory.getLog(getClass());

		public LayoutException(String message) {
			super(message);

			mLogger.warn("DivLayout.LayoutException: " + message);
		}
	}

	/**
	 * Transform the containers of the supplied canvas into a layout which
	 * associates each container with a DIV element.
	 * 
	 * @param canvasIfc
	 *            The containers to be layed out.
	 * @return A Document that contains the layed out divs in the Layout root
	 *         element.
	 */
	@Override
	public Document getLayout(CanvasIfc canvasIfc) {
		List containers = canvasIfc.getElements();
		Document doc;

		try {
			// Layout starts at the origin; the canvas width is the rightmost container edge, at
			// least 1.
			long xStart = 0;
			long yStart = 0;
			mLastContainers.clear();
			long canvasWidth = getContainmentWidth(xStart, containers);
			doc = Dom4jUtils.newDocument();
			doc.addElement("Layout");
			// 1. Append canvas to the Layout element.
			Element parent = doc.getRootElement().addElement(ELT_CANVAS);
			// 1a. Set the canvas'es width.
			parent.addAttribute(ATTR_STYLE, cssPxRule(WIDTH, canvasWidth));
			// 2. Reduce all containers to divs under above canvas element.
			reduceLayout(parent, canvasWidth, xStart, yStart, containers);
		} catch (LayoutException e) {
			// Fall back to an absolute layout of the containers.
			doc = Dom4jUtils.newDocument();
			// The partial document from the failed reduction is discarded; every container becomes
			// a direct child of Layout, and method="absolute" marks this form.
			doc.addElement("Layout");
			doc.getRootElement().addAttribute(ATTR_METHOD, METHOD_ABSOLUTE);

			Iterator iter = containers.iterator();
			while (iter.hasNext()) {
				ContainerIfc container = (ContainerIfc) iter.next();
				StringBuffer css = new StringBuffer();
				// Rule order is top, left, height, position, width; e.g. top 10, left 0, height
				// 50, width 200 gives
				// "top:10px;left:0;height:50px;position:absolute;width:200px;".
				css.append(cssPxRule(TOP, container.getTop())).append(cssPxRule(LEFT, container.getLeft())).append(cssPxRule(HEIGHT, container.getHeight()))
						.append(CSS_POSITION_ABSOLUTE);
				css.append(cssPxRule(WIDTH, container.getWidth()));
				String bgColor = container.getBackgroundColor();
				// An empty colour adds no rule.
				if (!"".equals(bgColor)) {
					css.append("background-color:").append(bgColor).append(";");
				}
				Element elt = doc.getRootElement().addElement(ELT_CONTAINER);
				elt.addAttribute(ATTR_ID, container.getID());
				elt.addAttribute(ATTR_STYLE, css.toString());
				// Position is also kept as attributes because getLayoutCss later strips every
				// style attribute.
				elt.addAttribute(TOP, String.valueOf(container.getTop()));
				elt.addAttribute(LEFT, String.valueOf(container.getLeft()));
			}
		}

		// Runs for both outcomes: all style attributes move into one CDATA style element appended
		// last under Layout.
		String css = getLayoutCss(doc, CENTER_ALL_COMPONENTS);
		Element style = doc.getRootElement().addElement("style");
		style.addCDATA(css);

		return doc;
	}

	/**
	 * Remove the styles applied to the elements and return them as CSS rules
	 * selected by element ID, preceded by the given static rules.
	 */
	public String getLayoutCss(Document layoutDoc, String staticCSSRules) {
		StringBuffer combineCSS = new StringBuffer();
		if (StringUtils.isNotEmpty(staticCSSRules)) {
			combineCSS.append(staticCSSRules);
		}

		// Reset per document so generated ids restart at element1.
		mElementIDCounter = 0;
		// Nodes come in document order, so rules and generated ids follow it; in the grid form the
		// canvas has no id and becomes "#element1".
		List styleNodes = layoutDoc.selectNodes("//*[@style]");
		Iterator iterator = styleNodes.iterator();
		while (iterator.hasNext()) {
			Element elt = (Element) iterator.next();
			combineCSS.append(getCssRulesForElement(elt));
			// A null value removes the attribute in dom4j.
			elt.addAttribute("style", null);
		}

		return combineCSS.toString();
	}

	private String getCssRulesForElement(Element div) {
		String htmlId = div.attributeValue(ATTR_ID);
		// Elements without an id get a generated one written onto them; existing ids stay
		// unchanged on the element and only the selector gets the "c" prefix, e.g. id "5" gives
		// "#c5".
		if (null == htmlId) {
			// If no ID is assigned, create fake ID so CSS styles can be
			// generated
			htmlId = ("element" + ++mElementIDCounter);
			div.addAttribute(ATTR_ID, htmlId);
		} else {
			// Prefix real element IDs with 'c' (for container) in the selector.
			htmlId = ("c" + htmlId);
		}

		String selector = ("#" + htmlId);
		return formatCss(selector, div.attributeValue(ATTR_STYLE));
	}

	/**
	 * Format the CSS for human readability down to one DIV 'style'. Add trailing
	 * semicolon if not already there. Add CR after semicolon.
	 */
	public static String formatCss(String selector, String rules) {
		// Null or empty rules produce no rule at all.
		if (StringUtils.isEmpty(rules)) {
			return "";
		}

		StringBuffer css = new StringBuffer();
		css.append(selector).append("\n{\n  ");
		// chomp drops one trailing ";" so it is never doubled: ("#c5", "width:200px;float:left;")
		// gives "#c5\n{\n  width:200px;\n  float:left;\n}\n\n".
		css.append(StringUtils.replace(StringUtils.chomp(rules, ";"), ";", ";\n  "));
		css.append(";\n}\n\n");
		return (css.toString());
	}

	/**
	 * Reduce a collection of containers to a hiearchy of divs. The hiearchy mimics
	 * the layout of the containers. <b>Precondition:</b> the containers must
	 * originate from a grid template, i.e. dimensions and positioning are in
	 * integral pixel dimensions in a collection tessellating an area.
	 * 
	 * @param parent
	 *            he DIV to which the reduced divs will be added.
	 * @param columnWidth
	 *            The width that the generated divs will be constrained to.
	 * @param xStart
	 *            The x position at which to start the layout.
	 * @param yStart
	 *            The y position at which to start the layout.
	 * @param containers
	 *            The containers to be layed out.
	 */
	private void reduceLayout(Element parent, long columnWidth, long xStart, long yStart, List containers) {
		// An empty list adds nothing.
		if (containers.size() > 0) {
			// If grouping handed back the same set as the previous call, recursion would never
			// shrink it; throwing makes getLayout fall back to absolute layout. Only the
			// immediately preceding set is compared.
			if (mLastContainers.size() == containers.size() && mLastContainers.containsAll(containers)) {
				throw new LayoutException("cycle detected");
			}

			mLastContainers.clear();
			mLastContainers.addAll(containers);

			// Rows come top to bottom.
			List rows = getHorizontalContainerGroups(containers);
			for (Iterator i = rows.iterator(); i.hasNext();) {
				List row = (List) i.next();
				// 1a.Reduce the row...
				reduceRow(parent, columnWidth, xStart, yStart, row);
				// 1b.Change y start to after row...
				long[] contGroupYCoords = getYCoords(row);
				// Bottom coordinates are inclusive, so the next row starts one below: a row at 0
				// with height 100 ends at 99 and yStart becomes 100.
				yStart = contGroupYCoords[contGroupYCoords.length - 1] + 1;
			}
		}
	}

	/**
	 * Recursively reduces a collection of containers to a div hierarchy.
	 * 
	 * @param parent
	 * @param leftoverWidth
	 *            The space that remains
	 * @param xStart
	 *            The x position at which to start the layout.
	 * @param yStart
	 *            The y position at which to start the layout.
	 * @param containers
	 *            The containers to be layed out.
	 */
	private void reduceRow(Element parent, long leftoverWidth, long xStart, long yStart, List containers) {
		List columns = getVerticalContainerGroups(containers);
		// A single column is laid out with isLast true, so it absorbs all remaining width as right
		// margin.
		if (1 == columns.size()) {
			// Base case - single column; just append the containers.
			reduceColumn(parent, true, leftoverWidth, xStart, yStart, (List) columns.get(0));
		} else {
			// Recursive case - multiple columns; append a div surrounding the
			// result of layout on this column;
			StringBuffer css = new StringBuffer();
			// The wrapper takes the full available width; the columns inside float left.
			css.append(cssPxRule(WIDTH, leftoverWidth));
			css.append(CSS_DISPLAY_INLINE_FLOAT_LEFT);
			Element group = parent.addElement(ELT_DIV);
			group.addAttribute(ATTR_STYLE, css.toString());
			group.addAttribute("why", "row has multiple columns");
			for (Iterator i = columns.iterator(); i.hasNext();) {
				List column = (List) i.next();
				// 1.reduce a column...
				leftoverWidth -= reduceColumn(group, !i.hasNext(), leftoverWidth, xStart, yStart, column);
				// 2.shift along for the next column.
				long[] contGroupXCoords = getXCoords(column);
				// One past the column's right edge, so the next left margin is measured from
				// there.
				xStart = contGroupXCoords[contGroupXCoords.length - 1] + 1;
			}
		}
	}

	/**
	 * Recursively reduces a collection of containers.
	 * 
	 * @param parent
	 *            The parent div.
	 * @param isLast
	 *            True if these containers are the last containers in a row.
	 * @param leftoverWidth
	 *            The width available to layout this collection of containers.
	 * @param xStart
	 *            The x position at which to start the layout.
	 * @param yStart
	 *            The y position at which to start the layout.
	 * @param containers
	 *            The containers to be layed out.
	 * @return The total horizontal space consumed.
	 */
	private long reduceColumn(Element parent, boolean isLast, long leftoverWidth, long xStart, long yStart, List containers) {
		long totalWidth; // The compound width of this and the child containers
		if (1 == containers.size()) {
			// Base case - single container; just append it.
			totalWidth = appendContainer(parent, isLast, leftoverWidth, xStart, yStart, (ContainerIfc) containers.get(0));
		} else {
			// Recursive case - multiple containers; append a div surrounding
			// the layout of these containers.
			// Calculate column width...
			long firstLeftCoord = ((ContainerIfc) containers.get(0)).getLeft();
			// Columns are filled in ascending x order, so the first container sits at the group's
			// leftmost coordinate; its offset from xStart becomes the wrapper's left margin.
			long leftMargin = firstLeftCoord - xStart;
			// Count to the left of this container too.
			xStart = firstLeftCoord;

			// Width from that left edge to the farthest right edge, at least 1; it also bounds the
			// nested reduction.
			long newColumnWidth = getContainmentWidth(xStart, containers);
			totalWidth = leftMargin + newColumnWidth;
			// E.g. 660 available, left margin 20 and width 600 give a right margin of 40; non-last
			// columns get 0.
			long rightMargin = isLast ? leftoverWidth - totalWidth : 0;
			StringBuffer css = new StringBuffer();
			css.append(cssPxRule(WIDTH, newColumnWidth));
			css.append(cssMargin(0, rightMargin, 0, leftMargin)).append(CSS_DISPLAY_INLINE_FLOAT_LEFT);
			Element group = parent.addElement(ELT_DIV);
			group.addAttribute(ATTR_STYLE, css.toString());
			// Recursively...
			reduceLayout(group, newColumnWidth, xStart, yStart, containers);
		}
		return totalWidth;
	}

	/**
	 * Generate the html representing the container as a div and add it as a child
	 * of the supplied <i>parent</i>.
	 * 
	 * @param parent
	 *            The parent div.
	 * @param isLast
	 *            True if the container is the last in the row.
	 * @param leftoverWidth
	 *            The compound width of child components.
	 * @param xStart
	 *            The x position at which to start the layout.
	 * @param yStart
	 *            The y position at which to start the layout.
	 * @param container
	 *            The container to be layed out.
	 * @return The total horizontal space consumed.
	 */
	private long appendContainer(Element parent, boolean isLast, long leftoverWidth, long xStart, long yStart, ContainerIfc container) {
		long totalWidth; // The width that this container consumes
		// Margins are gaps from the start positions: with xStart 0, left 20 and width 200 the
		// container consumes 220, and as the last of 960 it gets right margin 740.
		long leftMargin = container.getLeft() - xStart;
		totalWidth = leftMargin + container.getWidth();
		long rightMargin = isLast ? leftoverWidth - totalWidth : 0;
		// yStart is the row's start, so a container lower than its row's top gets a top margin.
		long topMargin = container.getTop() - yStart;

		StringBuffer css = new StringBuffer();
		// Percentage width changes only the CSS; consumed width still uses the pixel width.
		if ("percentage".equals(container.getWidthType())) {
			css.append(cssPercentRule(WIDTH, container.getWidthPercent()));
		} else {
			css.append(cssPxRule(WIDTH, container.getWidth()));
		}

		if ("auto".equals(container.getHeightType())) {
			css.append(cssAutoHeightRules(container.getHeight()));
		} else {
			css.append(cssHeightRules(container.getHeight()));
		}

		css.append(cssMargin(topMargin, rightMargin, 0, leftMargin)).append(CSS_DISPLAY_INLINE_FLOAT_LEFT);

		String bgColor = container.getBackgroundColor();
		if (!"".equals(bgColor)) {
			css.append("background-color:").append(bgColor).append(";");
		}

		Element elt = parent.addElement(ELT_CONTAINER);
		elt.addAttribute(ATTR_ID, container.getID());
		elt.addAttribute(ATTR_STYLE, css.toString());

		return totalWidth;
	}

	/**
	 * Position and size the parent element to enclose the other containers in the
	 * collection.
	 * 
	 * @param xStart
	 *            The x position at which to start the layout.
	 * @param containers
	 *            The containers that the parent enclosing area must be calculated
	 *            from.
	 * @return The width adapted to the specific requirements of the layout of
	 *         these containers.
	 */
	private static long getContainmentWidth(long xStart, List containers) {
		// Starts at 1, so an empty list or edges left of xStart still give 1; e.g. xStart 0 with
		// [left 0, width 300] and [left 300, width 660] gives 960.
		long width = 1;
		for (Iterator i = containers.iterator(); i.hasNext();) {
			ContainerIfc c = (ContainerIfc) i.next();
			// For each container, calculate its right extreme
			long right = c.getLeft() + c.getWidth();
			// and add it
			width = Math.max(width, right - xStart);
		}
		return width;
	}

	// CSS utility methods

	private static String cssMargin(long top, long right, long bottom, long left) {
		// All-zero gives ""; zeros have no unit and negatives pass through, e.g. (0, 60, 0, 20)
		// gives "margin:0 60px 0 20px;".
		return (0 == top && 0 == right && 0 == bottom && 0 == left) ? "" : new StringBuffer().append("margin:").append(top).append(0 == top ? " " : "px ")
				.append(right).append(0 == right ? " " : "px ").append(bottom).append(0 == bottom ? " " : "px ").append(left).append(0 == left ? ";" : "px;")
				.toString();
	}

	private static String cssPxRule(String rule, long value) {
		// Zero is written without a unit: "width:0;" versus "width:200px;".
		return new StringBuffer().append(rule).append(":").append(value).append(0 == value ? ";" : "px;").toString();
	}

	private static String cssPercentRule(String rule, double value) {
		// The double prints in Java form, so 50 becomes "width:50.0%;".
		return new StringBuffer().append(rule).append(":").append(value).append(0 == value ? ";" : "%;").toString();
	}

	/**
	 * min-height keeps the pixel floor while the !important auto lets content grow; in standard
	 * CSS the later pixel height loses to it.
	 */
	protected String cssHeightRules(long height) {
		StringBuffer css = new StringBuffer();

		css.append(cssPxRule(MIN_HEIGHT, height));
		css.append(CSS_HEIGHT_AUTO_IMPORTANT);
		css.append(cssPxRule(HEIGHT, height));

		return css.toString();
	}

	/**
	 * No min-height here, so the element may end up shorter than the configured height.
	 */
	protected String cssAutoHeightRules(long height) {
		StringBuffer css = new StringBuffer();

		css.append(CSS_HEIGHT_AUTO_IMPORTANT);
		css.append(cssPxRule(HEIGHT, height));

		return css.toString();
	}

	// LAYOUT UTILITY METHODS

	/**
	 * "span" all containers with horizontal line and return them as groups
	 */
	private static List getHorizontalContainerGroups(List containers) {
		// Sweeps distinct tops and inclusive bottoms in ascending order. A row closes at a line
		// that is some container's bottom and crosses no container's interior; containers sharing
		// a top join the open row. If no line separates the containers, they all form one row.
		List containerGroup = null;
		List containerGroups = new ArrayList();
		boolean groupIsClosed = true; // We have not yet started

		/*
		 * first, get distinct coords along y-axis...
		 */
		long[] yCoords = getYCoords(containers);

		/*
		 * for each coord, create a horizontal invisible line that inspects each
		 * container...
		 */
		for (int j = 0; j < yCoords.length; j++) {

			boolean isTop = false;
			boolean isBottom = false;
			boolean doesNotIntersect = true;
			/*
			 * span the containers to check quality.
			 */
			for (Iterator i = containers.iterator(); i.hasNext();) {
				ContainerIfc c = (ContainerIfc) i.next();
				// Tested as else-if, so a container whose top equals the line is never checked as
				// crossing, and a height-1 container counts only as a top.
				if (yCoords[j] == c.getTop()) {
					isTop = true;
				} else if (yCoords[j] == c.getTop() + c.getHeight() - 1) {
					isBottom = true;
				} else if (yCoords[j] > c.getTop() && yCoords[j] < c.getTop() + c.getHeight() - 1) {
					doesNotIntersect = false;
				}
			}

			/*
			 * Trigger when is at top...
			 */
			if (isTop) {
				/*
				 * First, if line does not intersect, and one container is at both
				 * top and bottom, then we can add the previous row as we are now
				 * past it. Continue...
				 */
				if (doesNotIntersect && isBottom) {
					// This line ends one row and starts another, so the current row is closed
					// before the new top opens a fresh one.
					containerGroups.add(containerGroup);
					groupIsClosed = true;
				}
				/*
				 * Check for opened group...
				 */
				if (groupIsClosed) {
					containerGroup = new ArrayList();
					groupIsClosed = false;
				}
				/*
				 * Add all containers at this top...
				 */
				for (Iterator i = containers.iterator(); i.hasNext();) {
					ContainerIfc c = (ContainerIfc) i.next();
					if (yCoords[j] == c.getTop()) {
						containerGroup.add(c);
					}
				}

			} else if (doesNotIntersect && !groupIsClosed) {
				/*
				 * ie bottom (or nothing, but irrelevant). Close the opened group.
				 */
				containerGroups.add(containerGroup);
				groupIsClosed = true;
			}
		}

		if (!groupIsClosed) {
			containerGroups.add(containerGroup);
		}

		return containerGroups;
	}

	/**
	 * "span" all containers with vertical line and return them as groups
	 */
	private static List getVerticalContainerGroups(List containers) {
		// Same sweep along x: columns are returned left to right, each holding the containers
		// between separating vertical lines.
		List containerGroup = null;
		List containerGroups = new ArrayList();
		boolean groupIsClosed = true; // We have not yet started

		/*
		 * first, get distinct coords along x-axis...
		 */
		long[] xCoords = getXCoords(containers);

		/*
		 * for each coord, create a vertical invisible line that inspects each
		 * container...
		 */
		for (int j = 0; j < xCoords.length; j++) {

			boolean isLeft = false;
			boolean isRight = false;
			boolean doesNotIntersect = true;
			/*
			 * span the containers to check quality.
			 */
			for (Iterator e = containers.iterator(); e.hasNext();) {
				ContainerIfc c = (ContainerIfc) e.next();
				if (xCoords[j] == c.getLeft()) {
					isLeft = true;
				} else if (xCoords[j] == c.getLeft() + c.getWidth() - 1) {
					isRight = true;
				} else if (xCoords[j] > c.getLeft() && xCoords[j] < c.getLeft() + c.getWidth() - 1) {
					doesNotIntersect = false;
				}
			}

			/*
			 * Trigger when is at left...
			 */
			if (isLeft) {
				/*
				 * First, if line does not intersect, and one container is at both
				 * left and right, then we can add the previous column as we are
				 * now past it. Continue...
				 */
				if (doesNotIntersect && isRight) {
					containerGroups.add(containerGroup);
					groupIsClosed = true;
				}
				/*
				 * Check for opened group...
				 */
				if (groupIsClosed) {
					containerGroup = new ArrayList();
					groupIsClosed = false;
				}
				/*
				 * Add all containers at this left...
				 */
				for (Iterator iter = containers.iterator(); iter.hasNext();) {
					ContainerIfc c = (ContainerIfc) iter.next();
					if (xCoords[j] == c.getLeft()) {
						containerGroup.add(c);
					}
				}

			} else if (doesNotIntersect && !groupIsClosed) {
				/*
				 * ie right (or nothing, but irrelevant). Close the opened group.
				 */
				containerGroups.add(containerGroup);
				groupIsClosed = true;
			}
		}

		if (!groupIsClosed) {
			containerGroups.add(containerGroup);
		}

		return containerGroups;
	}

	/*
	 * Distinct, sorted top and bottom y coordinates of the containers.
	 */
	private static long[] getYCoords(List containers) {
		// TreeSet sorts and removes duplicates; bottoms are inclusive, e.g. top 0 height 100 and
		// top 100 height 50 give [0, 99, 100, 149].
		SortedSet coords = new TreeSet();
		for (Iterator i = containers.iterator(); i.hasNext();) {
			ContainerIfc c = (ContainerIfc) i.next();
			coords.add(new Long(c.getTop()));
			coords.add(new Long(c.getTop() + c.getHeight() - 1));
		}
		long[] yCoords = new long[coords.size()];
		int i = 0;
		for (Iterator iter = coords.iterator(); iter.hasNext();) {
			yCoords[i] = ((Long) iter.next()).longValue();
			i++;
		}
		return yCoords;
	}

	/*
	 * Distinct, sorted left and right x coordinates of the containers.
	 */
	private static long[] getXCoords(List containers) {
		// Right edges are inclusive, e.g. left 0 width 300 and left 300 width 660 give [0, 299,
		// 300, 959].
		SortedSet coords = new TreeSet();
		for (Iterator i = containers.iterator(); i.hasNext();) {
			ContainerIfc c = (ContainerIfc) i.next();
			coords.add(new Long(c.getLeft()));
			coords.add(new Long(c.getLeft() + c.getWidth() - 1));
		}
		long[] xCoords = new long[coords.size()];
		int i = 0;
		for (Iterator iter = coords.iterator(); iter.hasNext();) {
			xCoords[i] = ((Long) iter.next()).longValue();
			i++;
		}
		return xCoords;
	}
}
