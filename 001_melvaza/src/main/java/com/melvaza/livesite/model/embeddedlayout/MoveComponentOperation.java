package com.melvaza.livesite.model.embeddedlayout;

/**
 * Data Object that contains information necessary to document the performing of
 * the Move Component Layout operation. <br/>
 * <br/>
 *
 */
public class MoveComponentOperation extends BaseLayoutOperation {
	
	/**
	 * Information about add part of operation
	 */
	private AddComponentOperation addInfo;
	
	/**
	 * Information about delete part of operation
	 */
	private DeleteComponentOperation deleteInfo;
	
	/**
	 * @param updatedLayout
	 */
	public MoveComponentOperation(String updatedLayout) {
		super();
		// Only the updated layout is set here. The add and delete parts stay null until set.
		setUpdatedLayout(updatedLayout);
	}
	
	public MoveComponentOperation() {
	}

	/**
	 * @return the addInfo
	 */
	public AddComponentOperation getAddInfo() {
		return addInfo;
	}

	/**
	 * @param addInfo the addInfo to set
	 */
	public void setAddInfo(AddComponentOperation addInfo) {
		// A move is recorded as an add part and a delete part, each with its own fields.
		this.addInfo = addInfo;
	}

	/**
	 * @return the deleteInfo
	 */
	public DeleteComponentOperation getDeleteInfo() {
		return deleteInfo;
	}

	/**
	 * @param deleteInfo the deleteInfo to set
	 */
	public void setDeleteInfo(DeleteComponentOperation deleteInfo) {
		this.deleteInfo = deleteInfo;
	}
	
	
	
}
