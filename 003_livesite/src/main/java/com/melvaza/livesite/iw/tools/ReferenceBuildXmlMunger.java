package com.melvaza.livesite.iw.tools;

import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.tools.CommandLineTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Update the certain portions of the build.xml file (including DTDs) based on
 * the content of the ReferenceBuildXmlMunger properties file.
 */
public class ReferenceBuildXmlMunger extends CommandLineTool {

	protected final Log mLogger = LogFactory.getLog(getClass());

	// -------------------------------------------------------------------------
	// constants

	/**
	 * The properties key for a comma-delimited list of DTD names to manage.
	 * These names really only matter for constructing the property keys for a
	 * given DTD.
	 */
	public static final String KEY_DTDS = "munger.dtds";
	/**
	 * The properties key for a comma-delimited list of target (target
	 * definitions) names to associate with target dependencies.
	 */
	public static final String KEY_TARGETS = "munger.targets";
	/**
	 * With a DTD name prefix, get the associated public ID.
	 */
	public static final String KEY_PUBLIC_ID = "publicId";
	/**
	 * With a DTD name prefix, get the associated location path.
	 */
	public static final String KEY_LOCATION = "location";
	/**
	 * With a target name prefix, get the associated dependencies.
	 */
	public static final String KEY_DEPENDS = "depends";
	/**
	 * With a target name prefix, get the associated inner xml.
	 */
	public static final String KEY_XML = "xml";
	/**
	 * Looks up the given entries needed to be added to the compile classpath.
	 */
	public static final String KEY_CLASSPATH_ENTRIES = "classpath.entries";
	/**
	 * XPath to the compile target's classpath node apply the given classpath
	 * entries. From ant, the compile target path is this: /project/target
	 * [@name='compile']/javac/classpath.
	 */
	public static final String XPATH_COMPILE_CLASSPATH = "/project/target[@name='compile']/javac/classpath";
	/**
	 * Shape of a compile classpath entry, matched on its exact path value, e.g. <pathelement
	 * path="lib/a.jar"/>.
	 */
	public static final String ELEMENT_PATH_ELEMENT = "pathelement";
	public static final String ATTRIB_PATH = "path";

	// -------------------------------------------------------------------------
	// members

	/**
	 * The build xml file we're going to mess with based on the contents of the
	 * ReferenceBuildXmlMunger properties file.
	 */
	private File mBuildXmlFile;

	// -------------------------------------------------------------------------
	// CONSTRUCTOR

	/**
	 * Constructor.
	 * 
	 * @param buildXmlPath
	 *            the absolute file path to the build.xml file to modify.
	 */
	public ReferenceBuildXmlMunger(String buildXmlPath) {
		super();
		mBuildXmlFile = new File(buildXmlPath);
	}

	// -------------------------------------------------------------------------
	// OPERATIONS

	/**
	 * Perform the build xml munge and save the result.
	 */
	public void munge() {
		// Order: DTDs, then targets together with the install and update depends, then classpath
		// entries, then a single write. All edits happen in memory before the write.
		Properties config = loadConfig();
		Document doc = Dom4jUtils.newDocument(getBuildXmlFile());

		// munge.dtds is required. Each comma-separated name is used verbatim as a key prefix, so
		// "a, b" looks up " b.publicId".
		for (String dtd : config.getProperty(KEY_DTDS).split(","))
			mungeDtd(dtd, doc, config);

		// --------------
		// now munge in any additional targets
		Element installElement = (Element) doc.getRootElement().selectSingleNode("//target[@name='install']");
		// Both install and update targets must exist. Their depends lists go through ordered sets,
		// which keep the existing order, collapse repeats and append new targets. With depends
		// "init,compile" and targets "deploy", the result is "init,compile,deploy".
		Element updateElement  = (Element) doc.getRootElement().selectSingleNode("//target[@name='update']");
		Collection<String> installDependencies = new LinkedHashSet<String>();
		String tmp = installElement.attributeValue("depends");
		if(tmp != null){
			installDependencies.addAll(Arrays.asList(tmp.split(",")));
		}
		Collection<String> updateDependencies = new LinkedHashSet<String>();
		tmp = updateElement.attributeValue("depends");
		if(tmp != null){
			updateDependencies.addAll(Arrays.asList(tmp.split(",")));
		}
		String targets = config.getProperty(KEY_TARGETS);
		
		// With no targets configured, the install and update depends attributes are left exactly
		// as read.
		if (targets == null || "".equals(targets.trim())) {
			if (mLogger.isErrorEnabled())
				mLogger.error("munge: missing targets at property: "
						+ KEY_TARGETS);
		} else {
			for (String target : targets.split(",")) {
				mungeTarget(target, doc, config);
				if(!installDependencies.contains(target)){
					installDependencies.add(target);
				}
				if(!updateDependencies.contains(target)){
					updateDependencies.add(target);
				}
			}

			// addAttribute replaces the existing depends value rather than adding a second
			// attribute.
			installElement.addAttribute("depends", StringUtils.join(installDependencies.toArray(new String[] {}), ","));
			updateElement.addAttribute("depends", StringUtils.join(updateDependencies.toArray(new String[] {}), ","));
		}

		// --------------
		// now munge in any additional classpath entries
		String classpathEntries = config.getProperty(KEY_CLASSPATH_ENTRIES);

		if (classpathEntries == null || "".equals(classpathEntries.trim())) {
			if (mLogger.isErrorEnabled())
				mLogger.error("munge: missing classpath entries at property: "
						+ KEY_CLASSPATH_ENTRIES);
		} else {
			mungeClasspath(classpathEntries, doc);
		}

		try {
			FileUtil.writeText(getBuildXmlFile(), Dom4jUtils.toString(doc));
		} catch (IOException e) {
			throw new RuntimeException("Could not write build xml file: "
					+ getBuildXmlFile().getAbsolutePath() + ", message: "
					+ e.getMessage(), e);
		}

	}

	/**
	 * Munge this DTD.
	 * 
	 * @param dtd
	 *            The DTD to be munged.
	 * @param doc
	 *            The xml document to be munged.
	 * @param config
	 *            The config data.
	 */
	protected void mungeDtd(String dtd, Document doc, Properties config) {
		// With create set, a dtd element is appended under the custom xmlcatalog when no entry has
		// the configured publicId.
		Element element = getDtdElement(dtd, doc, config, true);
		String publicId = config.getProperty(dtd + "." + KEY_PUBLIC_ID);
		String location = config.getProperty(dtd + "." + KEY_LOCATION);

		// update, then correct... mistakes happen
		element.addAttribute(KEY_PUBLIC_ID, publicId);
		// Both attributes are rewritten even on an existing entry, so the configured values always
		// replace what the file held.
		element.addAttribute(KEY_LOCATION, location);
	}

	/**
	 * Requires the compile target to have javac/classpath. A path is appended only when no
	 * pathelement already has it, so repeated munges add nothing. For example,
	 * "lib/a.jar,lib/b.jar" with a.jar present adds only b.jar.
	 */
	protected void mungeClasspath(String entries, Document doc) {
		Element classpathElement = (Element) doc.getRootElement()
				.selectSingleNode(XPATH_COMPILE_CLASSPATH);

		for (String entry : entries.split(",")) {
			Element pathElement = (Element) classpathElement
					.selectSingleNode(ELEMENT_PATH_ELEMENT + "[@"
							+ ATTRIB_PATH + "='" + entry + "']");

			if (pathElement == null) {
				pathElement = classpathElement
						.addElement(ELEMENT_PATH_ELEMENT);
				pathElement.addAttribute(ATTRIB_PATH, entry);

				if (mLogger.isDebugEnabled())
					mLogger
							.debug("mungeClasspath: added entry " + entry
									+ ", to compile classpath.");
			} else if (mLogger.isDebugEnabled())
				mLogger
						.debug("mungeClasspath: entry "
								+ entry
								+ ", already found in compile classpath, skipping munge.");
		}
	}

	/**
	 * Replace the target's content with the configured inner xml and set its
	 * configured dependencies.
	 * 
	 * @param target
	 *            the target to munge
	 * @param doc
	 *            the Document
	 * @param config
	 *            the Properties
	 */
	protected void mungeTarget(String target, Document doc, Properties config) {
		// Looks only at direct children of the root and appends a new target there if missing.
		// depends is overwritten only when configured non-blank; the children are always cleared
		// and replaced.
		Element element = getTargetElement(target, doc, config, true);
		String depends = config.getProperty(target + "." + KEY_DEPENDS);
		String xml = config.getProperty(target + "." + KEY_XML);

		if (null != depends && !("".equals(depends.trim())))
			element.addAttribute(KEY_DEPENDS, depends);

		// first dump all the old child elements
		element.content().clear();

		// add the new element
		Document targetDoc = Dom4jUtils.newDocument("<root>" + xml + "</root>");

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("mungeTarget: setting inner xml for target: "
					+ target);
			mLogger.debug("mungeTarget: " + target + ": START XML------\n"
					+ Dom4jUtils.toString(targetDoc, true));
			mLogger.debug("mungeTarget: " + target + ": END XML-------");
		}

		// Wrapping the value in <root> lets the xml property hold several sibling elements. Every
		// top-level element is copied; other nodes such as whitespace text are skipped.
		for (Node node : targetDoc.getRootElement().content()) {
			if (!(node instanceof Element))
				continue;
			Element elm = (Element) node;
			// Copies detach each element from the temporary document so it can be added here.
			element.add(elm.createCopy());
		}
	}

	/**
	 * Undoes munge: removes the configured DTDs, targets, their names in the install and update
	 * depends, and classpath entries. Unlike munge, munge.targets must be present here.
	 */
	public void clean() {
		Properties config = loadConfig();
		Document doc = Dom4jUtils.newDocument(getBuildXmlFile());

		for (String dtd : config.getProperty(KEY_DTDS).split(","))
			cleanDtd(dtd, doc, config);

		// --------------
		// now clean the targets
		Element installElement = (Element) doc.getRootElement().selectSingleNode("//target[@name='install']");
		Element updateElement  = (Element) doc.getRootElement().selectSingleNode("//target[@name='update']");
		Collection<String> installDependencies = new LinkedHashSet<String>();
		String tmp = installElement.attributeValue("depends");
		if(tmp != null){
			installDependencies.addAll(Arrays.asList(tmp.split(",")));
		}
		Collection<String> updateDependencies = new LinkedHashSet<String>();
		tmp = updateElement.attributeValue("depends");
		if(tmp != null){
			updateDependencies.addAll(Arrays.asList(tmp.split(",")));
		}
		String targets = config.getProperty(KEY_TARGETS);
		
		for (String target : targets.split(",")){
			cleanTarget(target, doc, config);
			// Only exact names are removed and the other dependencies keep their order, e.g.
			// "init,compile,deploy" minus deploy gives "init,compile".
			installDependencies.remove(target);
			updateDependencies.remove(target);
		}

		installElement.addAttribute("depends", StringUtils.join(installDependencies.toArray(new String[] {}), ","));
		updateElement.addAttribute("depends", StringUtils.join(updateDependencies.toArray(new String[] {}), ","));

		// --------------
		// now clean the additional classpath entries
		String classpathEntries = config.getProperty(KEY_CLASSPATH_ENTRIES);

		if (classpathEntries == null || "".equals(classpathEntries.trim())) {
			if (mLogger.isErrorEnabled())
				mLogger.error("clean: missing classpath entries at property: "
						+ KEY_CLASSPATH_ENTRIES);
		} else
			cleanClasspath(classpathEntries, doc);


		try {
			FileUtil.writeText(getBuildXmlFile(), Dom4jUtils.toString(doc));
		} catch (IOException e) {
			throw new RuntimeException("Could not write build xml file: "
					+ getBuildXmlFile().getAbsolutePath() + ", message: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Remove the given target from the build.xml.
	 * 
	 * @param target
	 *            the target to remove
	 * @param doc
	 *            the Document
	 * @param config
	 *            the Properties
	 */
	public void cleanTarget(String target, Document doc, Properties config) {
		Element element = getTargetElement(target, doc, config, false);

		if (element != null) {
			Element parent = element.getParent();
			// Only the first direct child of the root with this name is removed.
			parent.content().remove(parent.indexOf(element));

			if (mLogger.isDebugEnabled())
				mLogger.debug("cleanTarget: removed target mapping: "
						+ target);
		}
	}

	/**
	 * @see #cleanTarget(target, doc, config)
	 * @param dtd
	 *            The dtd to clean.
	 * @param doc
	 *            The xml to clean
	 * @param config
	 *            The config data.
	 */
	public void cleanDtd(String dtd, Document doc, Properties config) {
		// always remove all constraints from the dtd element
		Element element = getDtdElement(dtd, doc, config, false);

		if (element != null) {
			Element parent = element.getParent();
			// The entry was found by its configured publicId, so a dtd whose publicId changed
			// since munge is left in place.
			parent.content().remove(parent.indexOf(element));

			if (mLogger.isDebugEnabled())
				mLogger.debug("cleanDtd: removed DTD mapping: " + dtd);
		}
	}

	/**
	 * Cleans paths given by entries from the build xml classpath.
	 * 
	 * @param entries
	 *            a comma-delimited list of paths
	 * @param doc
	 *            the Document
	 */
	protected void cleanClasspath(String entries, Document doc) {
		Element classpathElement = (Element) doc.getRootElement()
				.selectSingleNode(XPATH_COMPILE_CLASSPATH);

		for (String entry : entries.split(",")) {
			Element pathElement = (Element) classpathElement
					.selectSingleNode(ELEMENT_PATH_ELEMENT + "[@"
							+ ATTRIB_PATH + "='" + entry + "']");

			// Only the first pathelement with this exact path is removed.
			if (pathElement != null) {
				classpathElement.content().remove(
						classpathElement.indexOf(pathElement));

				if (mLogger.isDebugEnabled())
					mLogger.debug("cleanClasspath: removed entry " + entry
							+ ", from compile classpath.");
			} else if (mLogger.isDebugEnabled())
				mLogger
						.debug("cleanClasspath: entry "
								+ entry
								+ ", not found in compile classpath, skipping clean.");
		}
	}

	/**
	 * Locate the dtd element using the given prefix and xml document.
	 * 
	 * @param dtdPrefix
	 *            the dtd name prefix
	 * @param doc
	 *            the Document to search in
	 * @param config
	 *            the Properties
	 * @param create
	 *            whether to create a new element
	 * @return the Element
	 */
	protected Element getDtdElement(String dtdPrefix, Document doc,
			Properties config, boolean create) {
		// Requires an xmlcatalog with id custom somewhere in the file. dtd entries are matched by
		// publicId among its direct children only.
		Element parent = (Element) doc.getRootElement().selectSingleNode(
				"//xmlcatalog[@id='custom']");
		String publicId = config.getProperty(dtdPrefix + "." + KEY_PUBLIC_ID);

		// assumes this is the prefix of a known dtd
		Element element = (Element) parent.selectSingleNode("dtd[@"
				+ KEY_PUBLIC_ID + "='" + publicId + "']");

		// create a new element if a) none exists b) desired
		if (element == null && create)
			element = parent.addElement("dtd");

		return element;
	}

	/**
	 * Locate the target element using the given prefix and xml document.
	 * 
	 * @param target
	 *            the target name to search on
	 * @param doc
	 *            the Document to search in
	 * @param config
	 *            the Properties
	 * @param create
	 *            whether to create a new element
	 * @return the Element
	 */
	protected Element getTargetElement(String target, Document doc,
			Properties config, boolean create) {
		// Relative path, so only targets directly under the root match, unlike the // lookups used
		// for install and update.
		Element element = (Element) doc.getRootElement().selectSingleNode(
				"target[@name='" + target + "']");

		// create a new element if a) none exists b) desired
		if (element == null && create) {
			element = doc.getRootElement().addElement("target");
			element.addAttribute("name", target);
		}

		return element;
	}

	/**
	 * Load the properties config.
	 * 
	 * @return a Properties instance holding the tmm settings if successful,
	 *         RuntimeException if not.
	 */
	protected Properties loadConfig() {
		Properties props = new Properties();

		try {
			// Derived from this class's name, e.g.
			// com/melvaza/livesite/iw/tools/ReferenceBuildXmlMunger.properties. A subclass
			// reads the same file through its own class loader.
			String resourcePath = ReferenceBuildXmlMunger.class.getName()
					.replace(".", "/")
					+ ".properties";

			if (mLogger.isDebugEnabled())
				mLogger.debug("loadConfig: loading configuration from resource: " + resourcePath);

			try (InputStream in = this.getClass().getClassLoader()
					.getResourceAsStream(resourcePath)) {
				props.load(in);
			}
		} catch (IOException e) {
			throw new RuntimeException("Could not read build xml file: "
					+ (getBuildXmlFile() == null ? "null" : getBuildXmlFile()
							.getAbsolutePath()) + ", message: "
					+ e.getMessage(), e);
		}

		return props;
	}

	// -------------------------------------------------------------------------
	// accessors

	/**
	 * The build xml file we're going to mess with based on the contents of the
	 * ReferenceBuildXmlMunger properties file.
	 * 
	 * @return the build xml file
	 */
	public File getBuildXmlFile() {
		return mBuildXmlFile;
	}

	/**
	 * The build xml file we're going to mess with based on the contents of the
	 * ReferenceBuildXmlMunger properties file.
	 * Sets the build xml file to mess with.
	 * @param buildXml
	 *            the file
	 */
	public void setBuildXmlFile(File buildXml) {
		mBuildXmlFile = buildXml;
	}

	// -------------------------------------------------------------------------
	// STATICS

	/**
	 * Usage: ReferenceBuildXmlMunger [munge|clean] <build xml>
	 * 
	 * @param args
	 *            the arguments
	 */
	public static void main(String[] args) {
		//parse args in the way of function 'munge' or 'clean' format
		if (args.length == 1) {
			// A single argument is the build file path and runs munge. Otherwise args[0] picks the
			// operation and args[1] is the path.
			new ReferenceBuildXmlMunger(args[0]).munge();
		} else if (args[0].equalsIgnoreCase(AbstractMungerTask.MUNGE_OPERATION)) {
			new ReferenceBuildXmlMunger(args[1]).munge();
		} else if (args[0].equalsIgnoreCase(AbstractMungerTask.CLEAN_OPERATION)) {
			new ReferenceBuildXmlMunger(args[1]).clean();
		} else {
			throw new IllegalArgumentException("Invalid function parameter: "
					+ args[0]);
		}
	}
}
