package com.melvaza.livesite.model.embeddedlayout;

/**
 * 
 * Type-safe means of storing static names for the valid viewports of the
 * grid layout configuration.
 * 
 */
public enum Viewport {
	/** Values represent the naming of values in the configuration XML files */
	XSMALL, SMALL, MEDIUM, LARGE, XLARGE;
}
