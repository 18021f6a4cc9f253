package com.melvaza.livesite.model.embeddedlayout;

import org.dom4j.Node;

/**
 * 
 * A pojo model of an Grid Layout row configuration
 */
public class RowConfiguration {
	
	/** Classname to add to the row node */
	private String classname; 
	
	public RowConfiguration(final Node node) {
		// Unlike the column config, css-class is required here. A missing one throws a
		// NullPointerException.
		classname = node.selectSingleNode("css-class").getText();
	}

	public String getClassname() {
		return classname;
	}
	public void setClassname(final String classname) {
		this.classname = classname;
	}
}
