/*
 * Empty abstract base for the model converters, with no state or behavior.
 */
package com.melvaza.livesite.optimost.model;

public abstract class AbstractModelConverter {
	
	/**
	 * Constructs an <code>AbstractModelConverter</code>.
	 */
	protected AbstractModelConverter() {
		super();
	}
}
