package com.melvaza.livesite.model.page;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Lists the actions a placeholder permits, with string forms that Jackson uses through fromString
 * and toString to read and write them.
 */
public enum PlaceholderAction
{
   // acceptable actions
   ADD_SINGLE ("ADD_SINGLE"),
   ADD_MULTI ("ADD_MULTI");


   private final String actionStr;


   PlaceholderAction(String actionStr)
   {
      this.actionStr = actionStr;
   }

   /**
    * Matches ignoring case, so "add_multi" gives ADD_MULTI; null or unknown text gives null.
    */
   @JsonCreator
   public static PlaceholderAction fromString(String actionStr)
   {
      if (actionStr != null)
      {
         for (PlaceholderAction action : PlaceholderAction.values())
         {
            if (actionStr.equalsIgnoreCase(action.actionStr))
            {
               return action;
            }
         }
      }
      return null;
   }

   @JsonValue
   @Override
   public String toString()
   {
      return actionStr;
   }

}
