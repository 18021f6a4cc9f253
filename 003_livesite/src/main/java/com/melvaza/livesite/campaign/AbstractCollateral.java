/*
 * Abstract base with no members of its own; CollateralReference and CampaignCollateral cast
 * created or deserialized collateral to it.
 */
package com.melvaza.livesite.campaign;

import com.melvaza.livesite.model.AbstractSimpleModel;

abstract public class AbstractCollateral extends AbstractSimpleModel {
	private static final long serialVersionUID = 1L;
}
