package com.melvaza.livesite.model.embeddedlayout;

/**
 * Data Object that contains information necessary to document the performing of
 * the DeleteComponent Layout operation. <br/>
 * <br/>
 *
 */
public class DeleteComponentOperation extends BaseLayoutOperation {

	/**
	 * Id of fragment that component is deleted from
	 */
	private String fragmentId;
	
	/**
	 * Id of component that was removed
	 */
	private String componentId;
	
	/**
	 * Id of restored components, if any
	 */
	private String[] restoredComponentIds;
	
	/**
	 * HTML Representation of the fragment the component was removed from
	 */
	private String updatedFragment;
	
	/**
	 * @param updatedLayout
	 */
	public DeleteComponentOperation(String updatedLayout) {
		super();
		// Only the updated layout is set here. The ids and fragment come through the setters.
		setUpdatedLayout(updatedLayout);
	}
	
	
	/**
	 * Every field stays null until set.
	 */
	public DeleteComponentOperation() {
	}
	
	/**
	 * @return the fragmentId
	 */
	public String getFragmentId() {
		return fragmentId;
	}
	/**
	 * @param fragmentId the fragmentId to set
	 */
	public void setFragmentId(String fragmentId) {
		this.fragmentId = fragmentId;
	}


	/**
	 * @return the componentId
	 */
	public String getComponentId() {
		return componentId;
	}


	/**
	 * @param componentId the componentId to set
	 */
	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}


	/**
	 * @return the restoredComponentIds
	 */
	public String[] getRestoredComponentIds() {
		// This returns the stored array itself, so changes to it show through.
		return restoredComponentIds;
	}


	/**
	 * @param restoredComponentIds the restoredComponentIds to set
	 */
	public void setRestoredComponentIds(String[] restoredComponentIds) {
		// The array is stored as given, not copied.
		this.restoredComponentIds = restoredComponentIds;
	}


	/**
	 * @return the updatedFragment
	 */
	public String getUpdatedFragment() {
		return updatedFragment;
	}


	/**
	 * @param updatedFragment the updatedFragment to set
	 */
	public void setUpdatedFragment(String updatedFragment) {
		this.updatedFragment = updatedFragment;
	}
	
	
}
