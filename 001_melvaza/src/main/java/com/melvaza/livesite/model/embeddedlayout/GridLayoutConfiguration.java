package com.melvaza.livesite.model.embeddedlayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Node;

/**
 * A pojo representation of a specific grid implementation's configuration.
 * 
 */
public class GridLayoutConfiguration {
	
	/** Logger for this class and subclasses */
	protected final Log logger = LogFactory.getLog(GridLayoutConfiguration.class);
	
	/** The id of the grid layout */
	private String id;
	/** The css path that locates this grid's css file */
	private String cssPath;
	/** The number of columns for this grid definition */
	private int columnCount;
	/** The configuration properties on section nodes from the configuration file */
	private SectionConfiguration sectionConfiguration;
	/** The configuration properties on row nodes from the configuration file */
	private RowConfiguration rowConfiguration;
	/** The configuration properties on column nodes from the configuration file */
	private ColumnConfiguration columnConfiguration;
	
	/**
	 * Constructor
	 * 
	 * @param node
	 */
	public GridLayoutConfiguration(final Node node) {
		
		// A missing id attribute yields an empty string, which the check below rejects.
		id = node.valueOf("@id");
		final Node cssPathNode = node.selectSingleNode("css-path");
		final Node columnCountNode = node.selectSingleNode("column-count");
		// An id, css-path and column-count are all required. The message is logged and then thrown
		// as an unchecked exception.
		if (StringUtils.isBlank(id) || null == cssPathNode || null == columnCountNode) {
						
			final String msg = "Every layout requires at least an ID, cssPath, and columnCount";
			logger.error(msg);
			throw new RuntimeException(msg);
		} 
		
		cssPath = node.selectSingleNode("css-path").getText();
		// column-count must be plain integer text. Surrounding whitespace or a non-number throws a
		// NumberFormatException.
		columnCount = Integer.parseInt(node.selectSingleNode("column-count").getText());
		final Node sectionConfigNode = node.selectSingleNode("section-config");
		// section-config is optional, so getSectionConfiguration can return null.
		if (null != sectionConfigNode) {
			sectionConfiguration = new SectionConfiguration(sectionConfigNode);
		}
		// row-config and column-config are required, as are the children their constructors read.
		// A missing one throws a NullPointerException.
		rowConfiguration = new RowConfiguration(node.selectSingleNode("row-config"));
		columnConfiguration = new ColumnConfiguration(node.selectSingleNode("column-config"));

	}

	
	public String getId() {
		return id;
	}
	/**
	 * The setters do not repeat the constructor's checks.
	 */
	public void setId(final String id) {
		this.id = id;
	}
	public String getCssPath() {
		return cssPath;
	}
	public void setCssPath(final String cssPath) {
		this.cssPath = cssPath;
	}
	public int getColumnCount() {
		return columnCount;
	}
	public void setColumnCount(final int columnCount) {
		this.columnCount = columnCount;
	}
	public SectionConfiguration getSectionConfiguration() {
		return sectionConfiguration;
	}
	public void setSectionConfiguration(
			final SectionConfiguration sectionConfiguration) {
		this.sectionConfiguration = sectionConfiguration;
	}
	public RowConfiguration getRowConfiguration() {
		return rowConfiguration;
	}
	public void setRowConfiguration(final RowConfiguration rowConfiguration) {
		this.rowConfiguration = rowConfiguration;
	}
	public ColumnConfiguration getColumnConfiguration() {
		return columnConfiguration;
	}
	public void setColumnConfiguration(final ColumnConfiguration columnConfiguration) {
		this.columnConfiguration = columnConfiguration;
	}

}
