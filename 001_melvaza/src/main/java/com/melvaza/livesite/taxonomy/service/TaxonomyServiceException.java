/*
 * Checked exception for taxonomy lookups that may carry one of the TaxonomyServiceErrorCodes. The
 * code stays null unless it is given to the two-string constructor or set afterward.
 */
package com.melvaza.livesite.taxonomy.service;

public class TaxonomyServiceException extends Exception {

	private static final long serialVersionUID = 459937519572654522L;

	private String mErrorCode;
	
	public TaxonomyServiceException(String message)
	{
		super(message);
	}
	
	public TaxonomyServiceException(String message, String errCode)
	{
		super(message);
		mErrorCode = errCode;
	}
	
	public  TaxonomyServiceException(String message, Throwable t){
	        super(message, t);
	}
	
	public String toString() {
		return "Exception from Taxonomy Service :" + super.toString();
	}

	/**
	 * Adds the prefix to every message read from this exception.
	 */
	public String getMessage() {
		return "Exception from Taxonomy Service :" + super.getMessage();
	}

	public String getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(String mErrorCode) {
		this.mErrorCode = mErrorCode;
	}	

}
