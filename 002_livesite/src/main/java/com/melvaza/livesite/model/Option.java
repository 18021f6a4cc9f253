/*
 * Models a label and value pair with a selected flag, built in bulk from a map, from a bean's
 * properties or from Optionable objects. The map form turns each entry into an option whose value
 * is the key's string and whose label is the entry's value, and marks the options whose key is in
 * the selected set. The bean form passes BeanUtils.describe's property map to the map form with
 * nothing selected. toOptionArray asks each object for its option and marks it selected when its
 * value matches one of the given values, ignoring case.
 */
package com.melvaza.livesite.model;

import com.melvaza.livesite.common.web.LabelValueBean;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;

public class Option extends LabelValueBean
{
	private static final long serialVersionUID = 1L;
	private boolean mSelected = false;
	
	public Option()
	{
		super();
	}
	
	public Option( final String label, final String value )
	{
		super( label, value );
	}
	
	public void setSelected( final boolean selected )
	{
		mSelected = selected;
	}
	
	public boolean isSelected()
	{
		return mSelected;
	}
	
	public static Set toOptions( final Object bean )
	{
		Set opts = null;
		try
		{
			// describe maps property names to string values, so each option's value is a property
			// name and its label is that property's value.
			opts = Option.toOptions( BeanUtils.describe( bean ), null );
		}
		catch( IllegalAccessException iae )
		{
			throw new RuntimeException("Error while converting bean to options: " + 
					iae.getMessage(), iae );
		}
		catch( InvocationTargetException ite )
		{
			throw new RuntimeException("Error while converting bean to options: " + 
					ite.getMessage(), ite );
		}
		catch( NoSuchMethodException nsme )
		{
			throw new RuntimeException("Error while converting bean to options: " + 
					nsme.getMessage(), nsme );
		}

		return opts;
	}
	
	/**
	 * Example: the map {"en" → "English"} with selected {"en"} gives one option labelled
	 * "English", with value "en", marked selected. A null selected set marks none, and the result
	 * is a HashSet with no fixed order.
	 */
	public static Set toOptions( final Map optionMap, Set selected )
	{
		Set options = new HashSet();
		
		if( selected == null )
		{
			selected = new HashSet();
		}
		
		Iterator i = optionMap.entrySet().iterator();
		while( i.hasNext() )
		{
			Map.Entry entry = (Map.Entry)i.next();
			//allow null labels
			Object value = entry.getValue();
			Option opt = new Option( value == null ? "" : value.toString(), 
															entry.getKey().toString() );
			// The set is checked for the key's string exactly, so matching is case-sensitive.
			if( selected.contains( entry.getKey().toString() ) )
			{
				opt.setSelected( true );
			}
			options.add( opt );
		}
		return options;
	}
	
	/**
	 * Every element must implement Optionable, or the cast throws ClassCastException. The result
	 * keeps input order and length, and a null selectedValues marks none. Matching ignores case,
	 * so a value "EN" is selected by "en".
	 */
	public static Option[] toOptionArray( final Object[] optionables, 
			final String[] selectedValues )
	{
		Option[] options = new Option[0];
		
		String[] tmp = ( selectedValues == null ) ? 
				new String[] {} : selectedValues;
		
		int selectedCount = tmp.length;
		int count = optionables.length;
		
		options = new Option[count];
		for( int i = 0; i < count; i++ )
		{
			Optionable opt = (Optionable)optionables[i];
			options[i] = opt.asOption();
			for( int j = 0; j < selectedCount; j++ )
			{	
				if ( options[i].getValue().equalsIgnoreCase( tmp[j] ) )
				{
					options[i].setSelected( true );
					break;
				}
			}
		}
		return options;
	}
	
	/**
	 * The label must contain non-space text, while the value only has to be non-null and may be
	 * empty.
	 */
	public boolean isValid()
	{
		return getLabel() != null && 
		!"".equals(getLabel().trim()) && 
		getValue() != null; 
	}
}
