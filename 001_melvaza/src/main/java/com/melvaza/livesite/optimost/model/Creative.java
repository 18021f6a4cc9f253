/*
 * Maps component ids to ComponentCreative entries for a named creative and reads one component's
 * selected datums, which are keyed by string with integer values.
 */
package com.melvaza.livesite.optimost.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Creative extends AbstractOptimostModel 
{
    private static final long serialVersionUID = 1L;

	// the creative name
	protected String mName;
	
	// maps component id to creative content (which contains a selected datum)
	protected Map<String,ComponentCreative> mComponentCreatives = new HashMap<String,ComponentCreative>();

	public String getName() 
	{
		return mName;
	}

	public void setName( String name ) 
	{
		this.mName = name;
	}

	public Map<String,ComponentCreative> getComponentCreatives()
	{
		return mComponentCreatives;
	}

	/**
	 * Stores the given map itself. Unlike the collection setters in the other models, a null
	 * argument is not replaced with an empty map.
	 */
	public void setComponentCreatives( Map<String,ComponentCreative> componentCreatives )
	{
		this.mComponentCreatives = componentCreatives;
	}
	
	/**
	 * put replaces any earlier entry for the same component id, and HashMap accepts a null id as a
	 * key.
	 */
	public void setComponentCreative( String componentId, ComponentCreative componentCreative )
	{
		this.mComponentCreatives.put( componentId, componentCreative );
	}
	
	/**
	 * Returns null when no entry is stored under the id; otherwise it returns whatever that
	 * entry's getSelectedDatums gives.
	 */
	public Map<String,Integer> getSelectedDatums( String componentId )
	{
		Map<String,Integer> selectedDatums = null;
		
		ComponentCreative creative = mComponentCreatives.get( componentId );
		if ( creative != null )
		{
			selectedDatums = creative.getSelectedDatums();
		}
		
		return selectedDatums;
	}

	@Override
	public String toString() 
	{
		// Prints only getId() and the component ids, not the name or the ComponentCreative values.
		return new ToStringBuilder( this ).
			append( "id", getId() ).
			append( "componentIds", getComponentCreatives().keySet() ).
			toString();
	}
	
}
