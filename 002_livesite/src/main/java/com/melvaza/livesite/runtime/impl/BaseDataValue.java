/*
 * Holds a value and a label fixed at construction, for the DataValue accessors; the
 * package-private constructor limits creation to this package.
 */
package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.runtime.DataValue;

public class BaseDataValue extends DataValue
{

   private String mValue;
   
   private String mLabel;
   
   BaseDataValue( String pValue, String pLabel)
   {
      mValue = pValue;
      mLabel = pLabel;
   }
   
   @Override
   public String getLabel()
   {
      return mLabel;
   }

   @Override
   public String getValue()
   {
      return mValue;
   }

}
