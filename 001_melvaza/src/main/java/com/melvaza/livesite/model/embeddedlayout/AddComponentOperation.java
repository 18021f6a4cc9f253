package com.melvaza.livesite.model.embeddedlayout;

/**
 * Data Object that contains information necessary to document the performing of
 * the Add Component Layout operation. <br/>
 * <br/>
 *
 */
public class AddComponentOperation extends BaseLayoutOperation {

	/**
	 * Parent id of fragment that component is added to
	 */
	private String parentId;
	
	/**
	 * Id of component that was added
	 */
	private String componentId;
	
	/**
	 * Index of the location where the component was added to the
	 * fragment
	 */
	private int index;
	
	/**
	 * HTML Representation of the fragment the component is added to
	 */
	private String fragment;
	
	/**
	 * Updated HTML Representation of the fragment the component is added to
	 */
	private String updatedFragment;
	
	/**
	 * @param updatedLayout
	 */
	public AddComponentOperation(String updatedLayout) {
		super();
		// Only the updated layout is set here. The ids, index and fragments come through the
		// setters.
		setUpdatedLayout(updatedLayout);
	}
	
	/**
	 * Every field stays null and the index stays 0 until set.
	 */
	public AddComponentOperation() {
	}
	
	/**
	 * @return the parentId
	 */
	public String getParentId() {
		return parentId;
	}
	/**
	 * @param parentId the parentId to set
	 */
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}
	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		// The index is stored as given and is not checked against the fragment's children.
		this.index = index;
	}

	/**
	 * @return the fragment
	 */
	public String getFragment() {
		return fragment;
	}

	/**
	 * @param fragment the fragment to set
	 */
	public void setFragment(String fragment) {
		// The fragment before the change is kept apart from updatedFragment, so both states are
		// recorded.
		this.fragment = fragment;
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

	public String getUpdatedFragment() {
		return updatedFragment;
	}

	public void setUpdatedFragment(String updatedFragment) {
		this.updatedFragment = updatedFragment;
	}
	
	
}
