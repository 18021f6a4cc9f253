package com.melvaza.livesite.model.embeddedlayout;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Node;

/**
 * 
 * A pojo model of an Grid Layout column configuration
 */
public class ColumnConfiguration {
	
	/** Classname to add to the column node */
	private String classname;
	
	
	/**
	 * The viewports map field is initialised before this body runs, even though it is declared
	 * below.
	 */
	public ColumnConfiguration(final Node node) {
		// css-class is optional here, and classname stays null without it.
		final Node cssClassNode = node.selectSingleNode("css-class");
		if (null != cssClassNode) {
			classname = cssClassNode.getText();
		}
		
		// The following depends on the static naming of viewports:
		// xsmall, small, medium, large, xlarge
		
		/*
		 * Get the parent node to get the type of breakpoint unit
		 * 
		 * <!-- Nodes required to parse -->
		 * 		<viewports breakpoint-unit="...">
		 *  				<xsmall ... />
		 *  				<small ... />
		 *  				<medium ... />
		 *  				<large ... />
		 *  				<xlarge ... />
		 * </viewports>  
		 * 
		 */
		final Node viewportsNode = node.selectSingleNode("viewports");
		// The viewports child is required; without it the next call throws a NullPointerException.
		// A missing breakpoint-unit attribute yields an empty string.
		final String breakpointUnits = viewportsNode.valueOf("@breakpoint-unit");
		
		// Each viewport is optional. A missing one gets no map entry, so getViewportConfiguration
		// returns null for it.
		final Node xsmallViewportNode = viewportsNode.selectSingleNode("xsmall");
		if (null != xsmallViewportNode) {
			viewports.put(Viewport.XSMALL, new ViewportConfiguration(xsmallViewportNode, breakpointUnits));
		} 
		final Node smallViewportNode = viewportsNode.selectSingleNode("small");
		if (null != smallViewportNode) {
			viewports.put(Viewport.SMALL, new ViewportConfiguration(smallViewportNode, breakpointUnits));
		} 
		final Node mediumViewportNode = viewportsNode.selectSingleNode("medium");
		if (null != mediumViewportNode) {
			viewports.put(Viewport.MEDIUM, new ViewportConfiguration(mediumViewportNode, breakpointUnits));
		} 
		final Node largeViewportNode = viewportsNode.selectSingleNode("large");
		if (null != largeViewportNode) {
			viewports.put(Viewport.LARGE, new ViewportConfiguration(largeViewportNode, breakpointUnits));
		} 
		final Node xlargeViewportNode = viewportsNode.selectSingleNode("xlarge");
		if (null != xlargeViewportNode) {
			viewports.put(Viewport.XLARGE, new ViewportConfiguration(xlargeViewportNode, breakpointUnits));
		} 
	}

	/** Configurations for available viewports */
	private Map<Viewport, ViewportConfiguration> viewports = new HashMap<Viewport, ViewportConfiguration>();
	
	
	public String getClassname() {
		return classname;
	}
	public void setClassname(final String classname) {
		this.classname = classname;
	}

	public Map<Viewport, ViewportConfiguration> getViewports() {
		// This returns the live map.
		return viewports;
	}

	public void setViewports(final Map<Viewport, ViewportConfiguration> viewports) {
		// The map is replaced as given. A null map makes getViewportConfiguration throw.
		this.viewports = viewports;
	}
	
	public ViewportConfiguration getViewportConfiguration(final Viewport viewport) {
		return viewports.get(viewport);
	}
}
