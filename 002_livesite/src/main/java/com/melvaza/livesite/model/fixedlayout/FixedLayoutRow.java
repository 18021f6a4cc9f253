/*
 * Converts a layout row between its dom4j "Row" element and this object, and keeps a running total
 * of the row's width that must obey unit rules. parse reads the base container data, then the
 * spacing, then each Area or Column child in document order. Each child goes through createChild,
 * which checks the child's width against the row's current width and spacing and folds it into
 * that width. The canvas passed to the constructor is shared state: parse claims the row's HTML id
 * from it and registers every area child with it.
 */
package com.melvaza.livesite.model.fixedlayout;

import java.util.Iterator;

import org.dom4j.Element;

public class FixedLayoutRow extends BaseFixedLayoutContainer
{
    private static final long serialVersionUID = 1L;

    /**
     * Canvas shared with sibling rows; parse asks it whether the HTML id may be kept and hands it
     * each area child.
     */
    protected FixedLayoutCanvas mCanvas = null;
    
    protected static final String ELEMENT_ROW = "Row";
    protected static final String ATTR_SPACING = "area-spacing";

    
    public FixedLayoutRow(FixedLayoutCanvas canvas, String autoHtmlId)
    {
        mCanvas = canvas;
        mAutoHtmlId = autoHtmlId;
    }


    public Element toElement()
    {
        return toElement(ELEMENT_ROW);
    }


    public Element toElement(String elementName)
    {
        Element row = super.toElement(elementName);
        // A zero spacing passes a null value, so no spacing attribute is written.
        row.addAttribute(ATTR_SPACING, mSpacing.isZero() ? null : mSpacing.toString());

        Iterator iter = mElements.iterator();
        while (iter.hasNext())
        {
            BaseRowRegion rowChild = (BaseRowRegion)iter.next();
            row.add(rowChild.toElement());
        }
        
        return row;
    }


    public void parse(Element row)
    {
        super.parse(row);
        
        // When the canvas refuses the id, it is cleared to an empty string instead of being kept.
        if (!mCanvas.saveHtmlId(mHtmlId))
            mHtmlId = "";
        
        // Spacing must be set before the children are read, because createChild checks units
        // against it and adds it between children; a missing attribute becomes "0".
        setSpacing(new CssSize(row.attributeValue(ATTR_SPACING, "0")));
        
        // Children can be areas or columns.
        Iterator iter = row.selectNodes("Area|Column").iterator();
        // Positions are 1-based and follow document order across areas and columns together.
        int position = 1;
        while (iter.hasNext())
        {
            BaseRowRegion region = createChild((Element)iter.next(), position);
            if (region instanceof FixedLayoutArea)
                mCanvas.addArea((FixedLayoutArea)region);

            mElements.add(region);
            ++position;
        }
    }

    
    protected BaseRowRegion createChild(Element el, int position) throws IllegalArgumentException
    {
        BaseRowRegion rowChild = BaseRowRegion.create(this, el, position);
        rowChild.parse(el);
        CssWidth childWidth = rowChild.getWidth();

        // A liquid child makes the row width liquid, so it is refused if the row already has a
        // percentage width or another liquid child.
        if (childWidth.isLiquid())
        {
            if (mWidth.isPercent())
            {
                String msg = "A row may not contain a percentage-width child and a liquid child.\n\n" + 
                             "Row:\n" + this.toString() + "\n\n" +
                             "Row Child:\n" + rowChild.toString();
                throw new IllegalArgumentException(msg);
            }
            else if (mWidth.isLiquid())
            {
                String msg = "A row may not contain more than one liquid child.\n\n" + 
                             "Row:\n" + this.toString() + "\n\n" +
                             "Row Child:\n" + rowChild.toString();
                throw new IllegalArgumentException(msg);
            }

            mWidth = childWidth;
        }
        else if (childWidth.isPercent())
        {
            if (mWidth.isLiquid())
            {
                String msg = "A row may not contain a percentage-width child and a liquid child.\n\n" + 
                             "Row:\n" + this.toString() + "\n\n" +
                             "Row Child:\n" + rowChild.toString();
                throw new IllegalArgumentException(msg);
            }
            else if (!mWidth.isZero() && !mWidth.isPercent())
            {
                String msg = "A row may not contain a percentage-width child and a fixed-width child.\n\n" + 
                             "Row:\n" + this.toString() + "\n\n" +
                             "Row Child:\n" + rowChild.toString();
                throw new IllegalArgumentException(msg);
            }
            
            // Percentages add up, for example 30% then 70% gives 100%; a liquid or non-zero fixed
            // row width is refused first.
            mWidth = CssWidth.add(mWidth, childWidth);
        }
        else
        {
            // A fixed-width child must share a unit with both the spacing and the width so far, so
            // the sums below stay in one unit.
            if (!CssWidth.hasSameUnit(childWidth, mSpacing))
            {
                String msg = "A row with non-zero spacing may only contain children whose widths are of the same unit of measurement as the spacing.\n\n" + 
                             "Row:\n" + this.toString() + "\n\n" +
                             "Row Child:\n" + rowChild.toString();
                throw new IllegalArgumentException(msg);
            }
            else if (!CssWidth.hasSameUnit(mWidth, childWidth))
            {
                String msg = "All children within a row must use the same unit of measurement.\n\n" + 
                             "Row:\n" + this.toString() + "\n\n" +
                             "Row Child:\n" + rowChild.toString();
                throw new IllegalArgumentException(msg);
            }

            // Spacing goes only between children, so the first child adds none: from width 0 with
            // 10px spacing, children 100px and 200px give 100px, then 100+10+200 = 310px.
            if (!mWidth.isZero())
                mWidth = CssWidth.add(mWidth, mSpacing);
            mWidth = CssWidth.add(mWidth, childWidth);
        }
        
        return rowChild;
    }

    
    public String toString()
    {
        // Without children, so the error messages in createChild describe only the row's own data.
        return toString(false);
    }
    
    
    public String toString(boolean printChildren)
    {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        
        // Children are listed only when asked for and only when there are any; each child is also
        // printed with the same flag.
        if (printChildren  &&  mElements.size() > 0)
        {
            buff.append("\nColumns/areas in this row:\n");
            
            Iterator iter = mElements.iterator();
            while (iter.hasNext())
            {
                BaseRowRegion child = (BaseRowRegion)iter.next();
                buff.append(child.toString(printChildren));
            }
            
            buff.append("\n");
        }

        return buff.toString();
    }
}
