package com.melvaza.wcm.service.livesite.page;

/**
 * Page Variant service exception indicating at least one reference is invalid, i.e. it would cause impaired experience
 * with LiveSite environment of a different version.
 *
 */
public class PageVariantInvalidSegmentException extends PageVariantServiceException {

    public PageVariantInvalidSegmentException() {
        // Carries the invalid-variant indicator as its message, not a description of the offending
        // reference.
        super(PageVariantService.PAGE_VARIANT_INVALID);
    }
}
