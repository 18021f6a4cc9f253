package com.melvaza.wcm.service.livesite.page;

/**
 * Page Variant service exception indicating two or more reference files fall into a requested segment path.
 *
 */
public class PageVariantAmbiguousSegmentException extends PageVariantServiceException {
	/**
	 * Carries the ambiguous-segments indicator as its message, so callers map it to their own
	 * text.
	 */
	public PageVariantAmbiguousSegmentException() {
		super(PageVariantService.PAGE_VARIANT_AMBIGUOUS_SEGMENTS);
	}
}
