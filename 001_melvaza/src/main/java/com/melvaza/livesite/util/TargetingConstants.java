package com.melvaza.livesite.util;

/**
 * This class defines constants used for Targeting
 *
 */

public final class TargetingConstants {
	/**
	 * Variant id parameter
	 */
	public static final String VARIANT_ID = "variantId";
	/**
	 * Instantiation is not allowed
	 */
	private TargetingConstants(){
		super();
	}
}
