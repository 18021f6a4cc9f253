/*
 * Gives each field kind the control name that getName returns, for example HIDDEN gives "hidden".
 */
package com.melvaza.livesite.rules.verbalizer;

public enum FieldType
{
  HIDDEN("hidden"),
  TEXT("textfield"),
  NUMBER("numberfield"),
  DATE("datefield"),
  TIME("timefield"),
  DATE_TIME("xdatetime"),
  SINGLE_SELECT("combo"),
  MULTI_SELECT("multiselectcombo"),
  CALLOUT("callout"),
  HIERARCHY("hierarchy");

  private final String mName;

  FieldType(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }
}
