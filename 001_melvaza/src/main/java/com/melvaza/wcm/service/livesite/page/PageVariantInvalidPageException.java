/*
 * Checked exception whose message is always the INVALID_PAGE indicator string.
 */
package com.melvaza.wcm.service.livesite.page;

public class PageVariantInvalidPageException extends PageVariantServiceException {

    public PageVariantInvalidPageException() {
        super(PageVariantService.INVALID_PAGE);
    }
}
