/*
 * String codes that a TaxonomyServiceException can carry, naming an invalid ID or input, an empty
 * result, or a system failure.
 */
package com.melvaza.livesite.taxonomy.service;

public interface TaxonomyServiceErrorCodes {

	public static final String INVALID_TAXONOMY_ID = "INVALID_TAXONOMY_UID";

	public static final String INVALID_CATEGORY_ID = "INVALID_CATEGORY_UID";

	public static final String INVALID_INPUT_PARAMETERS = "INVALID_INPUT_PARAMETERS";
	
	public static final String NO_RESULTS = "EMPTY_CATEGORIES";
	
	public static final String SYSTEM_ERROR = "SYSTEM_ERROR";

}
