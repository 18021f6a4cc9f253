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

/**
 * Creates an HTML layout from a <code>org.dom4j.Element<code> tree
 * using nested table tags, table cells and spans for container
 * placement.  This class assumes that containers have already been
 * correctly tiled to eliminate any overlaps.
 * 
 * The generated layout DOM takes the following form:
 * <pre>
 * <Layout>
 *   <table-group>
 *     <table>
 *       ...
 *       <tr>
 *         <container/> or <td type="spacer"/>
 *         ...
 *       </tr>
 *       ...
 *     </table>
 *     ...
 *   </table-group>
 *   <style/>
 * </Layout>
 * </pre>
 * 
 * @see DivLayout
 */
public final class TabledLayout implements LayoutIfc
{
    /* CSS class names used in HTML output */
    public static final String CSS_SPACER           = ".spacerTable";
    public static final String CSS_CLEAR_FLOATING   = ".clearFloating";
    public static final String CSS_CENTER_COMPONENTS = ".centerComponents";

    /**
     * These three rules are appended in this order as the static CSS that getLayout passes to
     * DivLayout.getLayoutCss.
     */
    private static final String SPACER = DivLayout.formatCss( CSS_SPACER ,"display:inline;float:left;");
    private static final String CLEAR_FLOATING = DivLayout.formatCss( CSS_CLEAR_FLOATING ,"clear:both;line-height:0;");
    private static final String CENTER_ALL_COMPONENTS = DivLayout.formatCss( CSS_CENTER_COMPONENTS ,"margin:auto;text-align:left;");
    
    private static final short STARTS    = 0;
    private static final short OVERLAPS  = 1;

    /**
     * Emits one table-group per horizontal group, top to bottom, and one table per vertical group
     * inside it, left to right. A table-group's margin-top is the gap from the previous group's
     * bottom edge, and a table's margin-left is the gap from the previous table's right edge.
     * Example: groups spanning y 10..110 and 130..200 get margin-top 10 and 20.
     */
    public Document getLayout( CanvasIfc canvas )
    {
        Document doc = Dom4jUtils.newDocument();
        Element layout = doc.addElement( "Layout" );
        
        // get canvas containers (no overlaps)
        List containers = canvas.getElements();
        
        // for each series of containers that are stacked directly on top of each other
        // (with no virtical overlap) or in the case of containers that vertically
        // overlap, treat all other containers as a spacer
        Iterator iter;
        long[] yCoords;
        long[] xCoords;
        long prevXCoord = 0; // starts at top, left relative to canvas
        long prevYCoord = 0; // starts at top, left relative to canvas
        long currXCoord = 0;
        long currYCoord = 0;
        
        // fist break up the containers into horizontal groups and step through them
        iter = getHorizontalContainerGroups( containers ).iterator();
        while( iter.hasNext() )
        {
            // Horizontal gaps restart from the canvas left edge in every table-group.
            prevXCoord = 0;
            List hContainerGroup = (List)iter.next();

            // create a new table group                
            currYCoord = ( (ContainerIfc)hContainerGroup.get( 0 ) ).getTop() - prevYCoord;
            
            // Kept for the whole horizontal group so that yCoords[0], the group's top, can be
            // handed to each of its tables below.
            yCoords = getYCoords( hContainerGroup );
            // Coordinates are sorted ascending, so the last one is this group's bottom edge, from
            // which the next group's margin-top is measured.
            prevYCoord = yCoords[ yCoords.length - 1 ];
            Element tableGroup = layout.addElement( "table-group" );
            tableGroup.addAttribute( "margin-top", String.valueOf( currYCoord ) );
            tableGroup.addAttribute( "style", "height:" + String.valueOf( yCoords[ yCoords.length - 1 ] - yCoords[ 0 ] ) + "px;" );
            
            // then for each horizontal group, break up the group into virtical groups
            Iterator iter2 = TabledLayout.getVerticalContainerGroups( hContainerGroup ).iterator();
            while( iter2.hasNext() )
            {
                List vContainerGroup = (List)iter2.next();
    
                // now layout the x, y coordinate table using the top, left of each
                // group as the upper left corner of the table
                currXCoord = ( (ContainerIfc)vContainerGroup.get( 0 ) ).getLeft() - prevXCoord;
                // currXCoord was already taken from the previous table's right edge before this
                // call.
                xCoords = getXCoords( vContainerGroup );
                // Every table starts its rows at the horizontal group's top; if this vertical
                // group begins lower, an extra leading row fills the gap.
                yCoords = getYCoords( yCoords[ 0 ], vContainerGroup );
                TabledLayout.buildContainerTable( tableGroup, vContainerGroup, xCoords, yCoords, currXCoord );
                // The last sorted x coordinate is this table's right edge. Example: a table
                // spanning x 0..200 followed by one starting at 250 gets margin-left 50.
                prevXCoord = xCoords[ xCoords.length - 1 ];
            }
        }
     
        // add defaults for spacer tables and horizontal linebreak
        StringBuffer staticCSS = new StringBuffer();
        staticCSS.append( SPACER ).append( CLEAR_FLOATING ).append( CENTER_ALL_COMPONENTS );
        DivLayout divLayout = new DivLayout();
        // The style element is only added after this call, so the document passed in holds just
        // the table-groups.
        String css = divLayout.getLayoutCss( doc, staticCSS.toString() );
        // Added after every table-group, which keeps style as the last child of Layout.
        Element style = layout.addElement( "style" );
        // the dom and the produced html may both be re-read/written to therefore
        //  wrapping css in CDATA to prevent the possibility of the xml parser
        // from throwing away the new style css instructions 
        style.addCDATA( css );
        return doc;
    }

    /**
     * Edges are inclusive, right = left + width - 1, so rectangles overlap only when they share a
     * pixel. A container at left 100 beside one at left 0 with width 100 (right 99) does not
     * overlap it. Lists of zero or one container return false.
     */
    public static boolean isContainerOverlap( List containers )
    {
        int count = containers.size();
        for( int i = 0; i < count - 1; i++ )
        {
            for( int j = i + 1; j < count; j++ )
            {
                ContainerIfc a = (ContainerIfc)containers.get( i );
                ContainerIfc b = (ContainerIfc)containers.get( j );
                long al = a.getLeft();
                long ar = al + a.getWidth() - 1;
                long at = a.getTop();
                long ab = at + a.getHeight() - 1;
                long bl = b.getLeft();
                long br = bl + b.getWidth() - 1;
                long bt = b.getTop();
                long bb = bt + b.getHeight() - 1;
                if( bl <= ar && br >= al && bt <= ab && bb >= at )
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Map values are never read; the maps in getXCoords and getYCoords act as sets of distinct
     * coordinates.
     */
    private static final Long PLACE_HOLDER = new Long(0L);
    
  /**
   * Takes a List of <code>ContainerIfc</code> objects and breaks them up into 
   * groups such that, in any given group, where one container lies on top of another 
   * (top, bottom, fill height and exent) no other containers are found in the group. 
   * This will enable us to parse relative container positions while generating 
   * HTML.
   * 
   * @param containers  the individual list of containers used to group by their horizontal extents
   * @return            a List of groups (also lists) of containers
   */
    private static List getHorizontalContainerGroups( List containers )
    {
        // Containers in different groups never share a y range, so each group becomes an
        // independent table-group. An empty list yields no groups.
        boolean isTop;
        boolean isBottom;
        boolean doesNotIntersect;
        List    containerGroup    = null;
        boolean groupIsClosed     = true;
        List    containerGroups   = new ArrayList();
        // Sweep lines are every distinct top and bottom edge, ascending. With positive heights the
        // last line is a bottom edge, so a group still open there gets closed.
        long[]  yCoords           = getYCoords( containers );
        
        // from top to bottom, for each group of containers
        for( int j = 0; j < yCoords.length; j++ )
        {
            // we need to see if any containers have their top starting at yCoords[j]
            // or if they have an intersecting y value
            isTop            = false;
            isBottom         = false;
            // Stays true only if no container strictly straddles the line; edges lying on the line
            // do not count. Each container sets at most one of the three flags.
            doesNotIntersect = true;
            Iterator containerIterator = containers.iterator();
            while( containerIterator.hasNext() )
            {
                ContainerIfc c = (ContainerIfc)containerIterator.next();
                if( yCoords[j] == c.getTop() )
                {
                    isTop = true;
                }
                else if( yCoords[j] == c.getTop() + c.getHeight() )
                {
                    isBottom = true;
                }
                else if ( yCoords[j] > c.getTop() && yCoords[j] < c.getTop() + c.getHeight() )
                {
                    // the contianer intersects with the line defined by yCoords[j]
                    doesNotIntersect = false;
                }
            }
            
            // if any contained at yCoords[j], add them along with any freely
            // flowing containers between yCoords[j] and yCoords[j+1]
            if( isTop )
            {
                // will bracket next group shift before processing this level
                // provided it does not interrupt the previous group
                if( doesNotIntersect && isBottom )
                {
                    // previous group has ended
                    containerGroups.add( containerGroup );
                    // Where one group's bottom meets the next group's top and nothing crosses the
                    // line, the groups split; without this, containers stacked flush would share
                    // one group. Example: A at y 0..100 and B at 100..200 give [A] and [B].
                    groupIsClosed = true;
                }
                
                // if the current group is closed, reset
                if( groupIsClosed )
                {
                    // When a container crosses this line the open group is kept, so new tops here
                    // join it. Example: adding C at y 50..150 to A and B puts all three in one
                    // group.
                    containerGroup = new ArrayList();
                    groupIsClosed = false;
                }
                
                Iterator containerIterator2 = containers.iterator();
                while( containerIterator2.hasNext() )
                {
                    ContainerIfc c = (ContainerIfc)containerIterator2.next();
                    if( yCoords[j] == c.getTop() )
                    {
                        // Every container whose top lies on this line is added in list order, so
                        // each group lists containers by ascending top.
                        containerGroup.add( c );
                    }
                }                        
            }
            
            // otherwise, if nothing intersects this level, close any open group
            else if( doesNotIntersect && !groupIsClosed )
            {
                // Only bottom edges, or nothing, lie on this line and nothing crosses it, so the
                // open group ends here.
                containerGroups.add( containerGroup );
                groupIsClosed = true;
            }
        }
        
        return containerGroups;
    }
    
  /**
   * Takes a List of <code>ContainerIfc</code> objects and breaks them up into 
   * groups such that, in any given group, where one container lies to the left
   * of another (left, right, fill width and exent) no other containers are found
   * in the group. This will enable us to parse relative container positions 
   * while generating HTML.
   * 
   * @param containers  the individual list of containners used to group by their virtical extents
   * @return            a List of groups (also lists) of containers
   */
    private static List getVerticalContainerGroups( List containers )
    {
        // Same sweep as getHorizontalContainerGroups along x: lines are left and right edges, and
        // groups split where no container crosses a vertical line.
        boolean isLeft;
        boolean isRight;
        boolean doesNotIntersect;
        List    containerGroup    = null;
        boolean groupIsClosed     = true;
        List    containerGroups   = new ArrayList();
        long[]  xCoords           = getXCoords( containers );
        
        // from left to right, for each group of containers
        for( int j = 0; j < xCoords.length; j++ )
        {
            // we need to see if any containers have their left edge starting at xCoords[j]
            // or if they have an intersecting x value
            isLeft           = false;
            isRight          = false;
            doesNotIntersect = true;
            Iterator containerIterator = containers.iterator();
            while( containerIterator.hasNext() )
            {
                ContainerIfc c = (ContainerIfc)containerIterator.next();
                if( xCoords[j] == c.getLeft() )
                {
                    isLeft = true;
                }
                else if( xCoords[j] == c.getLeft() + c.getWidth() )
                {
                    isRight = true;
                }
                else if ( xCoords[j] > c.getLeft() && xCoords[j] < c.getLeft() + c.getWidth() )
                {
                    // the contianer intersects with the line defined by xCoords[j]
                    doesNotIntersect = false;
                }
            }
            
            // if any contained at xCoords[j], add them along with any freely
            // flowing containers between xCoords[j] and xCoords[j+1]
            if( isLeft )
            {
                // will bracket next group shift before processing this level
                // provided it does not interrupt the previous group
                if( doesNotIntersect && isRight )
                {
                    // previous group has ended
                    containerGroups.add( containerGroup );
                    groupIsClosed = true;
                }
                
                // if the current group is closed, reset
                if( groupIsClosed )
                {
                    containerGroup = new ArrayList();
                    groupIsClosed = false;
                }
                
                Iterator containerIterator2 = containers.iterator();
                while( containerIterator2.hasNext() )
                {
                    ContainerIfc c = (ContainerIfc)containerIterator2.next();
                    if( xCoords[j] == c.getLeft() )
                    {
                        containerGroup.add( c );
                    }
                }                        
            }
            
            // otherwise, if nothing intersects this level, close any open group
            else if( doesNotIntersect && !groupIsClosed )
            {
                containerGroups.add( containerGroup );
                groupIsClosed = true;
            }
        }
        
        return containerGroups;
    }

    /**
     * Rows are the intervals between consecutive y coordinates and columns those between
     * consecutive x coordinates, so n coordinates give n - 1 of them. A cell becomes a container
     * element at a container's top-left corner, nothing where a container covers it through its
     * spans, and a spacer td otherwise.
     */
    private static void buildContainerTable( Element base, List containerGroup, long[] xCoords, long[] yCoords, long leftMargin )
    {
    	Element table = base.addElement( "table" );
    	table.addAttribute( "margin-left", String.valueOf( leftMargin ) );
        table.addAttribute( "style", "width:" + String.valueOf( xCoords[ xCoords.length - 1 ] - xCoords[ 0 ] ) + "px;height:1px;" );

        Element tr;
        Element td;
        ContainerIfc[] containerAt;
        for( int j = 0; j < yCoords.length - 1; j++ )
        {
        	tr = table.addElement( "tr" );
            for( int i = 0; i < xCoords.length - 1; i++ )
            {
            	containerAt = getContainerAt( containerGroup, xCoords[ i ], yCoords[ j ] );
            	if( null != containerAt[ 0 ] )
            	{
            	    buildContainerCell( tr, containerAt[ 0 ], xCoords, yCoords );
            	}
            	else if( null == containerAt[ 1 ] )
            	{
                	// if we get here this is a non-container cell
                	td = tr.addElement("td");
                	td.addAttribute( "type", "spacer" );
                    // Spacer size is the interval's width and height. Example: xCoords [0, 100,
                    // 300] give spacer widths 100 and 200.
                    String podStyle = "width:" + String.valueOf( xCoords[ i + 1 ] - xCoords[ i ] ) + "px;" + "height:" + String.valueOf( yCoords[ j + 1 ] - yCoords[ j ] ) + "px;";
                    td.addAttribute( "style", podStyle );
                	td.addAttribute( "width", String.valueOf( xCoords[ i + 1 ] - xCoords[ i ] ) );
                	td.addAttribute( "height", String.valueOf( yCoords[ j + 1 ] - yCoords[ j ] ) );
            	}
            }
        }
    }
    
    /**
     * Spans count grid lines strictly inside the container, because the grid comes from the whole
     * group and other containers' edges split it. Example: left 0, width 300 and xCoords [0, 100,
     * 300] give colspan 2.
     */
    private static void buildContainerCell( Element base, ContainerIfc c, long[] xCoords, long[] yCoords )
    {
    	int colspan = 1;
    	int rowspan = 1;

    	for( int i = 0; i < xCoords.length; i++ )
    	{
    		if( xCoords[ i ] > c.getLeft() && xCoords[ i ] < c.getLeft() + c.getWidth() )
    		{
    			colspan++;
    		}
    	}

    	for( int i = 0; i < yCoords.length; i++ )
    	{
    		if( yCoords[ i ] > c.getTop() && yCoords[ i ] < c.getTop() + c.getHeight() )
    		{
    			rowspan++;
    		}
    	}

    	Element container = base.addElement( "container" );
    	container.addAttribute( "id", c.getID() );
    	container.addAttribute( "colspan", String.valueOf( colspan ) );
    	container.addAttribute( "rowspan", String.valueOf( rowspan ) );
    }
    
    /**
     * Slot 0 holds a container whose top-left corner is exactly this point; slot 1 one that only
     * covers it, left and top inclusive, right and bottom exclusive. The first match ends the
     * search, so at most one slot is filled; both null means spacer.
     */
    private static ContainerIfc[] getContainerAt( List containerGroup, long xCoord, long yCoord )
    {
    	ContainerIfc[] containerAt = new ContainerIfc[ 2 ];
    	Iterator containerIterator = containerGroup.iterator();
    	while( containerIterator.hasNext() )
    	{
    		ContainerIfc c = (ContainerIfc)containerIterator.next();
    		if( xCoord == c.getLeft() && yCoord == c.getTop() )
    		{
    			containerAt[ 0 ] = c;
    			break;
    		}
    		else if( null == containerAt[ 1 ] &&
    				xCoord >= c.getLeft() && xCoord < c.getLeft() + c.getWidth() &&
					yCoord >= c.getTop() && yCoord < c.getTop() + c.getHeight() )
    		{
    			containerAt[ 1 ] = c;
    			break;
    		}
    	}

    	return containerAt;
    }
    
    /**
     * Distinct left and right edges, ascending; equal edges collapse into one. An empty list gives
     * an empty array, while callers read its first and last entries.
     */
    private static long[] getXCoords( List containers )
    {
        Map coords = new HashMap();
        Iterator containerIterator = containers.iterator();
      while( containerIterator.hasNext() )
      {
          ContainerIfc c = (ContainerIfc)containerIterator.next();
          coords.put( new Long( c.getLeft() ), PLACE_HOLDER );
          coords.put( new Long( c.getLeft() + c.getWidth() ), PLACE_HOLDER );
      }
      return getSortedHashKeys( coords );
    }
    
    private static long[] getYCoords( List containers )
    {
        Map coords = new HashMap();
        Iterator containerIterator = containers.iterator();
      while( containerIterator.hasNext() )
      {
          ContainerIfc c = (ContainerIfc)containerIterator.next();
          coords.put( new Long( c.getTop() ), PLACE_HOLDER );
          coords.put( new Long( c.getTop() + c.getHeight() ), PLACE_HOLDER );
      }
      return getSortedHashKeys( coords );
    }
    
    /**
     * Example: group top 10 and vertical group coordinates [40, 90] give [10, 40, 90], so the
     * table's first row is 30 high. When the tops match, the array is returned unchanged.
     */
    private static long[] getYCoords( long smallestHGroupYCoord, List containers )
    {
        long[] vGroupYCoords = getYCoords( containers );

        // fill in the missing part from the last horizontal groups
        // final yCoords
        if( smallestHGroupYCoord < vGroupYCoords[ 0 ] )
        {
            long[] yCoords = new long[ vGroupYCoords.length + 1 ];
            yCoords[ 0 ] = smallestHGroupYCoord;
            for( int i = 0; i < vGroupYCoords.length; i++ )
            {
                yCoords[ i + 1 ] = vGroupYCoords[ i ];
            }
            return yCoords;
        }
        else
        {
            return vGroupYCoords;
        }
    }

    private static long[] getSortedHashKeys( Map coords )
    {
        long[] keys = new long[coords.size()];
        int index = 0;
        Iterator keyIterator = coords.keySet().iterator();
      while( keyIterator.hasNext() )
      {
          keys[ index ] = ((Long)keyIterator.next()).longValue();
          index++;
      }
      // Ascending order puts the smallest coordinate first and the largest last, which every
      // caller relies on.
      Arrays.sort( keys );
      return keys;        
    }
    
    
    public static void main( String[] args ) throws Exception
    {
    }
}
