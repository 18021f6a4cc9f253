package com.melvaza.livesite.model.embeddedlayout;

/**
 * Data Object that contains information necessary to document the performing of
 * the Add Component Layout operation. <br/>
 * <br/>
 * 
 */
public class AddComponentToPlaceHolderOperation extends BaseLayoutOperation {

	/**
	 * Parent id of fragment that component is added to
	 */
	private String parentId;

	/**
	 * Id of component that was added
	 */
	private String componentId;

	/**
	 * Id of removed component
	 */
	private String removedComponentId;

	/**
	 * Index of the location where the component was added to the fragment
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
	public AddComponentToPlaceHolderOperation(final String updatedLayout) {
		super();
		// Only the updated layout is set here. Everything else is filled in through the setters.
		setUpdatedLayout(updatedLayout);
	}

	/**
	 * Every field stays null and the index stays 0 until set.
	 */
	public AddComponentToPlaceHolderOperation() {}

	/**
	 * @return the parentId
	 */
	public String getParentId() {
		return parentId;
	}

	/**
	 * @param parentId the parentId to set
	 */
	public void setParentId(final String parentId) {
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
	public void setIndex(final int index) {
		// The index is stored as given, with no range check.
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
	public void setFragment(final String fragment) {
		this.fragment = fragment;
	}

	/**
	 * @return the componentId
	 */
	public String getComponentId() {
		return componentId;
	}

	/**
	 * @param addedComponentId the componentId to set
	 */
	public void setComponentId(final String addedComponentId) {
		// The parameter name differs from the field's, but it sets componentId, the added
		// component.
		this.componentId = addedComponentId;
	}

	public String getRemovedComponentId() {
		return removedComponentId;
	}

	/**
	 * This is kept apart from componentId so one operation can record both the added and the
	 * removed component.
	 */
	public void setRemovedComponentId(final String removedComponentId) {
		this.removedComponentId = removedComponentId;
	}

	public String getUpdatedFragment() {
		return updatedFragment;
	}

	public void setUpdatedFragment(final String updatedFragment) {
		this.updatedFragment = updatedFragment;
	}
}
