package com.melvaza.livesite.model.embeddedlayout;

/**
 * Data Object that contains information necessary to document the performing of
 * the UpdateLayout Layout operation.
 * 
 */
public class UpdateLayoutOperation extends BaseLayoutOperation {

	/**
	 * Updated HTML Representation of the fragment
	 */
	private String updatedFragment;
	
	/**
	 * @param updatedLayout
	 */
	public UpdateLayoutOperation(final String updatedLayout) {
		super();
		// Only the updated layout is set here. The updated fragment stays null until set.
		setUpdatedLayout(updatedLayout);
	}
	
	public UpdateLayoutOperation() {
	}
	
	public String getUpdatedFragment() {
		return updatedFragment;
	}

	/**
	 * This is stored apart from the layout, so both can be recorded.
	 */
	public void setUpdatedFragment(final String updatedFragment) {
		this.updatedFragment = updatedFragment;
	}
}
