/*
 * Root checked exception of the page variant service; its message is an error indicator key, which
 * falls back to SERVICE_FAILED when no key is given.
 */
package com.melvaza.wcm.service.livesite.page;

/**
 * Base Page Variant service exception.
 *
 */
public class PageVariantServiceException extends Exception {
    public PageVariantServiceException() {
        super(PageVariantService.SERVICE_FAILED);
    }

    public PageVariantServiceException(Throwable cause) {
        super(PageVariantService.SERVICE_FAILED, cause);
    }

    /**
     * Subclasses pass their own indicator constant through this constructor.
     */
    public PageVariantServiceException(String errorIndicator) {
        super(errorIndicator);
    }

    public PageVariantServiceException(String errorIndicator, Throwable cause) {
        super(errorIndicator, cause);
    }
}
