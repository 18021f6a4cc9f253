/*
 * Validation error for a file whose association parent is missing from the workarea; it carries
 * the parent path and the association type alongside the failed path.
 */
package com.melvaza.livesite.tools.validation;

import com.melvaza.cssdk.filesys.CSVPath;

public class AssociationParentNotFoundException extends
		LiveSiteValidationException {

	private CSVPath parentVpath;
	
	private String associationType;
	
	public AssociationParentNotFoundException(CSVPath vpath, CSVPath parentVpath, String associationTYpe) {
		super("Parent file of association not found in workarea", vpath);
		this.parentVpath = parentVpath;
		this.associationType = associationTYpe;
	}
	
	/**
	 * Appends ": " and then each detail that is not null to the superclass message, so setters
	 * change later results. With both details set, it reads "<message>:  parent file: <path>
	 * association: <type>".
	 */
	@Override
	public String getMessage() {
		StringBuffer buffer = new StringBuffer(super.getMessage());
		buffer.append(": ");
		if(parentVpath!=null){
			buffer.append(" parent file: ");
			buffer.append(parentVpath.toString());
		}
		if(associationType!=null){
			buffer.append(" association: ");
			buffer.append(associationType);
		}
		
		return buffer.toString();
	}

	public CSVPath getParentVpath() {
		return parentVpath;
	}

	public void setParentVpath(CSVPath parentVpath) {
		this.parentVpath = parentVpath;
	}

	public String getAssociationType() {
		return associationType;
	}

	public void setAssociationType(String associationType) {
		this.associationType = associationType;
	}

}
