package com.melvaza.livesite.lscs.processor;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSNameSizePair;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.taxonomy.delegates.TaxonomyDataFetcherDelegate;
import com.melvaza.livesite.taxonomy.service.TaxonomyServiceException;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.TeamsiteConfig;
import com.melvaza.ui.teamsite.filesys.context.FileAttributeContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class BaseAttributeProcessor implements AttributeProcessor {

	/**
	 * Log object for statement logging.
	 */
	protected final Log mLogger = LogFactory.getLog(getClass());

	/**
	 * Group 1 is the path through the last numeric segment that is followed by more path, and
	 * group 2 is that number; "a/b/3/c" gives "a/b/3" and "3".
	 */
	public static final Pattern REPLICANT_PATTERN = Pattern.compile("(.*\\/([0-9]+))\\/.+", Pattern.CASE_INSENSITIVE);
	public static final String DEFAULT_REQUIRED_FIELD_VALUE = "NotNull";
	public static final String[] REQUIRED_FIELDS = new String[] {};
	private static boolean mInitialized = false;
	private static final String DEBUG_PREFIX = "DEBUG:";
	private static boolean mLoggingDebug = false;
	private String [] mDeploymentNames = null;
	/**
	 * Greedy, so a line splits at its last ":/"; "abc12345:/Root/Child" gives id "abc12345" and
	 * path "Root/Child".
	 */
	public static final Pattern TAXONOMY_NODE_ID_PATTERN = Pattern.compile("(.*)\\:/(.*)$", Pattern.CASE_INSENSITIVE);
	public static final String XPATH_PREFIX = "//";
	public static final String CONTENT_TYPE_EA = "TeamSite/Metadata/ContentType";
	public static final String CONTENT_CATEGORIES_EA = "TeamSite/Metadata/ContentCategories";
	public static final String CONTENT_TYPE_ID_FIELD = "ContentType/Id";
	public static final String CONTENT_CATEGORY_FIELD_PREFIX = "ContentCategory/";
	private static final String LSCS_SEPERATOR = ",";

	/**
	 * Enables debug logging the first time a processor is created.
	 */
	public BaseAttributeProcessor() {
		// The flag is static, so only the first instance in the class loader turns debug on. A
		// later setLoggingDebug(false) is not undone by new instances.
		if (!mInitialized){
			setLoggingDebug(true);
			mInitialized = true;
		}
	}
	
	/**
	 * 
	 * @param inputFile		The Java object representing the metadata file.
	 * @param lscshelper	The LSCSXmlHelper object to use for constructing the LSCS XML.
	 * @param inputHash		The hashtable containing tuple data to be processed and added to LSCS.
	 * @param cmdLineParams	The properties object containing command line parameters.
	 * @return				Returns the original hashtable that was passed in.
	 */
	public Hashtable preProcessAttributes(CSFile inputFile, LSCSXmlHelper lscshelper, Hashtable inputHash, Properties cmdLineParams) {
		
		// input is the same object as inputHash, so every put here and in the handlers shows up in
		// the returned hashtable.
		Map input = (Map) inputHash;
		Properties args = null;
		if(cmdLineParams != null){
			args =  cmdLineParams;
		}else{
			args = new Properties();
			logWarning("PreProcessAttributes: missing command line argument properties.");
		}		
		
		String cmdLineArea = (String)args.get("area");
		if(cmdLineArea != null && !"".equals(cmdLineArea.trim())){
			args.put("area", cmdLineArea);
		}
		
		try {
			if (null != inputFile) {
				if (inputFile instanceof CSSimpleFile) {
					// Only the first EA matching this name is copied. It is added before
					// shouldProcessAttributes, so it stays in the tuple even when processing is
					// skipped.
					CSNameSizePair[] eas = ((CSSimpleFile) inputFile).getExtendedAttributeNames("TeamSite/LiveSite/Id");
					logDebug("Looking for EA 'TeamSite/LiveSite/Id' on file '" + inputFile.getVPath() + "'");
					if (eas != null && eas.length > 0) {
						String stdKey = eas[0].getName();
						String stdVal = NodeHelper.getStringEA((CSSimpleFile)inputFile, stdKey);
						input.put(stdKey, stdVal);
					}
				}
			}
		} catch (CSException e) {
			throw new RuntimeException("Caught CSException, message: " + e.getMessage(), e);
		}
		
		// Order matters: handlePostProcessAttributes writes the tuple to the LSCS XML, so fields
		// from pre-processing and main processing must be in place before it runs.
		if (shouldProcessAttributes(input, args)) {
			handlePreProcessAttributes(inputFile, lscshelper, input, args);
			handleProcessAttributes(inputFile, lscshelper, input, args);
			handlePostProcessAttributes(inputFile, lscshelper, input, args);			
		}
		return inputHash;
	}
	
	/**
	 * This method is called from preProcessAttributes(). You can override it to do your own pre-processing
	 * of the metadata file. You may also do tuple or other manipulation here in order to normalize field
	 * names or convert file metadata values. When you're done converting or manipulating data, then call the
	 * super class (BaseAttributeProcessor.handlePreProcessAttributes(Map)). It adds the area, path and
	 * modification date fields to the tuple.
	 * 
	 * @param inputFile		The Java object representing the metadata file.
	 * @param lscshelper	The LSCSXmlHelper object to use for constructing the LSCS XML.
	 * @param tuple			The hashtable containing tuple data to be processed and added to LSCS.
	 * @param cmdLineArgs	The properties object containing command line parameters.
	 * @throws RuntimeException 
	 */
	public void handlePreProcessAttributes(CSFile inputFile, LSCSXmlHelper lscshelper, Map tuple, Properties cmdLineArgs) throws RuntimeException {
		log("Processing attribute with AttributeProcessor [" + this.getClass().getName() + "].");
		// Any case of "true" forces the state to NotPresent, overriding whatever state the tuple
		// held.
		String forceDeletionsString =  cmdLineArgs.getProperty("forceDeletions");
		if(forceDeletionsString != null && "true".equalsIgnoreCase(forceDeletionsString.trim())){
			logDebug("handlePreProcessAttributes: forcing deletions by setting state to NotPresent.");
			tuple.put("state", "NotPresent");
		}	
		// Both area and AreaRelativePath must be in the arguments, or the replace calls below
		// throw a NullPointerException. Backslashes become slashes, so "sites\a.xml" under
		// "/default/main/br/WORKAREA/wa" yields AbsoluteVpath
		// "/default/main/br/WORKAREA/wa/sites/a.xml".
		tuple.put("area", (String)cmdLineArgs.get("area"));
		tuple.put("ast_path", (String)cmdLineArgs.get("AreaRelativePath"));
		String areaVpath = (String)cmdLineArgs.get("area");
		String path = ((String)tuple.get("ast_path")).replaceAll("\\\\", "/");
		tuple.put("AreaRelativePath", path);
		String absoluteVpath = areaVpath + "/" + path;
		tuple.put("AbsoluteVpath", absoluteVpath);
		// The reluctant match cuts at the first case-sensitive /WORKAREA, /STAGING or /EDITION
		// segment, so "/default/main/br/WORKAREA/wa" gives "/default/main/br". An area without
		// such a segment passes through unchanged.
		String branchVpath = areaVpath.replaceFirst("(.*?)/(WORKAREA|STAGING|EDITION).*" ,"$1");
		tuple.put("BranchVpath", branchVpath);
		String stagingVpath = branchVpath + "/STAGING";
		tuple.put("StagingVpath", stagingVpath);
		logDebug("Tuple Vpath [" + absoluteVpath  + "]");
		logDebug("Branch Vpath [" + branchVpath  + "]");
		logDebug("Staging Vpath [" + stagingVpath  + "]");
		logDebug("Relative Vpath [" + path  + "]");
		//Adding Extra Attribute here
		Date now = new Date();
		// Stamped with the processing time, not the file's modification time.
		tuple.put("LatestModifiedDate", DATETIME_FORMATTER.format(now));
	}
	
	/**
	 * This method is called from preProcessAttributes(). You can override it to do your own processing
	 * of the metadata file. You may also do tuple manipulation here. Make sure to call the super class
	 * (BaseAttributeProcessor.handleProcessAttributes(Map)) before doing your own processing.
	 * 
	 * @param inputFile		The Java object representing the metadata file.
	 * @param lscshelper	The LSCSXmlHelper object to use for constructing the LSCS XML.
	 * @param tuple			The hashtable containing tuple data to be processed and added to LSCS.
	 * @param cmdLineArgs	The properties object containing command line parameters.
	 * @throws RuntimeException 
	 */
	public void handleProcessAttributes(CSFile inputFile, LSCSXmlHelper lscshelper, Map tuple, Properties cmdLineArgs) throws RuntimeException {
		
	}
	
	/**
	 * This method is called from preProcessAttributes() following any additional preprocessing and/or processing has been accomplished.
	 * 
	 * @param inputFile		The Java object representing the metadata file.
	 * @param lscshelper	The LSCSXmlHelper object to use for constructing the LSCS XML.
	 * @param tuple			The hashtable containing tuple data to be processed and added to LSCS.
	 * @param cmdLineArgs	The properties object containing command line parameters.
	 * @throws RuntimeException 
	 */
	public void handlePostProcessAttributes(CSFile inputFile, LSCSXmlHelper lscshelper, Map tuple, Properties cmdLineArgs) throws RuntimeException {
		// Defaults are filled before the flush so that required fields are written too.
		setRequiredFields(tuple);
		try {
			// Flush tuple data to the LSCS XML after pre-processing.
			lscshelper.addContextAttribute(tuple.get("area").toString());
			Element fileElement = lscshelper.addFile(tuple.get("AreaRelativePath").toString());
			Set keyset = tuple.keySet();
			Iterator keyItr = keyset.iterator();
			while (keyItr != null && keyItr.hasNext()) {
				String key = (String)keyItr.next();
				String value = (String) tuple.get(key);
				
				// Each field is written under its own name and then under every configured alias.
				List keys= obtainLscsKeys(key);
				if (!keys.isEmpty())
				{
					Iterator keysItr = keys.iterator();
					while (keysItr.hasNext()) 
					{
						 lscshelper.addFileAttribute(fileElement, (String) keysItr.next(), value );
					}
				}
			}
		}catch (Exception e) {
			throw new RuntimeException("Caught CSException, message: " + e.getMessage(), e);
		}
		log("Finished processing attribute with AttributeProcessor [" + this.getClass().getName() + "].");
	}
	
	/**
	 * Override this method to set the criteria to determine if a file should be processed
	 * in the context of the current area and deployment name. By default files where the 
	 * deployment name is not configured for the processor instance are not processed.
	 * However, no configured deployment names means the processor is global and will return
	 * true for all deployment names.
	 * 
	 * @param tuple			The current tuple being process.
	 * @param cmdLineArgs	The command line arguments.
	 * @return	Returns true if the file should be processed, otherwise false.
	 */
	public boolean shouldProcessAttributes(Map tuple, Properties cmdLineArgs) {
		boolean shouldProcess = true;
		// IWCurrentDeploymentName must be set, and names compare trimmed and case-insensitively. A
		// null array makes the processor global, while an empty array makes it process nothing.
		String currDeploymentName = cmdLineArgs.getProperty("IWCurrentDeploymentName").toLowerCase().trim();
		String [] deploymentNames = getDeploymentNames();
		if (deploymentNames != null) {
			shouldProcess = false;
			int l = deploymentNames.length;
			for (int i = 0; i < l; i++) {
				if (deploymentNames[i].toLowerCase().trim().equals(currDeploymentName)) {
					shouldProcess = true;
					break;
				}
			}
		} else { 
			logDebug("shouldProcessAttributes: No deployment names configured; processor is global.");
		}
		logDebug("shouldProcessAttributes: " + shouldProcess + ", deploymentName[" + currDeploymentName + "], processor[" + this.getClass().getName() + "]" );
		return shouldProcess;
	}
	
	/**
	 * 
	 * @param date The date string from which a timestamp is derived (YYYY-MM-DD)
	 * @param time The optional time string (HH:mm or HH:mm:ss)
	 * @return A string representing a valid date/time stamp. (Format: YYYY-MM-DD HH:mm:ss")
	 */
	public static String buildTimestamp(String date, String time) throws RuntimeException {
		String timestamp = null;
		// A blank date is not rejected; it yields " 00:00:00".
		if (date != null) {
			date = date.trim();
			// Pads a one-digit month, then a one-digit day: "2020-3-5" becomes "2020-03-5", then
			// "2020-03-05". "$10" means group 1 followed by "0", since only two groups exist.
			date = date.replaceFirst("^([0-9]{4}\\-)([0-9]\\-[0-9]*)$", "$10$2");
			date = date.replaceFirst("^([0-9]{4}\\-)([0-9]{2}\\-)([0-9])$", "$1$20$3");
			
			timestamp = date;
			if (time != null && !"".equals(time.trim())) {
				time = time.trim();
				// Pads a one-digit hour and adds seconds when they are missing, so "9:30" becomes
				// "09:30:00".
				time = time.replaceFirst("^([0-9])\\:", "0$1\\:");
				time = time.replaceFirst("^([0-9]{2}:[0-9]{2})$", "$1:00");
				timestamp = timestamp + " " + time;  
			} else {
				timestamp = timestamp + " 00:00:00";
			}
		} else {
			throw new RuntimeException("Missing or invalid date passed to method!");
		}
		return timestamp;
	}
	
	/**
	 * Return the state stored in the tuple. Derived classes
	 * should override this method if they need to perform conversions.
	 * 
	 * @param tuple The curent file's tuple data object.
	 */
	public String getState(Map tuple) {
		return (String) tuple.get("state");
	}	
	
	protected void log(String message) {
		mLogger.info(message);
	}
	protected void logDebug(String message) {
		// Debug output needs both this static switch and the logger's debug level.
		if (isLoggingDebug()) {
			mLogger.debug(DEBUG_PREFIX + message);
		}
	}
	protected void logError(String message) {
		mLogger.error(message);
	}
	protected void logWarning(String message) {
		mLogger.warn(message);
	}
	
	public static void setLoggingDebug(boolean loggingDebug) {
		mLoggingDebug = loggingDebug;
	}
	
	public static boolean isLoggingDebug() {
		return mLoggingDebug;
	}
	
	/**
	 * Keeps the caller's array by reference and returns this for chaining.
	 */
	public BaseAttributeProcessor setDeploymentNames(String [] deploymentNames) {
		mDeploymentNames = deploymentNames;
		return this;
	}
	
	public String [] getDeploymentNames(){
		return mDeploymentNames;
	}
	
	/**
	 * 
	 * @param nodeIdString	A newline separated list of taxonomy node ids.
	 * @return A map of tuple field names and node IDs, indexed by taxonomy node.
	 */
	public Map buildTaxonomyNodeMap (String nodeIdString) {
		// Lines without ":/" are dropped, and a repeated id keeps the path from its last line.
		Map nodeMap = new HashMap();
		if (nodeIdString != null && !"".equals(nodeIdString.trim())) {
			String [] nodeIdStrings = nodeIdString.split("\n");
			// Persist pattern
			Matcher m = TAXONOMY_NODE_ID_PATTERN.matcher("");
			for(int i = 0; i < nodeIdStrings.length; i++) {
				nodeIdStrings[i] = nodeIdStrings[i].trim();
				m.reset(nodeIdStrings[i]);
				logDebug("nodeIdString[" + i + "]: " + nodeIdStrings[i]);
				if (m.matches()) {
					nodeMap.put(m.group(1).trim(), m.group(2).trim());
				} 
			}
		}
		return nodeMap;
	}
	
	/**
	 * Required fields are defined within derived classes by adding them to the REQUIRED_FIELDS static array.
	 * If a required field is missing from the tuple, this method will be called to get the default value. Override
	 * to provide field default values according to the element name. Called from handlePostProcessAttributes().
	 * 
	 * @param tuple The configured tuple object.
	 */
	protected void setRequiredFields(Map tuple) {
		// Only absent or null fields are filled; an empty string counts as present. A null default
		// is stored as "".
		String[] requiredFields = getRequiredFields();
		int count = requiredFields.length;
		for (int i = 0; i < count; i++) {
			if (tuple.get(requiredFields[i]) == null) {
				String value = getRequiredFieldValue(requiredFields[i], tuple);
				value = (value == null ? "" : value);
				tuple.put(requiredFields[i], value);
				logDebug("setRequiredFields: set field: " + requiredFields[i] + ", value: " + value);
			}
		}
	}
		
	/**
	 * Unless overriden, the default value for required fields is "NotNull";
	 * Intended to be overriden within derived classes to set value according to the element name.
	 * 
	 * @param field		The name of the field.
	 * @param tuple		The configured tuple object.
	 * @return				Default value for required field.
	 */
	protected String getRequiredFieldValue(String field, Map tuple) {
		return DEFAULT_REQUIRED_FIELD_VALUE;
	}
	/**
	 * Derived classes should override this method to define required fields (tuple hash map keys). Called from setRequiredFields(). 
	 * @return An array of strings containing the field names that are required for the feed file (tuple hash map keys).
	 */
	public String [] getRequiredFields() {
		// A static REQUIRED_FIELDS declared in a subclass hides this one rather than overriding
		// it. Subclasses must override this method for their fields to be used.
		return REQUIRED_FIELDS;
	}
	
	/**
	 * 
	 * @param key
	 * @return a list containing the keys to be used for LSCS tupple
	 * normally only one but there is an exception
	 * when multiple keys map to the same TS EA
	 */
	protected List obtainLscsKeys(String key)
	{
		// The original key is always first. Each non-XPath config entry whose pathToData equals
		// the key, ignoring case, and that is not deploy="false" adds its name. Several matching
		// entries may add the same name twice.
		List<String> resultKeys = new ArrayList<String>();
		resultKeys.add(key);
		
		
		//first let"s check if the EA hasn"t been configured in the XML config file
		List<Element> configElements = getConfigElements();
		if (configElements == null)
		{
			return resultKeys;
		}
		String resultKey = "";
		Iterator confEleIterator = configElements.iterator();
		while (confEleIterator != null && confEleIterator.hasNext()) 
		{
			Element confElement = (Element)confEleIterator.next();
			if ( isXpathElement(confElement) ) 
			{
				continue;
			}
		 	resultKey = getConfigValue(confElement);
			if ( resultKey.compareToIgnoreCase(key) != 0 )
			{
				continue;
			}
			resultKey = getConfigKey(confElement);
			if ( shouldDeploy(confElement) == true )
			{
				resultKeys.add(resultKey);
			}
		}
		
		return resultKeys;
	}
	
	/**
	 * Only a string starting exactly with "<?xml " counts; leading whitespace makes it false.
	 */
	protected boolean isXml(String xmlString)
	{
		boolean isXml = false;
		if (null == xmlString)
		{
			return isXml;
		}
		if (xmlString.startsWith("<?xml "))
		{
			isXml = true;
		}
		return isXml;
	}
	/**
	 * An initialized Document object built from the configuration file associated with this attribute processor
	 */
	private Document mConfigXml = null;
	
	private static final String ATTR_IS_XPATH = "dataSource";
	private static final String ATTR_IS_XPATH_NAME = "xpathDataName";
	private static final String ATTR_NAME = "name";
	/** the xpath to the data in the XML*/
	public static final String ATTR_VALUE = "pathToData";
	private String mConfigFile = null;
	/**
	 * flattening mode to be used.
	 */
	private String mFlatteningMode = null;
	private LiveSiteContext mLiveSiteContext;
	/**
	 * flattening depth to be used.
	 */
	private String mFlatteningDepth = null;
	private CSClient mClient;
	private static final String XML_FILE_EXTN = ".xml";
	
	public String getConfigFile() {
		return mConfigFile;
	}
	
	public void setConfigFile(String configFile) {
		this.mConfigFile = configFile;
	}	
	
	protected List<Element> getConfigElements () {
		if (mConfigXml != null)
		{
			// Only direct children of the root are config entries.
			return mConfigXml.getRootElement().elements();
		}
		return null;
	}
		
	
	/**
	 * Only deployed XPath entries are used. With xpathDataName="true", each matched node is stored
	 * under its unique path; otherwise matches are joined under the entry's name. The file is read
	 * and parsed once per entry.
	 */
	protected void processXmlData(CSFile inputFile, Map tuple)
	{
		// let"s check if the EA hasn"t been configured in the XML config file
		List<Element> configElements = getConfigElements();
		if (configElements == null)
		{
			return;
		}
		String xpath = "";
		Iterator confEleIterator = configElements.iterator();
		while (confEleIterator != null && confEleIterator.hasNext()) 
		{
			Element confElement = (Element)confEleIterator.next();
			if ( shouldDeploy(confElement) == false || 
						isXpathElement(confElement) == false )
			{
				continue;
			}		
			xpath = getConfigValue(confElement);
			if (xpath != null) 
			{
				if (isXpathNameElement(confElement))
				{
					// The "//" prefix lets the configured path match anywhere in the document.
					getAttributes(inputFile, tuple, XPATH_PREFIX + xpath, null);
				}
				else 
				{
					getAttributes(inputFile, tuple, XPATH_PREFIX + xpath, getConfigKey(confElement));
				}
			}
		}
	}
	
	private void getAttributes(CSFile inputFile, Map tuple, String xpath, String keyName)
	{
		try {
			if (null != inputFile) 
			{
				if (inputFile instanceof CSSimpleFile) 
				{
					String xmlData = NodeHelper.readFileData((CSSimpleFile) inputFile);
					Document inputDocument = Dom4jUtils.newDocument(xmlData);
						
					List nodes = inputDocument.selectNodes(xpath);
					String aggrValue = new String();
                                        if (nodes != null) {
					if (keyName != null) 
					{
						// Node texts join with ",", so "a" and "b" give "a,b". Commas inside a
						// text are not escaped, and no match stores "".
						int index = 0;
						while (index < nodes.size()) 
						{
							Node node = (Node) nodes.get(index);
							aggrValue = aggrValue.concat(node.getText());
							index++;
							if (index < nodes.size()) 
							{
								aggrValue = aggrValue.concat(LSCS_SEPERATOR);
							}
						}
						tuple.put(keyName, aggrValue);
						logDebug("getAttributes: added field: " + keyName + ", value: " + aggrValue);
					}
					else 
					{
						for (int index = 0; index < nodes.size(); index++) 
						{
							Node node =  (Node) nodes.get(index);
							String nodePath = node.getUniquePath();
							String nodeValue = node.getText();
							tuple.put(nodePath, nodeValue);
							logDebug("getAttributes: added field: " + nodePath + ", value: " + nodeValue);
						}
					}
                                        }
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Caught Exception, message: " + e.getMessage(), e);
		} 	
	}
	
	/**
	 * Every config element must carry dataSource, and XPath elements also need xpathDataName, or
	 * attribute() returns null and this throws.
	 */
	protected boolean isXpathElement(Element element) 
	{
		boolean isXpath = false;
		String xpathValue = element.attribute(ATTR_IS_XPATH).getText();
		if (xpathValue.compareToIgnoreCase( "Xpath" )== 0)
		{
			isXpath=true;
		}
		return isXpath;
	}
	
	protected boolean isXpathNameElement(Element element) 
	{
		boolean isXpathKey = false;
		String xpathKeyValue = element.attribute(ATTR_IS_XPATH_NAME).getText();
		if (xpathKeyValue.compareToIgnoreCase( "true" )== 0)
		{
			isXpathKey = true;
		}
		return isXpathKey;
	}
	
	protected String getConfigKey(Element element) 
	{
		return element.attribute(ATTR_NAME).getText();
	}
	protected String getConfigValue(Element element) 
	{
		return element.attribute(ATTR_VALUE).getText();
	}	
	/**
	 * 
	 * @param input input text
	 * @return the taxonomy id in this text or null
	 */
	protected String getTaxonomyId(String input) 
	{
		// Returns the id part of the first line that contains ":/".
		if (input != null && !"".equals(input.trim()) ) 
		{
			String [] nodeIdStrings = input.split("\n");
			// Persist pattern
			Matcher m = TAXONOMY_NODE_ID_PATTERN.matcher("");
			for(int i = 0; i < nodeIdStrings.length; i++) 
			{
				nodeIdStrings[i] = nodeIdStrings[i].trim();
				m.reset(nodeIdStrings[i]);
				logDebug("nodeIdString[" + i + "]: " + nodeIdStrings[i]);
				if (m.matches()) 
				{
					return m.group(1).trim();
				} 
			}
		}		
		return null;
	}	
	/**
	 * Splits a newline separated list of taxonomy node ids into a list.
	 * @param nodeIdString	A newline separated list of taxonomy node ids.
	 * @return A list holding one entry per line of the input
	 */
	protected List buildTaxonomyPairs(String nodeIdString) 
	{
		// Lines keep their surrounding whitespace, and blank lines in between stay as empty
		// entries.
		List taxonomyNodes = new ArrayList();
		if (nodeIdString != null && !"".equals(nodeIdString.trim()) ) 
		{
                  String[] nodeIdStrings = nodeIdString.split("\n");
			for (int index = 0; index < nodeIdStrings.length; index++) 
                        { 
				taxonomyNodes.add(index, nodeIdStrings[index]);
			}
		}
		return taxonomyNodes;
	}
	/**
	 * Process each Extended Attribute on the file
	 * @param inputFile
	 * @param tuple
	 */
	protected void processStandardEAs(CSSimpleFile inputFile, Map tuple)
	{
		try {
			String areaVpath = (String)tuple.get("area");
			String taxonomyFlatteningMode = StringUtils.defaultIfEmpty(getFlatteningMode(), "");
			// ".*" lists every EA; hidden names and names the configuration does not deploy are
			// skipped.
			CSNameSizePair[] eas = inputFile.getExtendedAttributeNames(".*");
			for (int cnt = 0; cnt < eas.length; cnt++) {
				String stdKey = eas[cnt].getName();
				String stdVal = NodeHelper.getStringEA(inputFile, stdKey);
				if ( (!FileAttributeContext.isHiddenName(stdKey)) && (shouldDeploy(stdKey)) ) 
				{
					Map categoryMap = null;
					// ContentType and ContentCategories are put straight into the tuple. This
					// replaces any earlier value and skips the configured alias keys that other
					// EAs get through addKeyValue.
					if(stdKey.compareToIgnoreCase(CONTENT_TYPE_EA) == 0 ) {
						//flatten this ea
						String contentTypeId = "";
						if(null != stdVal && !"".equals(stdVal.trim())){
							// Keeps the text before the first colon, e.g. "abc12345:/Types/News"
							// gives "abc12345". A value without a colon is used unchanged.
							contentTypeId = stdVal.replaceFirst("(.*?)\\:.*" ,"$1");
						}
						String categoryString = aggregateFlattenedCategoryString(contentTypeId, areaVpath, taxonomyFlatteningMode);
						tuple.put(stdKey, categoryString);
					}
					else if(stdKey.compareToIgnoreCase(CONTENT_CATEGORIES_EA) == 0 ) { //if contenentcategories
						//for each category flatten its flattened form
						categoryMap = buildTaxonomyNodeMap(stdVal);
						StringBuffer aggrValue = new StringBuffer();
						for (Iterator i = categoryMap.keySet().iterator(); i.hasNext();) {
				                String category = (String)i.next();
				                String categoryString = aggregateFlattenedCategoryString(category, areaVpath, taxonomyFlatteningMode);
				                aggrValue.append(categoryString);
				            }
				        tuple.put(stdKey, aggrValue.toString());
				        logDebug("processStandardEAs: added field: " + stdKey + ", value: " + aggrValue);
					} else {
						//add the key only if it is a taxonomy id
						categoryMap = buildTaxonomyNodeMap(stdVal);
						if (!categoryMap.isEmpty()) {
							//append all keys
							StringBuffer aggrValue = new StringBuffer();
							// The first invalid id stops the loop and keeps the original EA value,
							// so flattened output is used only when every id in the value is
							// valid.
							boolean isValidCategory = false;
							for (Iterator i = categoryMap.keySet().iterator(); i.hasNext();) {
								String category = (String)i.next();
								//taxonomy ids are base-36 numbers of at least 8 characters
								isValidCategory = isValidCategory(category);
								if (!isValidCategory) {
									break;
								}
								String categoryString = aggregateFlattenedCategoryString(category, areaVpath, taxonomyFlatteningMode);
								aggrValue.append(categoryString);
							}
							//add to tuple only if valid values
							if (isValidCategory) {
								addKeyValue(stdKey, aggrValue.toString(), tuple);
								continue;
							} else { //not valid then keep the original value
								addKeyValue(stdKey, stdVal, tuple);
								continue;
							}
						} else {
							addKeyValue(stdKey, stdVal, tuple);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Caught Exception, message: " + e.getMessage(), e);
		}
	}

	/**
	 * Flattening runs only when mode, category and depth are all non-empty. Otherwise the raw id
	 * plus a newline is returned, so ids concatenate as "id1\nid2\n". If the second lookup fails,
	 * its fallback discards any result of the first and returns the bare id without a newline.
	 */
	private String aggregateFlattenedCategoryString(
			String category,
			String areaVpath,
			String taxonomyFlatteningMode) {
		String aggregatedFlattenedCategoryString = "";
		String depth = getFlatteningDepth();
		//taxonomy flattening is on
		if (!StringUtils.isEmpty(taxonomyFlatteningMode)
				&& !StringUtils.isEmpty(category)
				&& !StringUtils.isEmpty(depth)) {			
			//perform the flattening and build the flattened category id string for this category.
			try
			{
				aggregatedFlattenedCategoryString = TaxonomyDataFetcherDelegate.getFlattenedCategoryIdAsString(areaVpath, category, depth, taxonomyFlatteningMode, mLiveSiteContext);
			}
			catch(TaxonomyServiceException e)
			{
				logWarning("Exception occured while flattening category " + category + " : " + e.getMessage());
				aggregatedFlattenedCategoryString = category;
			}
			try
			{
				aggregatedFlattenedCategoryString = TaxonomyDataFetcherDelegate.getCategoryWithPaths(areaVpath, aggregatedFlattenedCategoryString, mLiveSiteContext);
			}
			catch(TaxonomyServiceException e)
			{
				logWarning("Exception occured while adding paths to  categoryids " + category + " : " + e.getMessage());
				aggregatedFlattenedCategoryString = category;
			}
		}
		else {
			aggregatedFlattenedCategoryString = category+ "\n";
		}
		return aggregatedFlattenedCategoryString;
	}
	
	/**
	 * Accepts ids of at least 8 characters that parse as a base-36 long. A leading sign passes
	 * parseLong. Values beyond the long range, which includes some 13-character ids and all longer
	 * ones, are rejected.
	 */
	private boolean isValidCategory(String categoryId) 
	{
		boolean isValid = false;
		if(categoryId.length() < 8) {
			return false;
		}
		try {
			Long.parseLong(categoryId, 36);
			isValid = true;
        } 
        catch (NumberFormatException ex) 
        {
        	logDebug("isValidCategory: category id: "+categoryId+"is not a valid taxonomy category.");
        }
        return isValid;
	}
	
	/**
	 * The value variable carries across keys. If "a" already holds "x" and the new value is "y",
	 * "a" gets "x,y", and every later alias key starts from "x,y" rather than "y". A value equal
	 * to the stored one, ignoring case, is not repeated.
	 */
	private void addKeyValue(String key, String value, Map tuple) {
		List keys= obtainLscsKeys(key);
		if (keys.isEmpty()) {
			return;
		}
		Iterator keysItr = keys.iterator();
		while (keysItr != null && keysItr.hasNext()) {
			String tmpKey = (String)keysItr.next();
			if (tuple.containsKey(tmpKey) && tuple.get(tmpKey).toString().compareToIgnoreCase(value) != 0)
			{
				value = tuple.get(tmpKey) + LSCS_SEPERATOR + value;
			}
			tuple.put(tmpKey, value);
			logDebug("processStandardEAs: added field: " + tmpKey + ", categoryId: " + value);
		}
	}

	
	/**
	 * The configuration and LiveSite context load only when both a config file name and a client
	 * are set, so setConfigFile and setFieldMappingPath must be called first. Mapping path "lscs"
	 * and file "news" read "<webroot>/WEB-INF/conf/lscs/news.xml". Without a loaded configuration,
	 * getConfigElements returns null.
	 */
	public void init(CSClient client) 
	{
		mClient = client;
		if ( mConfigFile != null && mClient != null  )
		{
				TeamsiteConfig.init( client );
			
	  			String configParentDirPath = TeamsiteConfig.getWebRoot() + "/WEB-INF/conf/" + mFieldMappingPath;
				mConfigXml = Dom4jUtils.newDocument(new File(configParentDirPath + "/" + mConfigFile + XML_FILE_EXTN));
				
				mLiveSiteContext = LiveSiteContext.getInstance(mClient);
		}	
	}
	private String mFieldMappingPath = "";
	/**
	 * 
	 * @param relativePath the base directory for the field mapping configuration
	 */
	public void setFieldMappingPath(String relativePath)
	{
		this.mFieldMappingPath = relativePath;
	}
	/**
	 * 
	 * @return field mapping path
	 */
	public String getFieldMappingPath()
	{
		return mFieldMappingPath;
	}
	private static final String  ATTR_DEPLOY = "deploy";
	/**
	 * 
	 * @param fieldElement the config element telling whether to deploy the field or not
	 * @return false only if the element's deploy attribute is "false"
	 */
	private boolean shouldDeploy(Element fieldElement)
	{
		boolean shouldDeploy = true;
		String deployValue = fieldElement.attributeValue(ATTR_DEPLOY);
		if ( null != deployValue )
		{
			if ( deployValue.compareToIgnoreCase("false") == 0 )
			{
				shouldDeploy = false;
			}
		}
		return shouldDeploy;
	}
	/**
	 * With no configuration loaded this returns false, so processStandardEAs writes no extended
	 * attributes at all. Once a configuration is loaded, a name it does not list is deployed, and
	 * a listed name is deployed if any matching entry lacks deploy="false".
	 */
	private boolean shouldDeploy(String keyName)
	{
		boolean shouldDeploy = false;
		String tmpKey = "";
		int numEntries = 0;
		List<Element> configElements = getConfigElements();
		if (configElements == null)
		{
			return shouldDeploy;
		}
		Iterator confEleIterator = configElements.iterator();
		while (confEleIterator != null && confEleIterator.hasNext()) 
		{
			Element confElement = (Element)confEleIterator.next();
			tmpKey = confElement.attributeValue(ATTR_VALUE);
			if ( tmpKey == null || tmpKey.compareToIgnoreCase(keyName) != 0 )
			{
				continue;
			}
			++numEntries;
			shouldDeploy = shouldDeploy(confElement);
			if ( shouldDeploy == true )
			{
				break;
			}
		}
		if ( numEntries == 0 )
		{
			shouldDeploy = true;
		}
		return shouldDeploy;
	}
	/**
	 * set the flattening mode
	 */
	public void setFlatteningMode(String flatteningMode) {
		this.mFlatteningMode = flatteningMode;
	}
	/**
	 * get the flattening mode
	 */
	public String getFlatteningMode() {
		return mFlatteningMode;
	}
	
	/**
	 * set the flattening depth
	 */
	public void setFlatteningDepth(String flatteningDepth) {
		this.mFlatteningDepth = flatteningDepth;
	}
	/**
	 * get the flattening depth
	 */
	public String getFlatteningDepth() {
		return mFlatteningDepth;
	}
	
}
