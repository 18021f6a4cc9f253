/*
 * Checked exception whose message is always the PAGE_NOT_FOUND indicator string.
 */
package com.melvaza.wcm.service.livesite.page;

public class PageVariantPageNotFoundException extends PageVariantServiceException {

    public PageVariantPageNotFoundException() {
        super(PageVariantService.PAGE_NOT_FOUND);
    }
}
