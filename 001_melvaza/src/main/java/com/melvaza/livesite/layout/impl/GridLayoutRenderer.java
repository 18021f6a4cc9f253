package com.melvaza.livesite.layout.impl;

import com.melvaza.livesite.model.embeddedlayout.GridLayoutConfiguration;

/**
 * The grid layout renderer that an embedded grid layout of page-types.xml names in its class
 * element: the layout HTML of the page as it stands, with the grid configuration's css.
 */
public class GridLayoutRenderer extends BaseGridLayoutRenderer {

	public GridLayoutRenderer(GridLayoutConfiguration layoutConfiguration) {
		super(layoutConfiguration);
	}
}
