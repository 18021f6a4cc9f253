package com.melvaza.livesite.common.web;

import java.io.Serializable;

/**
 * A simple JavaBean representation of an option label and its associated value.
 */

public class LabelValueBean implements Serializable, Comparable
{
  private static final long serialVersionUID = 1L;

  
	/** store label */
	private String mLabel = "";
	
	/** the value, can be empty */
	private String mValue = "";
	
	
	/** no-param ctor */
	public LabelValueBean()
	{		
	}
	
	/** ctor */
	public LabelValueBean(String label, String value)
	{
		// Fields start as "", so getters return non-null unless a constructor or setter passes
		// null.
		mLabel = label;
		mValue = value;
	}

	/** ctor: create label value pair using long value */
	public LabelValueBean(String label, long value)
	{
		mLabel = label;
		// Stored as a decimal string, for example 42 becomes "42". getValue returns that text.
		mValue = Long.toString(value);
	}
	
	/** getter */
	public String getLabel()
	{
		return mLabel;
	}
	
	/** setter */
	public void setLabel(String label)
	{
		mLabel = label;
	}
	
	/** getter */
	public String getValue()
	{
		return mValue;
	}
	
	/** setter */
	public void setValue(String value)
	{
		mValue = value;
	}
	
	/** setter */
	public void setValue(long value)
	{
		mValue = Long.toString(value);
	}


  /**
   * Implement Comparable interface. Sort on label values.
   *
   * @param o a LabelValueBean object.
   * @return an int. 
   * @throws ClassCastException
   */
  public int compareTo(Object o)
  {
    // Compares labels only. Beans with equal labels but different values compare as 0, and a null
    // label throws NullPointerException.
    String label = ((LabelValueBean)o).mLabel;
    return mLabel.compareTo(label);
  }

  /**
   * toString.
   *
   * @return the label and value.
   */
  public String toString()
  {
    StringBuffer buff = new StringBuffer();

    buff.append( "mLabel ["+mLabel+"]  " );
    buff.append( "mValue ["+mValue+"]" );
    
    return buff.toString();
  }
}
