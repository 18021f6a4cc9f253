/*
 * Checked exception whose message is always the ASSOCIATIONS_REFRESH_FAILED indicator string.
 */
package com.melvaza.wcm.service.livesite.page;

public class PageVariantAssociationsRefreshException extends PageVariantServiceException {

	public PageVariantAssociationsRefreshException() {
		super(PageVariantService.ASSOCIATIONS_REFRESH_FAILED);
	}
}
