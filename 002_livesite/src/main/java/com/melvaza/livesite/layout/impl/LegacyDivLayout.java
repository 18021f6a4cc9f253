package com.melvaza.livesite.layout.impl;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.layout.CanvasIfc;
import com.melvaza.livesite.layout.LayoutIfc;
import com.melvaza.livesite.model.ContainerIfc;
import com.melvaza.livesite.model.SimpleContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Class responsible for the layout of a {@link CanvasIfc Canvas}
 */
public final class LegacyDivLayout implements LayoutIfc {

	private static final short STARTS = 0;
	private static final short OVERLAPS = 1;
	
	private static final Long PLACE_HOLDER = new Long(0);
	
	/**
	 * Returns the calculated Layout of the container. 
	 */
	public Document getLayout(CanvasIfc canvas) {
		// A relative layout yields one table-group per horizontal band. Otherwise the root gets
		// method="absolute" and a flat list of container ids in canvas order. An empty canvas
		// yields a bare Layout element.
		Document doc = Dom4jUtils.newDocument();
        doc.addElement("Layout");
        
        List containers = canvas.getElements();
		// This check runs first because buildContainerTable throws on a group it cannot simplify.
		// This test returns false for the same case at the outer level, so the absolute layout is
		// used instead.
		if ( isRelativeLayoutPossible(containers) ) {
			
            buildContainerTableGroups(doc.getRootElement(), containers);
		}
		// in this case we do an absolute layout we go through each container and
		// add the container id
		else {
			doc.getRootElement().addAttribute("method", "absolute"); //$NON-NLS-1$
			Iterator iter = containers.iterator();
			while ( iter.hasNext() ) {
				doc.getRootElement().addElement("container").addAttribute("id", ((ContainerIfc) iter.next()).getID()); //$NON-NLS-1$ //$NON-NLS-2$ 
			}
		}
		return doc;
	}
	
	/**
	 * Dry run of the row grouping in buildContainerTable. It uses the same loops and counters, but
	 * it neither shifts containers nor recurses into grouped rows, and it returns false where that
	 * method throws.
	 */
	public static boolean isRelativeLayoutPossible(List containers) {

		// Get all horizontal groups of containers
		Iterator hGroups = getHorizontalContainerGroups(containers).iterator();
		while ( hGroups.hasNext() ) {
			List hContainerGroup = (List) hGroups.next();

			// Build a table with the horizontal coords (rows)
			long[] yCoords = getYCoords(hContainerGroup);

			// Get all vertical groups of containers
			Iterator vGroups = getVerticalContainerGroups(hContainerGroup).iterator();
			// yCoords[0] stays the band's top across iterations. The overload either prepends that
			// value or returns coordinates that already start with it.
			while ( vGroups.hasNext() ) {
				List vContainerGroup = (List) vGroups.next();

				// Build a table with the vertical coords (columns)
				long[] xCoords = getXCoords(vContainerGroup);

				// Prepend the horizontal group's top Y coord to the row table if needed
				yCoords = getYCoords(yCoords[0], vContainerGroup);

				int rowsToGroup = 0;
				boolean doGroupRows = false;
				List rowspanContainerGroup = new ArrayList();
				// Loop through each cell
				for ( int j = 0; j < yCoords.length - 1; j++ ) {
					for ( int i = 0; i < xCoords.length - 1; i++ ) {
						// Determine if we have a container to add
						ContainerIfc[] containerAt = getContainerAt(vContainerGroup, xCoords[i], yCoords[j]);
						if ( null != containerAt[STARTS] ) {
							ContainerIfc container = containerAt[STARTS];

							// need the grouped container list to call buildContainerTable
							rowspanContainerGroup.add(container);

							// Get the container's rowSpan. If there is one, row grouping is
							// necessary
							rowsToGroup = Math.max(rowsToGroup, getRowSpan(container, yCoords) - 1);
							if ( rowsToGroup > 0 && !doGroupRows ) {
								// initialize group row settings
								doGroupRows = true;
							}
						}
					}
					// rowsToGroup counts how many more rows must join the current group. It drops
					// by one per finished row, and the group closes after the row where it is 0. A
					// container spanning 3 rows found in row 0 sets it to 2, so rows 0 to 2 form
					// one group.
					if ( doGroupRows ) {
						if ( 0 == rowsToGroup ) {
							// Grouping every container of the vertical group would leave nothing
							// smaller to recurse on, so the layout is rejected.
							if ( vContainerGroup.size() == rowspanContainerGroup.size() ) {
								// Interdependent containers whose group size prevents
								// simplifying are considered unlayoutable
								return false; 
							}

							// clear for next set of row groups

							rowspanContainerGroup.clear();
							doGroupRows = false;
						}
						else {
							rowsToGroup--;
						}
					}
					else {
						// this should never accumulate more than one row's worth
						rowspanContainerGroup.clear();
					}
				}
			}


		}
		return true;

	}
	
	
	/**
	 * Emits one table-group per horizontal band, with one table per vertical group inside it.
	 * Margins are gaps measured from the previous band's bottom and the previous table's right
	 * edge.
	 */
	private static void buildContainerTableGroups(Element base, List containers) {

		// used to reposition nested containers
		long prevYCoord = 0;
		long prevXCoord = 0;

		// Get all horizontal groups of containers
		Iterator hGroups = getHorizontalContainerGroups(containers).iterator();
		while ( hGroups.hasNext() ) {
			prevXCoord = 0; // reset for next horizontal group
			List hContainerGroup = (List) hGroups.next();

			// get the default margin we need to give to the table-group
			long topMargin = ((ContainerIfc) hContainerGroup.get(0)).getTop() - prevYCoord;

			// Build a table with the horizontal coords (rows)
			long[] yCoords = getYCoords(hContainerGroup);

			// remember the position just below this group's bottom coordinate for the next group
			prevYCoord = yCoords[yCoords.length - 1] + 1;

			// Get all vertical groups of containers
			Element tableGroup = base.addElement("table-group");
			// prevYCoord is the previous band's bottom plus 1, so a bottom of 59 followed by a top
			// of 70 gives margin-top 10. get(0) is the band's topmost container because groups are
			// filled in ascending coordinate order.
			tableGroup.addAttribute("margin-top", String.valueOf(topMargin));
			Iterator vGroups = getVerticalContainerGroups(hContainerGroup).iterator();
			while ( vGroups.hasNext() ) {
				List vContainerGroup = (List) vGroups.next();

				// get the default margin we need to give to the table.
				long leftMargin = ((ContainerIfc) vContainerGroup.get(0)).getLeft() - prevXCoord;

				// Build a table with the vertical coords (columns)
				long[] xCoords = getXCoords(vContainerGroup);

				// Prepend the horizontal group's top Y coord to the row table if needed
				yCoords = getYCoords(yCoords[0], vContainerGroup);
				// Right edges are exclusive, so a table ending at 260 followed by a group starting
				// at 290 gets margin-left 30.
				buildContainerTable(tableGroup, vContainerGroup, xCoords, yCoords, leftMargin);
				// set for the next vertical group, this only affects next table, next table-group
				// will reset to zero.
				prevXCoord = xCoords[xCoords.length - 1];
			}


		}
	}

	/**
	 * Splits containers into horizontal bands by scanning the sorted Y coords. A band starts at a
	 * top edge and ends at the first coordinate that is no top and lies inside no container, a
	 * line no container crosses. A covering 0..9 and B covering 20..24 give coords 0, 9, 20, 24
	 * and the bands [A] and [B].
	 */
	private static List getHorizontalContainerGroups(List containers) {
		List containerGroup = null;
		List containerGroups = new ArrayList();
		boolean groupIsClosed = true;

		long[] yCoords = getYCoords(containers);

		for ( int j = 0; j < yCoords.length; j++ ) {
			boolean isTop = false;
			boolean isBottom = false;
			boolean doesNotIntersect = true;
			// See if it corresponds to a container edge
			// or, if not, that it does not overlap any container
			for ( Iterator i = containers.iterator(); i.hasNext(); ) {
				ContainerIfc c = (ContainerIfc) i.next();
				if ( yCoords[j] == c.getTop() ) {
					isTop = true;
				}
				else if ( yCoords[j] == c.getTop() + c.getHeight() - 1 ) {
					isBottom = true;
				}
				else if ( yCoords[j] > c.getTop() && yCoords[j] < c.getTop() + c.getHeight() - 1 ) {
					doesNotIntersect = false;
				}
			}


			if ( isTop ) {
				// A line that is both a bottom and a top, with no container crossing it, means one
				// container ends where another starts. The open band is closed there and a new one
				// begins.
				if ( doesNotIntersect && isBottom ) {
					containerGroups.add(containerGroup);
					groupIsClosed = true;
				}
				if ( groupIsClosed ) {
					containerGroup = new ArrayList();
					groupIsClosed = false;
				}
				for ( Iterator i = containers.iterator(); i.hasNext(); ) {
					ContainerIfc c = (ContainerIfc) i.next();
					if ( yCoords[j] == c.getTop() ) {
						containerGroup.add(c);
					}
				}
			}
			else {
				// check if doesNotIntersect and the container group is still open.
				if ( doesNotIntersect && !groupIsClosed ) {
					containerGroups.add(containerGroup);
					// the reason we close it here is that we do not want to make more
					// than one group even if we have more than one row with 
					// doesNotIntersect and !isTop
					groupIsClosed = true;
				}
			}
		}

		if ( !groupIsClosed ) {
			containerGroups.add(containerGroup);
		}

		return containerGroups;
	}

	/**
	 * Same scan on X coords, producing the columns of a band. Here the right edge is left + width,
	 * so A at 0 with width 10 and B at 10 meet at coordinate 10. That coordinate is both a right
	 * and a left edge, which puts them in separate groups.
	 */
	private static List getVerticalContainerGroups(List containers) {
		List containerGroup = null;
		List containerGroups = new ArrayList();
		boolean groupIsClosed = true;

		long[] xCoords = getXCoords(containers);

		for ( int j = 0; j < xCoords.length; j++ ) {
			boolean isLeft = false;
			boolean isRight = false;
			boolean doesNotIntersect = true;
			// See if it corresponds to a container edge
			// or, if not, that it does not overlap any container
			for ( Iterator e = containers.iterator(); e.hasNext(); ) {
				ContainerIfc c = (ContainerIfc) e.next();
				if ( xCoords[j] == c.getLeft() ) {
					isLeft = true;
				}
				else if ( xCoords[j] == c.getLeft() + c.getWidth() ) {
					isRight = true;
				}
				else if ( xCoords[j] > c.getLeft() && xCoords[j] < c.getLeft() + c.getWidth() ) {
					doesNotIntersect = false;
				}
			}


			if ( isLeft ) {
				if ( doesNotIntersect && isRight ) {
					containerGroups.add(containerGroup);
					groupIsClosed = true;
				}
				if ( groupIsClosed ) {
					containerGroup = new ArrayList();
					groupIsClosed = false;
				}
				for ( Iterator e = containers.iterator(); e.hasNext(); ) {
					ContainerIfc c = (ContainerIfc) e.next();
					if ( xCoords[j] == c.getLeft() ) {
						containerGroup.add(c);
					}
				}
			}
			else {
				// check if doesNotIntersect and the container group is still open.
				if ( doesNotIntersect && !groupIsClosed ) {
					containerGroups.add(containerGroup);
					// the reason we close it here is that we do not want to make more
					// than one group even if we have more than one column with 
					// doesNotIntersect and !isLeft
					groupIsClosed = true;
				}
			}
		}
		return containerGroups;
	}

	/**
	 * Writes one tr per pair of adjacent Y coords and one cell per pair of adjacent X coords. A
	 * cell gets a container where one starts there, a spacer where it is empty, and nothing where
	 * a container starting elsewhere covers it.
	 */
	private static void buildContainerTable(Element base, List containerGroup, long[] xCoords, long[] yCoords, long leftMargin) {
		Element table = base.addElement("table");
		table.addAttribute("margin-left", String.valueOf(leftMargin));

		// STEP: Build ContainerTable
		// Need to make sure to skip cell areas occupied by rowspan
		int rowsToGroup = 0;
		boolean doGroupRows = false;
		List rowspanContainerGroup = new ArrayList();

		// used in case of rowspan, we only want the current group to manipulate its yCoords
		long yCoordSpanStart = 0;
		for ( int j = 0; j < yCoords.length - 1; j++ ) {

			// Begin Row
			Element tr = table.addElement("tr");

			// Loop through each cell
			for ( int i = 0; i < xCoords.length - 1; i++ ) {

				// STEP: Determine if we have a container to add
				ContainerIfc[] containerAt = getContainerAt(containerGroup, xCoords[i], yCoords[j]);

				if ( null != containerAt[STARTS] ) {

					ContainerIfc container = containerAt[STARTS];

					// need the grouped container list to call buildContainerTable
					rowspanContainerGroup.add(container);

					// Get the container's rowSpan. If there is one, row grouping is
					// necessary
					rowsToGroup = Math.max(rowsToGroup, getRowSpan(container, yCoords) - 1);

					if ( rowsToGroup > 0 && !doGroupRows ) {
						// initialize group row settings
						doGroupRows = true;
						// For j > 0 the span starts just below the previous row line. With row
						// lines 9 and 20 and grouping beginning at 20, this is 10, and a container
						// at top 20 is later moved to top 10.
						yCoordSpanStart = j > 0 ? yCoords[j - 1] + 1 : yCoords[j];
					}
					tr.addElement("container").addAttribute("id", containerAt[STARTS].getID());
				}
				else if ( null == containerAt[OVERLAPS] && yCoords[j + 1] - yCoords[j] > 1 ) {
					// Only add a spacer if the height > 1 and
					// no container exists at or overlaps this position
					Element td = tr.addElement("td");
					// Spacer height excludes the row line itself, so row lines 9 and 20 give
					// height 10. Row lines exactly one apart get no spacer.
					td.addAttribute("type", "spacer");
					td.addAttribute("width", String.valueOf(xCoords[i + 1] - xCoords[i]));
					td.addAttribute("height", String.valueOf(yCoords[j + 1] - (yCoords[j] + 1)));
				}
			}

			// for each row we check if we need to group rows.
			if ( doGroupRows ) {
				if ( 0 == rowsToGroup ) {

					// simplifying table within table by calling build container group
					// before that we need to reset the top and left of all the container sharing rowspan
					// Otherwise we will start from the current y, we should get the top y start
					// and do a -n coordinate to reposition and set the left to recalculate
					Iterator iter = rowspanContainerGroup.iterator();
					while ( iter.hasNext() ) {
						ContainerIfc container = (ContainerIfc) iter.next();
						// The shift makes the grouped containers relative to the span's start and
						// the table's left edge, so the nested table-groups compute their margins
						// from 0.
						container.setTop(container.getTop() - yCoordSpanStart);
						container.setLeft(container.getLeft() - xCoords[0]);
					}

					// Grouping the whole group would hand the same set back to
					// buildContainerTableGroups, which would hit the same rowspan again.
					if ( containerGroup.size() == rowspanContainerGroup.size() ) {
						// Interdependent containers whose group size prevents
						// simplifying are considered unlayoutable
						throw new RuntimeException( "Interdependent container group cannot be simplified." ); 
					}
					// Nests the grouped rows as table-groups inside this table element.
					buildContainerTableGroups(table, rowspanContainerGroup);

					// clear for next set of row groups

					rowspanContainerGroup.clear();
					doGroupRows = false;
					yCoordSpanStart = 0;
				}
				else {
					rowsToGroup--;
				}
			}
			else {
				// this should never accumulate more than one row's worth
				rowspanContainerGroup.clear();
			}
		}
	}

	/**
	 * Counts the Y coords strictly inside the container, plus one, which is the number of rows it
	 * covers. Top 0 and height 30 (bottom 29) with coords 0, 9, 20, 29 gives 3.
	 */
	private static int getRowSpan(ContainerIfc c, long[] yCoords) {

		int rowspan = 1;

		for ( int i = 0; i < yCoords.length; i++ ) {
			if ( yCoords[i] > c.getTop() && yCoords[i] < c.getTop() + c.getHeight() - 1 ) {
				rowspan++;
			}
		}

		return rowspan;

	}

	/**
	 * Slot 0 holds a container whose top-left corner is exactly at the point, and slot 1 one that
	 * covers it. The loop stops at the first container matching either test, so at most one slot
	 * is set.
	 */
	private static ContainerIfc[] getContainerAt(List containerGroup, long xCoord, long yCoord) {

		ContainerIfc[] containerAt = new ContainerIfc[2];

		for ( Iterator e = containerGroup.iterator(); e.hasNext(); ) {

			ContainerIfc c = (ContainerIfc) e.next();

			if ( xCoord == c.getLeft() && yCoord == c.getTop() ) {
				containerAt[STARTS] = c;
				break; // No need to loop further..
			}

			if ( null == containerAt[OVERLAPS] && xCoord >= c.getLeft() && xCoord < c.getLeft() + c.getWidth() && yCoord >= c.getTop() && yCoord < c.getTop() + c.getHeight() ) {
				containerAt[OVERLAPS] = c;
				break; // No need to loop further..
			}
		}
		return containerAt;
	}

	/**
	 * Returns a sorted table of the X coords (left and right sides) of the containers.
	 * @param containers
	 * @return an array containing the xcoords.
	 */
	private static long[] getXCoords(List containers) {
		// Right edges are stored as left + width, one past the last column, unlike the inclusive
		// bottoms in getYCoords.
		Map coords = new HashMap();
		for ( Iterator e = containers.iterator(); e.hasNext(); ) {
			ContainerIfc c = (ContainerIfc) e.next();
			coords.put(new Long(c.getLeft()), PLACE_HOLDER);
			coords.put(new Long(c.getLeft() + c.getWidth()), PLACE_HOLDER);// Add end coord
		}

		return getSortedHashKeys(coords);
	}

	/**
	 * Returns a sorted table of the Y coords (top and bottom sides) of the containers.
	 * @param containers
	 * @return an array containing the ycoords.
	 */
	private static long[] getYCoords(List containers) {
		// The bottom is top + height - 1, the last row occupied, so top 10 with height 50 yields
		// 10 and 59.
		Map coords = new HashMap();
		for ( Iterator i = containers.iterator(); i.hasNext(); ) {
			ContainerIfc c = (ContainerIfc) i.next();
			coords.put(new Long(c.getTop()), PLACE_HOLDER);
			coords.put(new Long(c.getTop() + c.getHeight() - 1), PLACE_HOLDER); // Add bottom coord
		}

		return getSortedHashKeys(coords);
	}

	/**
	 * Recalculates the ys coordinates of list of containers based on h smallest group top coordinates.
	 * @param smallestHGroupYCoord
	 * @param containers
	 * @return
	 */
	private static long[] getYCoords(long smallestHGroupYCoord, List containers) {

		// vGroupYCoords[0] is never below the band's top, since the group is a subset of the band.
		// Prepending makes every table in a band start from the same row line: band top 0 and
		// group coords 40, 59 give 0, 40, 59.
		long[] vGroupYCoords = getYCoords(containers);

		// There is a possibility here that the smallest top of the vGroup
		// is bigger than the smallest top of the hGroup.
		// in this case we will need to add the hGroup smallest top coordinates
		// to the set of vertical coord..
		if ( smallestHGroupYCoord < vGroupYCoords[0] ) {
			long[] yCoords = new long[vGroupYCoords.length + 1];

			yCoords[0] = smallestHGroupYCoord;

			for ( int i = 0; i < vGroupYCoords.length; i++ ) {
				yCoords[i + 1] = vGroupYCoords[i];
			}
			return yCoords;

		}
		return vGroupYCoords;
	}

	/**
	 * This method takes a map and convert it to a sorted array of long.
	 * @param m
	 * @return an array of long sorted.
	 */
	private static long[] getSortedHashKeys(Map m) {
		// The map has already dropped duplicates, and the result is sorted ascending. An empty map
		// gives an empty array.
		long[] keys = new long[m.size()];
		Iterator i = m.keySet().iterator();
		int x = 0;
		while ( i.hasNext() ) {
			keys[x] = ((Long) i.next()).longValue();
			x++;
		}
		Arrays.sort(keys);
		return keys;
	}

	//TODO TEST ONLY
	public static void main1(String[] args) throws Exception {

		List v = new ArrayList();

		long c1Width = 250;
		long c1Height = 50;
		long c1Top = 10;
		long c1Left = 10;

		SimpleContainer c1 = new SimpleContainer("1", c1Width, c1Height, c1Top, c1Left);
		v.add(c1);

		long c2Width = 30;
		long c2Height = 20;
		long c2Top = 0;
		long c2Left = 440;

		SimpleContainer c2 = new SimpleContainer("2", c2Width, c2Height, c2Top, c2Left);

		v.add(c2);

		long c3Width = 100;
		long c3Height = 20;
		long c3Top = 0;
		long c3Left = 490;

		SimpleContainer c3 = new SimpleContainer("3", c3Width, c3Height, c3Top, c3Left);

		v.add(c3);

		long c4Width = 300;
		long c4Height = 20;
		long c4Top = 40; // IMPORTANT to have row spacing
		long c4Left = 290;

		SimpleContainer c4 = new SimpleContainer("4", c4Width, c4Height, c4Top, c4Left);

		v.add(c4);

		long c5Width = 170;
		long c5Height = 150;
		long c5Top = 70;
		long c5Left = 50;

		SimpleContainer c5 = new SimpleContainer("5", c5Width, c5Height, c5Top, c5Left);

		v.add(c5);

		long c6Width = 170;
		long c6Height = 150;
		long c6Top = 230;
		long c6Left = 10;

		SimpleContainer c6 = new SimpleContainer("6", c6Width, c6Height, c6Top, c6Left);

		v.add(c6);

		long c7Width = 170;
		long c7Height = 150;
		long c7Top = 230;
		long c7Left = 190;

		SimpleContainer c7 = new SimpleContainer("7", c7Width, c7Height, c7Top, c7Left);

		v.add(c7);

		long c8Width = 300;
		long c8Height = 130;
		long c8Top = 390 + 10;
		long c8Left = 40;

		SimpleContainer c8 = new SimpleContainer("8", c8Width, c8Height, c8Top, c8Left);

		v.add(c8);

		long c9Width = 220;
		long c9Height = 320;
		long c9Top = 100 * 2 + 30;
		long c9Left = 370;

		SimpleContainer c9 = new SimpleContainer("9", c9Width, c9Height, c9Top, c9Left);

		v.add(c9);


		long c10Width = 220;
		long c10Height = 20;
		long c10Top = 10;
		long c10Left = 680;

		SimpleContainer c10 = new SimpleContainer("10", c10Width, c10Height, c10Top, c10Left);

		v.add(c10);

		long c11Width = 200;
		long c11Height = 200;
		long c11Top = 40;
		long c11Left = 680;

		SimpleContainer c11 = new SimpleContainer("11", c11Width, c11Height, c11Top, c11Left);

		v.add(c11);

		long c12Width = 200;
		long c12Height = 200;
		long c12Top = 250;
		long c12Left = 680;

		SimpleContainer c12 = new SimpleContainer("12", c12Width, c12Height, c12Top, c12Left);

		v.add(c12);

		// Footer
		long c13Width = 153;
		long c13Height = 24;
		long c13Top = 600;
		long c13Left = 10;

		SimpleContainer c13 = new SimpleContainer("13", c13Width, c13Height, c13Top, c13Left);

		v.add(c13);

		long c14Width = 420;
		long c14Height = 20;
		long c14Top = 590;
		long c14Left = 190;

		SimpleContainer c14 = new SimpleContainer("14", c14Width, c14Height, c14Top, c14Left);

		v.add(c14);

	}

	//	 TODO TEST ONLY
	public static void main(String[] args) throws Exception {

		List v = new ArrayList();

		long c1Width = 100;
		long c1Height = 275;
		long c1Top = 25;
		long c1Left = 0;

		SimpleContainer c1 = new SimpleContainer("1", c1Width, c1Height, c1Top, c1Left);

		v.add(c1);

		long c2Width = 375;
		long c2Height = 100;
		long c2Top = 25;
		long c2Left = 125;

		SimpleContainer c2 = new SimpleContainer("2", c2Width, c2Height, c2Top, c2Left);

		v.add(c2);

		long c3Width = 375;
		long c3Height = 100;
		long c3Top = 325;
		long c3Left = 25;

		SimpleContainer c3 = new SimpleContainer("3", c3Width, c3Height, c3Top, c3Left);

		v.add(c3);

		long c4Width = 100;
		long c4Height = 275;
		long c4Top = 150;
		long c4Left = 425;

		SimpleContainer c4 = new SimpleContainer("4", c4Width, c4Height, c4Top, c4Left);

		v.add(c4);

	}

	 
}
