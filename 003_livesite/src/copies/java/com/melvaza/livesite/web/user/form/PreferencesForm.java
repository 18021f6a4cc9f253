package com.melvaza.livesite.web.user.form;

import com.melvaza.livesite.common.web.form.BaseForm;
import com.melvaza.livesite.model.Preferences;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Struts form that exposes each field of one Preferences instance as a flat bean property, so
 * request parameters and page tags can bind to names such as gridSize or showGrid without a nested
 * path. Every accessor reads or writes through the current mPreferences; none keeps its own copy.
 */
public class PreferencesForm
	extends BaseForm 
{
	private static final long serialVersionUID = 1;

	/**
	 * Preference values for the user.
	 */
	private Preferences mPreferences = new Preferences();


	public PreferencesForm()
	{
	}

	
	/**
	 * Returns the current user's preferences.
	 * 
	 * @return Preferences instance for current user
	 */
	public Preferences getPreferences()
	{
		// Returns the live instance, not a copy, so changes made by the caller show up in every
		// delegating getter of this form.
		return mPreferences;
	}
	
	/**
	 * Sets the user's preferences.
	 * 
	 * @param preferences User preferences
	 */
	public void setPreferences(Preferences preferences)
	{
		// Replaces the instance that every delegating accessor uses. After a null is passed, each
		// of those accessors throws NullPointerException until reset or another set replaces it.
		mPreferences = preferences;
	}
	
	/**
	 * Returns the grid size that components are set to.
	 * 
	 * @return Grid size
	 */
	public long getGridSize()
	{
		return mPreferences.getGridSize();
	}
	
	/**
	 * Sets the grid size to set components to.
	 * 
	 * @param gridSize Grid size
	 */
	public void setGridSize(long gridSize)
	{
		mPreferences.setGridSize(gridSize);
	}
	
	/**
	 * Determines if grids should be displayed in layout preview pages.
	 * 
	 * @return True if grids should be displayed, false otherwise
	 */
	public boolean getShowGrid()
	{
		return mPreferences.getShowGrid();
	}
	
	/**
	 * Sets the flag to indicate if grids should be displayed in layout preview pages.
	 * 
	 * @param showGrid True if grids should be displayed, false otherwise
	 */
	public void setShowGrid(boolean showGrid)
	{
		mPreferences.setShowGrid(showGrid);
	}
	
	/**
	 * Determines if grids components should snap to a grid when moved.
	 * 
	 * @return True if grids components should snap, false otherwise
	 */
	public boolean getSnapComponentsToGrid()
	{
		return mPreferences.getSnapComponentsToGrid();
	}
	
	/**
	 * Sets the flag to indicate if components should snap to a grid when moved.
	 * 
	 * @param snapComponentsToGrid True if grids components should snap, false otherwise
	 */
	public void setSnapComponentsToGrid(boolean snapComponentsToGrid)
	{
		mPreferences.setSnapComponentsToGrid(snapComponentsToGrid);
	}
	
	
	
	/**
	 * Determines if resolution guidelines should be displayed in layout preview pages.
	 * 
	 * @return True if resolution guidelines should be displayed, false otherwise
	 */
	public boolean getShowResolutionGuideLines()
	{
		return mPreferences.getShowResolutionGuideLines();
	}
	
	/**
	 * Sets the flag to indicate if resolution guidelines should be displayed in layout preview pages.
	 * 
	 * @param showResolutionGuideLines True if resolution guidelines should be displayed, false otherwise
	 */
	public void setShowResolutionGuideLines(boolean showResolutionGuideLines)
	{
		mPreferences.setShowResolutionGuideLines(showResolutionGuideLines);
	}
	
	
	/**
	 * Returns the number of text area rows to allot for editing Component XSL.
	 * 
	 * @return Text area rows value
	 */
	public String getComponentXSLTextareaRows()
	{
		// Row and column counts and frame sizes pass through as strings. No parsing or range check
		// happens in this form, so a non-numeric value reaches Preferences unchanged.
		return mPreferences.getComponentXSLTextareaRows();
	}
	
	/**
	 * Set the number of text area rows to allot for editing Component XSL.
	 * 
	 * @param componentXSLTextareaRows Text area rows value
	 */
	public void setComponentXSLTextareaRows(String componentXSLTextareaRows)
	{
		mPreferences.setComponentXSLTextareaRows(componentXSLTextareaRows);
	}


	/**
	 * Returns the number of text area columns to allot for editing Component XSL.
	 * 
	 * @return Text area columns value
	 */
	public String getComponentXSLTextareaColumns()
	{
		return mPreferences.getComponentXSLTextareaColumns();
	}
	
	/**
	 * Sets the number of text area columns to allot for editing Component XSL.
	 * 
	 * @param componentXSLTextareaColumns Text area columns value
	 */
	public void setComponentXSLTextareaColumns(String componentXSLTextareaColumns)
	{
		mPreferences.setComponentXSLTextareaColumns(componentXSLTextareaColumns);
	}


	/**
	 * Returns the number of text area rows to allot for editing Component properties.
	 * 
	 * @return Text area rows value
	 */
	public String getPropertiesXMLTextareaRows()
	{
		return mPreferences.getPropertiesXMLTextareaRows();
	}
	
	/**
	 * Set the number of text area rows to allot for editing Component properties.
	 * 
	 * @param propertiesXMLTextareaRows Text area rows value
	 */
	public void setPropertiesXMLTextareaRows(String propertiesXMLTextareaRows)
	{
		mPreferences.setPropertiesXMLTextareaRows(propertiesXMLTextareaRows);
	}


	/**
	 * Returns the number of text area columns to allot for editing Component properties.
	 * 
	 * @return Text area columns value
	 */
	public String getPropertiesXMLTextareaColumns()
	{
		return mPreferences.getPropertiesXMLTextareaColumns();
	}
	
	/**
	 * Sets the number of text area columns to allot for editing Component properties.
	 * 
	 * @param propertiesXMLTextareaColumns Text area columns value
	 */
	public void setPropertiesXMLTextareaColumns(String propertiesXMLTextareaColumns)
	{
		mPreferences.setPropertiesXMLTextareaColumns(propertiesXMLTextareaColumns);
	}


	/**
	 * Returns the number of text area rows to allot for editing Component data XML.
	 * 
	 * @return Text area rows value
	 */
	public String getDataXMLTextareaRows()
	{
		return mPreferences.getDataXMLTextareaRows();
	}

	/**
	 * Set the number of text area rows to allot for editing Component data XML.
	 * 
	 * @param dataXMLTextareaRows Text area rows value
	 */
	public void setDataXMLTextareaRows(String dataXMLTextareaRows)
	{
		mPreferences.setDataXMLTextareaRows(dataXMLTextareaRows);
	}


	/**
	 * Returns the number of text area columns to allot for editing Component data XML.
	 * 
	 * @return Text area columns value
	 */
	public String getDataXMLTextareaColumns()
	{
		return mPreferences.getDataXMLTextareaColumns();
	}
	
	/**
	 * Sets the number of text area columns to allot for editing Component data XML.
	 * 
	 * @param dataXMLTextareaColumns Text area columns value
	 */
	public void setDataXMLTextareaColumns(String dataXMLTextareaColumns)
	{
		mPreferences.setDataXMLTextareaColumns(dataXMLTextareaColumns);
	}


	/**
	 * Returns height in pixels to allot for displaying the Component output in pop-ups from the Component console.
	 * 
	 * @return Component output height in pixels
	 */
	public String getComponentFrameHeight()
	{
		return mPreferences.getComponentFrameHeight();
	}

	/**
	 * Sets height in pixels to allot for displaying the Component output in pop-ups from the Component console.
	 * 
	 * @param componentFrameHeight Component output height in pixels
	 */
	public void setComponentFrameHeight(String componentFrameHeight)
	{
		mPreferences.setComponentFrameHeight(componentFrameHeight);
	}


	/**
	 * Returns width in pixels to allot for displaying the Component frame in pop-ups from the Component console.
	 * 
	 * @return Component frame width in pixels
	 */
	public String getComponentDataFrameWidth()
	{
		return mPreferences.getComponentDataFrameWidth();
	}
	
	/**
	 * Sets width in pixels to allot for displaying the Component frame in pop-ups from the Component console.
	 * 
	 * @param componentDataFrameWidth Component frame width in pixels
	 */
	public void setComponentDataFrameWidth(String componentDataFrameWidth)
	{
		mPreferences.setComponentDataFrameWidth(componentDataFrameWidth);
	}

	/**
	 * Returns the flag to indicate if console controls/links should be displayed on new pages.
	 * 
	 * @return True if console controls/links be displayed, false otherwise
	 */
	public String getShowPageManagementConsole()
	{
		// Though described as true/false, this flag and lockContainers are String properties here,
		// unlike showGrid and the other boolean ones; whatever text is submitted is stored as is.
		return mPreferences.getShowPageManagementConsole();
	}
	
	/**
	 * Sets the flag to indicate if console controls/links should be displayed on new pages.
	 * 
	 * @param showPageManagementConsole True if console controls/links be displayed, false otherwise
	 */
	public void setShowPageManagementConsole(String showPageManagementConsole)
	{
		mPreferences.setShowPageManagementConsole(showPageManagementConsole);
	}

	/**
	 * Returns the flag to indicate if containers should initially be locked.
	 * 
	 * @return True if containers should be locked, false otherwise
	 */
	public String getLockContainers()
	{
		return mPreferences.getLockContainers();
	}
	
	/**
	 * Sets the flag to indicate if containers should initially be locked.
	 * 
	 * @param lockContainers True if containers should be locked, false otherwise
	 */
	public void setLockContainers(String lockContainers)
	{
		mPreferences.setLockContainers(lockContainers);
	}
	
	/**
	 * Struts calls reset before populating the form from a request. Swapping in a whole new
	 * Preferences means a property absent from the submission, such as an unchecked box, takes the
	 * value a new Preferences starts with, not the one from the previous request.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) 
	{
		super.reset(mapping, request);
		
		// A new instance rather than clearing fields, so a Preferences object handed out earlier
		// by getPreferences, or passed to setPreferences, is left unaltered by the reset.
		mPreferences = new Preferences();
	}
	
	@Override
	public String toString()
	{
		// Appends the base form's text, then this class name and the preferences, each bracketed
		// and ended by a newline. A null mPreferences prints as null rather than throwing.
		StringBuffer buff = new StringBuffer();
		
		buff.append(super.toString());
		buff.append('[').append(getClass().getName()).append("]\n");
		buff.append("mPreferences[").append(mPreferences).append("]\n");
		
		return buff.toString();
	}
}
