/*
 * Validates a numeric property. A value must fit the mask, which defaults to an optional sign and
 * decimal digits, and then lie within the optional min and max.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.model.PropertyParentIfc;

import java.util.List;

import org.dom4j.Element;

/**
 * Numbers and string values that are used numerically
 */
public class NumberProperty extends Property
{
   private static final long serialVersionUID = 1L;

   /**
    * Accepts "-3", "2.5" and ".5", but not "5." or "1e3".
    */
   private static final String DEFAULT_MASK = "^-?\\d*\\.?\\d+$";

   public NumberProperty(PropertyParentIfc parent, Element element)
   {
      super(parent, element);
   }

   public NumberProperty(Replicant replicant)
   {
      super(replicant);
   }

   public String getMask()
   {
      String mask = super.getMask();
      return ((mask != null) && (mask.length() > 0)) ? mask : DEFAULT_MASK;
   }

   public void validate(List errors)
   {
      // All further checks, base ones included, run only when the mask check passes.
      if (validateMask(errors)) {
         super.validate(errors);
         
         try
         {
            validateMinMax(errors);
   
            String min = getMin();
            String max = getMax();
            
            // An empty value is compared as 0, so an empty value with min "1" gives a minexceed
            // error. A value of "12" with max "10" gives maxexceed.
            float val = getValue().length() > 0 ? Float.parseFloat(getValue()) : 0f;
            if (min.length() > 0)
            {
               float minf = Float.parseFloat(min);
               if (val < minf)
               {
                  errors.add(new PropertyError(new String[]{getID()}, "ComponentProperties.Error.Validation.minexceed"));
               }
            }
         
            if (max.length() > 0)
            {
               float maxf = Float.parseFloat(max);
               if (val > maxf)
               {
                  errors.add(new PropertyError(new String[]{getID()}, "ComponentProperties.Error.Validation.maxexceed"));
               }
            }
   
            if (getValue().length() > 0) {
               maskValue(getValue(), errors);
            }
   
         }
         
         // this error gets tripped from Float.parseFloat()
         catch (NumberFormatException e)
         {
            // A value, min or max that Float cannot parse lands here; errors already added stay in
            // the list.
            errors.add(new PropertyError(new String[]{getID()}, "ComponentProperties.Error.Validation.number"));
         }
      }
   }

}
