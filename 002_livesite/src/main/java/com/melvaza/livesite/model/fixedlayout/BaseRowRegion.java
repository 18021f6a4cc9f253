package com.melvaza.livesite.model.fixedlayout;

import org.dom4j.Element;

/**
 * Parent type for the two kinds of row child, Area and Column.
 */
public abstract class BaseRowRegion extends BaseFixedLayoutContainer
{
   private static final long serialVersionUID = 1L;

   /**
    * We need to first know the TYPE of the element (FixedLayoutArea
    * or FixedLayoutColumn) before we can create an object.
    */
   protected static BaseRowRegion create(FixedLayoutRow row, Element element, int position)
   {
      if (FixedLayoutArea.ELEMENT_AREA.equals(element.getName()))
      {
         return new FixedLayoutArea(row.mCanvas, row.mAutoHtmlId + "-area-" + position);
      }
      else if (FixedLayoutColumn.ELEMENT_COLUMN.equals(element.getName()))
      {
         return new FixedLayoutColumn(row.mCanvas, row.mAutoHtmlId + "-col-" + position);
      }
      return null;
   }

   /** @param printChildren if true, print details of each child we own */
   public abstract String toString(boolean printChildren);
}
