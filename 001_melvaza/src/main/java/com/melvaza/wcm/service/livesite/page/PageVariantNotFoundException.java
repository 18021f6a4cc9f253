/*
 * Checked exception whose message is always the PAGE_VARIANT_NOT_FOUND indicator string.
 */
package com.melvaza.wcm.service.livesite.page;

public class PageVariantNotFoundException extends PageVariantServiceException {

    public PageVariantNotFoundException() {
        super(PageVariantService.PAGE_VARIANT_NOT_FOUND);
    }
}
