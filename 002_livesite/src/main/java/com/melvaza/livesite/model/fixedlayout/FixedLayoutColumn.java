/*
 * Models a Column within a fixed layout row, which stacks nested rows on top of each other. parse
 * reads its row-spacing and builds each child Row through createRow, which also widens the column
 * to match its widest row. toElement writes the spacing and the nested rows back out in order.
 */
package com.melvaza.livesite.model.fixedlayout;

import java.util.Iterator;

import org.dom4j.Element;

public class FixedLayoutColumn extends BaseRowRegion
{
   private static final long serialVersionUID = 1L;
   protected FixedLayoutCanvas mCanvas = null;
   protected static final String ELEMENT_COLUMN = "Column";
   /**
    * The column's own spacing is read from row-spacing, the same attribute name the canvas uses.
    */
   protected static final String ATTR_SPACING = "row-spacing";

   public FixedLayoutColumn(FixedLayoutCanvas canvas, String autoHtmlId)
   {
      mCanvas = canvas;
      mAutoHtmlId = autoHtmlId;
   }

   @Override
   public Element toElement()
   {
      return toElement(ELEMENT_COLUMN);
   }

   @Override
   public Element toElement(String elementName)
   {
      Element column = super.toElement(elementName);
      column.addAttribute(ATTR_SPACING,
         mSpacing.isZero() ? null : mSpacing.toString());
      Iterator iter = mElements.iterator();
      while (iter.hasNext())
      {
         // mElements is expected to hold only rows, since each element is cast without a check.
         FixedLayoutRow row = (FixedLayoutRow)iter.next();
         column.add(row.toElement());
      }
      return column;
   }

   @Override
   public void parse(Element column)
   {
      super.parse(column);
      // A duplicate html-id is dropped, so the generated id such as "ls-row-2-col-1" is used
      // instead.
      if (! mCanvas.saveHtmlId(mHtmlId)) mHtmlId = "";
      setSpacing(new CssSize(column.attributeValue(ATTR_SPACING, "0")));
      Iterator iter = column.selectNodes("Row").iterator();
      int rowPosition = 1;
      while (iter.hasNext())
      {
         mElements.add(createRow((Element)iter.next(), rowPosition));
         rowPosition++;
      }
   }

   /**
    * Create and parse a Row.
    * Here we update this column's mWidth by examining the width of each row.
    */
   protected FixedLayoutRow createRow(Element element, int position)
   {
      // Child row ids nest under the column's id, for example "ls-row-2-col-1-row-3".
      FixedLayoutRow row = new FixedLayoutRow(mCanvas,
         mAutoHtmlId + "-row-" + position);
      row.parse(element);
      // The width starts at zero, so the first row's width is taken as is. Rows of 200px and then
      // 300px leave the column at 300px, and a single liquid row makes the column liquid. Two
      // non-zero rows with different units make CssSize.max throw IllegalArgumentException.
      mWidth = CssWidth.max(mWidth, row.getWidth());
      return row;
   }

   @Override
   public String toString()
   {
      return toString(false);
   }

   /** @param printChildren if true, print details of each Row we own */
   @Override
   public String toString(boolean printChildren)
   {
      StringBuffer buff = new StringBuffer();
      buff.append(super.toString());
      if (printChildren && mElements.size() > 0)
      {
         buff.append("\nRows in this column:\n");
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
