/*
 * Checked exception whose message is always the PAGE_VARIANT_DUPLICATE_NAME indicator string.
 */
package com.melvaza.wcm.service.livesite.page;

public class PageVariantDuplicateException extends PageVariantServiceException {

    public PageVariantDuplicateException() {
        super(PageVariantService.PAGE_VARIANT_DUPLICATE_NAME);
    }
}
