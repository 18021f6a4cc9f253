package com.melvaza.livesite.model;

import java.io.Serializable;

/**
 * Base class of the plain persistent models (campaign, channel, collateral, lead list entries):
 * serializable beans whose fields Hibernate maps directly.
 */
public abstract class AbstractSimpleModel implements Serializable {

	private static final long serialVersionUID = 1L;

	protected AbstractSimpleModel() {}
}
