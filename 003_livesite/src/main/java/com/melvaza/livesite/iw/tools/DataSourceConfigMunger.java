package com.melvaza.livesite.iw.tools;

import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.tools.CommandLineTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom4j.Dom4jXPath;

/**
 * Update the certain portions of the datasourceconfig.xml file with teh content
 * of a given template file.
 */
public class DataSourceConfigMunger extends CommandLineTool {

	protected final Log mLogger = LogFactory.getLog(getClass());

	// -------------------------------------------------------------------------
	// constants

	/**
	 * The hostname token to replace in the template.
	 */
	public static final String TOKEN_HOSTNAME = "__HOSTNAME__";
	/**
	 * Binds the dsf prefix used by every XPath in this class to the datasource framework
	 * namespace, so prefixed steps match the namespaced elements of both files.
	 */
	protected static final SimpleNamespaceContext NAMESPACE_CONTEXT;

	static {
		HashMap mNamespaceMap = new HashMap();
		mNamespaceMap.put("dsf",
				"http://www.melvaza.com/schema/datasourceFramework");
		NAMESPACE_CONTEXT = new SimpleNamespaceContext(mNamespaceMap);
	}

	/**
	 * The datasource element.
	 */
	public static final String ELEMENT_DATASOURCE = "dsf:datasource";
	/**
	 * The nested name element.
	 */
	public static final String ELEMENT_NAME = "dsf:name";
	/**
	 * The name token used for name replacement.
	 */
	protected static final String TOKEN_NAME = "__NAME__";
	/**
	 * The XPATH to select a datasource by its name.
	 */
	protected static final String XPATH_DATASOURCE_BY_NAME = new StringBuffer(
			"//").append(ELEMENT_DATASOURCE).append("[").append(ELEMENT_NAME)
			.append("='").append(TOKEN_NAME).append("']").toString();

	// -------------------------------------------------------------------------
	// members

	/**
	 * The DataSourceConfig XML file to read.
	 */
	private File mDataSourceConfigXml;

	/**
	 * The DataSourceConfig template to read.
	 */
	private File mDataSourceConfigTemplate;

	/**
	 * The hostname to munge into the datasourceconfig.xml.
	 */
	private String mHostname;

	// -------------------------------------------------------------------------
	// CONSTRUCTOR

	/**
	 * Constructor.
	 * 
	 * @param dataSourceConfigXmlPath
	 *            the absolute file path to the datasourceconfig.xml to modify.
	 * @param dataSourceConfigTemplatePath
	 *            the absolute file path to the datasourceconfig template to
	 *            use. This template file path should be fully quallified (ie.
	 *            say `pwd'/datasourceconfig.xml.template` on Linux)
	 * @param hostname
	 *            the hostname to munge into the templated datasourceconfig.xml.
	 */
	public DataSourceConfigMunger(String dataSourceConfigXmlPath,
			String dataSourceConfigTemplatePath, String hostname) {
		super();
		mDataSourceConfigXml = new File(dataSourceConfigXmlPath);
		mDataSourceConfigTemplate = new File(dataSourceConfigTemplatePath);
		mHostname = hostname;
	}

	// -------------------------------------------------------------------------
	// OPERATIONS

	/**
	 * Perform the datasource munge..
	 */
	public void munge() {
		// Both documents are built in memory and the config file is written only after every
		// template datasource is handled, so an XPath error leaves the file as it was.
		Document templateDoc = mungeTemplate();
		Document doc = Dom4jUtils.newDocument(this.getDataSourceConfigXml());
		List<Element> templateDataSources = new ArrayList<Element>();

		XPath datasourcesXpath = null;
		try {
			datasourcesXpath = new Dom4jXPath(
					DataSourceConfigMunger.ELEMENT_DATASOURCE);
			datasourcesXpath
					.setNamespaceContext(DataSourceConfigMunger.NAMESPACE_CONTEXT);
			// Relative path from the template root, so only datasources that are direct children
			// of the root are copied.
			templateDataSources = datasourcesXpath.selectNodes(templateDoc
					.getRootElement());

			if (mLogger.isDebugEnabled())
				mLogger.debug("munge: found " + templateDataSources.size()
						+ " datasources in the template.");

			for (Element templateDataSource : templateDataSources) {
				XPath nameXpath = new Dom4jXPath(
						DataSourceConfigMunger.ELEMENT_NAME);
				nameXpath
						.setNamespaceContext(DataSourceConfigMunger.NAMESPACE_CONTEXT);
				// The result is dereferenced, so every template datasource needs a dsf:name child;
				// matching uses the trimmed name.
				String templateName = ((Element) nameXpath
						.selectSingleNode(templateDataSource)).getTextTrim();

				// Fills the name into the lookup path, e.g. the name jdbcMain gives
				// //dsf:datasource[dsf:name='jdbcMain'].
				String xpath = XPATH_DATASOURCE_BY_NAME.replaceAll(TOKEN_NAME,
						templateName);
				XPath dataSourceXpath = new Dom4jXPath(xpath);
				dataSourceXpath
						.setNamespaceContext(DataSourceConfigMunger.NAMESPACE_CONTEXT);
				// The // search covers the whole config document, and only the first match is
				// taken.
				Element dataSource = (Element) dataSourceXpath
						.selectSingleNode(doc);

				Element parent = dataSource != null ? dataSource.getParent() : doc.getRootElement();
				// Replace rather than merge: the old entry with that name is dropped and the
				// template copy is appended after the last child of its parent (the root for a new
				// name). Rerunning munge therefore keeps one entry per name but moves it to the end.
				if (dataSource != null)
					dataSource.detach();

				// A copy is needed because the template element still belongs to the template
				// document and cannot be added to a second parent.
				parent.content().add(templateDataSource.createCopy());

				if (mLogger.isDebugEnabled()) {
					mLogger.debug("munge: added datasource name: "
							+ templateName + " to datasourceconfig.");
				}
			}
		} catch (JaxenException e) {
			throw new RuntimeException("Caught error parsing xpaths.", e);
		}

		try {
			FileUtil.writeText(getDataSourceConfigXml(), Dom4jUtils.toString(doc));
		} catch (IOException e) {
			throw new RuntimeException(
					"Could not write DataSourceConfig xml file: "
							+ getDataSourceConfigXml().getAbsolutePath()
							+ ", message: " + e.getMessage(), e);
		}
	}

	/**
	 * Munge the template DataSourceConfig by injecting the current hostname.
	 */
	protected Document mungeTemplate() {
		Document doc = null;

		File template = getDataSourceConfigTemplate();

		try {
			String templateData = FileUtil.readText(template);
			// Replaces every occurrence of the token in the raw text before parsing, so it may
			// appear in text or attribute values. The hostname must be non-null, and clean needs
			// it too because it goes through this method.
			doc = Dom4jUtils.newDocument(templateData.replaceAll(
					TOKEN_HOSTNAME, this.mHostname));
		} catch (IOException e) {
			throw new RuntimeException("Error while reading file: "
					+ template.getAbsolutePath(), e);
		}

		return doc;
	}

	/**
	 * Reverse of munge: removes each config datasource whose name appears in the template. Names
	 * missing from the config are skipped, and nothing is added.
	 */
	public void clean() {
		Document templateDoc = mungeTemplate();
		Document doc = Dom4jUtils.newDocument(this.getDataSourceConfigXml());
		List<Element> templateDataSources = new ArrayList<Element>();

		XPath datasourcesXpath = null;
		try {
			datasourcesXpath = new Dom4jXPath(
					DataSourceConfigMunger.ELEMENT_DATASOURCE);
			datasourcesXpath
					.setNamespaceContext(DataSourceConfigMunger.NAMESPACE_CONTEXT);
			templateDataSources = datasourcesXpath.selectNodes(templateDoc
					.getRootElement());

			if (mLogger.isDebugEnabled())
				mLogger.debug("clean: found " + templateDataSources.size()
						+ " datasources in the template.");

			for (Element templateDataSource : templateDataSources) {
				XPath nameXpath = new Dom4jXPath(
						DataSourceConfigMunger.ELEMENT_NAME);
				nameXpath
						.setNamespaceContext(DataSourceConfigMunger.NAMESPACE_CONTEXT);
				String templateName = ((Element) nameXpath
						.selectSingleNode(templateDataSource)).getTextTrim();

				String xpath = XPATH_DATASOURCE_BY_NAME.replaceAll(TOKEN_NAME,
						templateName);
				XPath dataSourceXpath = new Dom4jXPath(xpath);
				dataSourceXpath
						.setNamespaceContext(DataSourceConfigMunger.NAMESPACE_CONTEXT);
				Element dataSource = (Element) dataSourceXpath
						.selectSingleNode(doc);

				if (dataSource != null) {
					dataSource.detach();

					if (mLogger.isDebugEnabled()) {
						mLogger.debug("clean: removed datasource name: "
								+ templateName + " from datasourceconfig.");
					}
				}
			}
		} catch (JaxenException e) {
			throw new RuntimeException("Caught error parsing xpaths.", e);
		}

		try {
			FileUtil.writeText(getDataSourceConfigXml(), Dom4jUtils.toString(doc));
		} catch (IOException e) {
			throw new RuntimeException(
					"Could not write DataSourceConfig xml file: "
							+ getDataSourceConfigXml().getAbsolutePath()
							+ ", message: " + e.getMessage(), e);
		}
	}

	// -------------------------------------------------------------------------
	// accessors

	/**
	 * The DataSourceConfig XML file to read.
	 * 
	 * @return the datasource configuration xml
	 */
	public File getDataSourceConfigXml() {
		return mDataSourceConfigXml;
	}

	/**
	 * The DataSourceConfig XML file to read.
	 * Sets the datasource configuration xml.
	 * @param dataSourceConfigXml
	 *            the file
	 */
	public void setDataSourceConfigXml(File dataSourceConfigXml) {
		mDataSourceConfigXml = dataSourceConfigXml;
	}

	/**
	 * The DataSourceConfig template to read.
	 * 
	 * @return the datasource configuration template
	 */
	public File getDataSourceConfigTemplate() {
		return mDataSourceConfigTemplate;
	}

	/**
	 * The DataSourceConfig template to read.
	 * Sets the datasource configuration template.
	 * @param template
	 *          the file
	 */
	public void setDataSourceConfigTemplate(File template) {
		mDataSourceConfigTemplate = template;
	}

	/**
	 * The hostname to munge into the datasourceconfig.xml.
	 * @return the hostname
	 */
	public String getHostname() {
		return mHostname;
	}

	/**
	 * The hostname to munge into the datasourceconfig.xml.
	 * Sets the hostname.
	 * @param hostname the hostname.
	 */
	public void setHostname(String hostname) {
		mHostname = hostname;
	}

	// -------------------------------------------------------------------------
	// STATICS

	/**
	 * Usage: DataSourceConfigMunger datasourceConfigXml datasourceConfigTemplate hostname 
	 * @param args
	 *            the arguments
	 */
	public static void main(String[] args) {
		//parse args in the way of function 'munge', 'clean' format
		if (args.length == 3) {
			// Exactly three arguments run munge. Otherwise args[0] picks the operation and args[1]
			// to args[3] are the config path, template path and hostname, e.g. clean ds.xml
			// ds.xml.template host1.
			new DataSourceConfigMunger(args[0], args[1], args[2]).munge();
		} else if (args.length < 4) {
			throw new IllegalArgumentException(
					"Usage: DataSourceConfigMunger [munge|clean] datasourceConfigXml datasourceConfigTemplate hostname");
		} else if (args[0].equalsIgnoreCase(AbstractMungerTask.MUNGE_OPERATION)) {
			new DataSourceConfigMunger(args[1], args[2], args[3]).munge();
		} else if (args[0].equalsIgnoreCase(AbstractMungerTask.CLEAN_OPERATION)) {
			new DataSourceConfigMunger(args[1], args[2], args[3]).clean();
		} else {
			throw new IllegalArgumentException("Invalid function parameter: "
					+ args[0]);
		}
	}
}
