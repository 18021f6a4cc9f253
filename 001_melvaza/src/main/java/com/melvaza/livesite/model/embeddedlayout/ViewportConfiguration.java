package com.melvaza.livesite.model.embeddedlayout;

import org.dom4j.Node;

/**
 * The column settings of a grid layout for one viewport, read from its element under
 * &lt;viewports&gt;, e.g. &lt;large css-class="col-lg-12" breakpoint="1200"/&gt;. The css class
 * holds the column span, which the layout replaces by the span of each column.
 */
public class ViewportConfiguration {

	private final String classname;

	private final String breakpoint;

	public ViewportConfiguration(final Node node, final String breakpointUnits) {
		classname = node.valueOf("@css-class");
		breakpoint = node.valueOf("@breakpoint") + breakpointUnits;
	}

	public String getClassname() {
		return classname;
	}

	@Override
	public String toString() {
		return "[classname=" + classname + ", breakpoint=" + breakpoint + "]";
	}
}
