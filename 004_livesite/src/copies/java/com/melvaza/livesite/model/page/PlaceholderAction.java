package com.melvaza.livesite.model.page;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

/**
 * Defines the possible actions that a placeholder can support.
 */ 
public enum PlaceholderAction
{
   ADD_SINGLE ("ADD_SINGLE"),
   ADD_MULTI ("ADD_MULTI");

   private final String actionStr;

   private PlaceholderAction(String actionStr)
   {
      this.actionStr = actionStr;
   }

   /**
    * Returns the enum constant whose action string matches the given string, ignoring case.
    *
    * @return the matching constant, or null if the string is null or unknown.
    */
   @JsonCreator
   public static PlaceholderAction fromString(String actionStr)
   {
      if(actionStr != null)
      {
         for (PlaceholderAction action : PlaceholderAction.values())
         {
            // Matching ignores case, so "add_multi" maps to ADD_MULTI. Null or unknown strings
            // yield null, not an exception.
            if(actionStr.equalsIgnoreCase(action.actionStr))
            {
               return action;
            }
         }
      }

      return null;
   }

   /**
    * Jackson writes this string, and fromString reads it back.
    */
   @Override
   @JsonValue
   public String toString()
   {
      return actionStr;
   }
}
