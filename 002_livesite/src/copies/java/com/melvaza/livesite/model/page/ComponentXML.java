package com.melvaza.livesite.model.page;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.model.property.OptimizedGroup;
import com.melvaza.livesite.model.property.Property;
import com.melvaza.livesite.model.property.PropertyError;
import com.melvaza.livesite.model.property.PropertyFactory;
import com.melvaza.livesite.model.property.PropertyGroup;
import com.melvaza.livesite.model.util.ComponentXMLUpdater;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.model.component.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * ComponentXML is the base abstract class for all component types that are
 * modeled using xml. The underlying component XML data is held as a dom4j
 * element.
 * 
 */
public abstract class ComponentXML extends Component implements PropertyParentIfc, DependantURIHolderIfc {
	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The Constant CHANGED.
	 */
	protected static final String CHANGED = "Changed";
	/**
	 * The Constant SELECT_GENERATORS.
	 */
	public static final String SELECT_GENERATORS = "Datum/Generator | Group/Datum/Generator";
	/**
	 * The Constant SELECT_PROPERTY_PREFIX.
	 */
	public static final String SELECT_PROPERTY_PREFIX = "Datum/PropertyPrefix | Group/Datum/PropertyPrefix";

	/** The m component xml. */
	protected Element mComponentXml = null;

	/**
	 * the RuntimePageComponent that this object belongs to
	 */
	private RuntimePageComponent mParent = null;
	/** The m site. */
	protected transient EndUserSite mSite = null;

	/** The m file. */
	protected transient FileDal mFile = null;

	/** XPath of the external parameters element. */
	protected static final String EXTERNAL_PARAMETERS = "External/Parameters";

	/** XPath of the external constants element. */
	protected static final String EXTERNAL_CONSTANTS = "External/Constants";

	/**
	 * Instantiates a new component xml.
	 * 
	 * @param xml
	 *            the xml
	 */
	public ComponentXML(String xml) {
		// Only the root element of the parsed document is kept. Site and file dal stay null until
		// setSite and setFileDal are called, and properties built before that receive nulls.
		mComponentXml = Dom4jUtils.newDocument(xml).getRootElement();
	}

	/**
	 * The given element is kept as is, not copied, so edits made through this object change the
	 * caller's tree.
	 */
	public ComponentXML(Element xml) {
		mComponentXml = xml;
	}

	/**
	 * Clone ctor
	 * 
	 * @param that
	 *            ComponentXML being cloned
	 */
	public ComponentXML(ComponentXML that) {
		super(that);
		// The clone shares the same dom4j element and parent, so xml edits through either object
		// show in both. Site, file dal and updater are not carried over.
		mComponentXml = that.mComponentXml;
		mParent = that.mParent;
	}

	/**
	 * Sets the site.
	 * 
	 * @param site
	 *            the new site
	 */
	public void setSite(EndUserSite site) {
		mSite = site;
	}

	/**
	 * Sets the file.
	 * 
	 * @param file
	 *            the new file dal
	 */
	public void setFileDal(FileDal file) {
		mFile = file;
	}

	/**
	 * Gets the file.
	 * 
	 * @return the file
	 */
	public FileDal getFileDal() {
		return mFile;
	}

	/**
	 * Gets the component.
	 * 
	 * @return the component
	 */
	public RuntimePageComponent getComponent() {
		return mParent;
	}

	/**
	 * Sets the component.
	 * 
	 * @param pc
	 *            the new component
	 */
	public void setComponent(RuntimePageComponent pc) {
		mParent = pc;
	}

	public Element getElement() {
		return mComponentXml;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.melvaza.livesite.runtime.model.component.Component#getBaseExternalDocument(com.melvaza.livesite.runtime.RequestContext)
	 */
	protected Document getBaseExternalDocument(RequestContext context) {
		// This works on a copy, so request parameters never land in mComponentXml. The XPaths
		// below are document-relative and only match when the root element is named Data.
		Document docBase = Dom4jUtils.newDocument();
		// copy component xml into our working xml
		docBase.add(mComponentXml.createCopy());
		// check for the existance of the "/Data/External/Parameters" Element
		// which we will use for outputing our
		// parameters
		Element parameters = (Element) docBase.selectSingleNode("Data/External/Parameters");
		// if it doesn't exist we will create it
		if (null == parameters) {
			// This is reached only when Parameters is absent. An existing External is reused so
			// that a second one is not added.
			Element node = (Element) docBase.selectSingleNode("Data/External");
			//if /Data/External doesn't exist create it
			if (null==node){
				// When the root is not named Data, both lookups miss, and External/Parameters is
				// added under whatever the root is.
				parameters = docBase.getRootElement()
				.addElement("External").addElement("Parameters");
			}else{
				//otherwise add /Data/External/Parameters
				parameters = node.addElement("Parameters");
			}
			
		}
		// Request parameters are written only into the working copy returned to the caller.
		emitParameterHash(parameters, context.getParameters());

		return docBase;
	}

	/**
	 * Gets the properties.
	 * 
	 * @param xpath
	 *            the xpath
	 * @return the properties
	 */
	protected List getProperties(String xpath) {
		// get all the elements selected by the xpath
		List<Element> properties = mComponentXml.selectNodes(xpath);

		// Elements are handled in document order. Any element not named Group is passed to
		// PropertyFactory.getProperty as a Datum, whatever its name.
		List props = new ArrayList(properties.size());
		// iterate through each of the "Datum" elements
		Iterator<Element> i = properties.iterator();
		while (i.hasNext()) {
			Element e = (Element) i.next();
			// we need to see if we're dealing with a Datum or a Group
			if (e.getName().equals("Group")) {
				PropertyFactory.addToOptimizedGroup(props, new PropertyGroup(this, e, mSite, mFile));
			} else {
				// we construct a Property object for each "Datum" element
				PropertyFactory.addToOptimizedGroup(props, PropertyFactory.getProperty(this, e, mSite, mFile));
			}
		}

		// return our list back
		return props;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.melvaza.livesite.model.PropertyParentIfc#hasProperties()
	 */
	public abstract boolean hasProperties();

	/**
	 * Gets the property.
	 * 
	 * @param id
	 *            the id
	 * @return the property
	 */
	public Property getProperty(String id) {
		// Searches exposed properties in order and stops at the first non-null match. Returns null
		// when no id matches.
		BaseProperty property;
		Property p = null;
		Iterator<BaseProperty> i = (Iterator<BaseProperty>) getExposedProperties().iterator();
		while (i.hasNext() && p == null) {
			property = i.next();
			if (property.getType().equals("Group")) {
				p = ((PropertyGroup) property).getProperty(id);
			}
			if (property instanceof OptimizedGroup) {
				p = ((OptimizedGroup) property).getProperty(id);
			} else {
				if (property.getID().equals(id)) {
					p = (Property) property;
				}
			}
		}
		return p;
	}

	/**
	 * Unlike getProperty, plain Groups are not searched into. Only optimized groups and top-level
	 * ids are checked, and the result is not cast to Property.
	 */
	public BaseProperty getRootProperty(String id) {
		BaseProperty property;
		BaseProperty p = null;
		Iterator i = getExposedProperties().iterator();
		while (i.hasNext() && p == null) {
			property = (BaseProperty) i.next();
			if (property instanceof OptimizedGroup) {
				p = ((OptimizedGroup) property).getProperty(id);
			} else {
				if (property.getID().equals(id)) {
					p = property;
				}
			}
		}
		return p;
	}

	/**
	 * Gets the next sibling.
	 * 
	 * @param id
	 *            the id
	 * @return the next sibling
	 */
	public BaseProperty getNextSibling(String id) {
		// The id must resolve through getBaseProperty, because its element is used directly.
		BaseProperty p = getBaseProperty(id);
		// This picks the nearest following element of any name. Only Group and Datum become
		// properties; any other element yields null.
		Element eNext = (Element) p.getElement().selectSingleNode("following-sibling::*[1]");
		BaseProperty next = null;
		if (null != eNext) {
			if (eNext.getName().equals("Group")) {
				next = new PropertyGroup(this, eNext, mSite, mFile);
			} else if (eNext.getName().equals("Datum")) {
				next = PropertyFactory.getProperty(this, eNext, mSite, mFile);
			}
		}
		return next;
	}

	/**
	 * Gets the prev sibling.
	 * 
	 * @param id
	 *            the id
	 * @return the prev sibling
	 */
	public BaseProperty getPrevSibling(String id) {
		BaseProperty p = getBaseProperty(id);
		// Unlike getNextSibling, every non-Group element is passed to PropertyFactory as a Datum.
		Element ePrev = (Element) p.getElement().selectSingleNode("preceding-sibling::*[1]");
		BaseProperty prev = null;
		if (null != ePrev) {
			if (ePrev.getName().equals("Group")) {
				prev = new PropertyGroup(this, ePrev, mSite, mFile);
			} else {
				prev = PropertyFactory.getProperty(this, ePrev, mSite, mFile);
			}
		}
		return prev;
	}

	/**
	 * Gets the base property.
	 * 
	 * @param id
	 *            the id
	 * @return the base property
	 */
	public BaseProperty getBaseProperty(String id) {
		// This searches all properties, not only exposed ones, and the first match wins. Returns
		// null when nothing matches.
		BaseProperty prop = null;
		Iterator<BaseProperty> i = getProperties().iterator();
		while (i.hasNext() && prop == null) {
			BaseProperty property = i.next();
			if (property instanceof OptimizedGroup) {
				prop = ((OptimizedGroup) property).getBaseProperty(id);
			} else if (property.getID().equals(id)) {
				prop = property;
			} else if (property.getType().equals("Group")) {
				prop = ((PropertyGroup) property).getProperty(id);
			}
		}
		return prop;
	}

	/**
	 * Find datum element by id.
	 * 
	 * @param id
	 *            the id
	 * @return the element
	 */
	public Element findDatumElementById(String id) {
		// get all the Elements
		Iterator<Element> it = mComponentXml.selectNodes(".//Datum").iterator();
		// iterate through the Elements
		while (it.hasNext()) {
			Element e = (Element) it.next();
			// break as soon as we find the first matching node
			if (StringUtils.defaultString(e.attributeValue("ID"), "").equals(id)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Gets the dependent properties.
	 * 
	 * @param id
	 *            the id
	 * @return the dependent properties
	 */
	public List getDependentProperties(String id) {
		// The search is depth-first, and each match is followed by its own dependents. For
		// example, if B names A as source and C names B, the result for A is [B, C]. SourceID
		// references must not form a cycle, since nothing here tracks visited ids. A Datum reached
		// by two paths is listed twice.
		LinkedList properties = new LinkedList();
		// get all the Elements
		Iterator<Element> it = mComponentXml.selectNodes(".//DatumParameter").iterator();
		// iterate through the Elements
		while (it.hasNext()) {
			Element e = (Element) it.next();
			String sourceId = e.attributeValue("SourceID");
			if (null != sourceId && sourceId.equals(id)) {
				// The parent of the DatumParameter is the owning Datum. The factory must return a
				// Property for it.
				Property property = (Property) PropertyFactory.getProperty(this, e.getParent(), mSite, mFile);
				properties.add(property);
				List subProps = getDependentProperties(property.getID());
				for (int j = 0; j < subProps.size(); j++) {
					properties.add(subProps.get(j));
				}
			}
		}
		return properties;
	}

	/**
	 * Checks for dependent properties.
	 * 
	 * @param id
	 *            the id
	 * @return true, if checks for dependent properties
	 */
	public boolean hasDependentProperties(String id) {
		// Only direct dependents are checked, and the loop stops at the first one.
		boolean has = false;
		// get all the Elements
		Iterator<Element> it = mComponentXml.selectNodes(".//DatumParameter").iterator();
		// iterate through the Elements
		while (it.hasNext()) {
			Element e = (Element) it.next();
			String sourceId = e.attributeValue("SourceID");
			if (null != sourceId && sourceId.equals(id)) {
				has = true;
				break;
			}
		}
		return has;
	}

	/**
	 * Clears the changed flag from the component xml.
	 */
	public void clearChanged() {
		// get all the elements
		List nodes = mComponentXml.selectNodes(".//*");
		// iterate through the elements
		Iterator<Element> it = nodes.iterator();
		while (it.hasNext()) {
			Element e = (Element) it.next();
			e.addAttribute(CHANGED, null);
		}
	}

	/**
	 * Gets the xML.
	 * 
	 * @return the xML
	 */
	public String getXML() {
		return getXML(false);
	}

	/**
	 * Gets the xML.
	 * 
	 * @param pretty
	 *            the pretty
	 * @return the xML
	 */
	public String getXML(boolean pretty) {
		return Dom4jUtils.toString(mComponentXml, pretty);
	}

	/**
	 * Gets the edits the xml.
	 * 
	 * @return the edits the xml
	 */
	public String getEditXML() {
		// This has a side effect: Changed flags are removed from the live xml before it is
		// serialized.
		clearChanged();
		return getXML(true);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
		try {
			mParent = null;
		} finally {
			super.finalize();
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return Dom4jUtils.toString(mComponentXml);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.melvaza.livesite.model.page.DependantURIHolderIfc#getDependantURIs(com.melvaza.livesite.model.EndUserSite)
	 */
	public Set<DependentURI> getDependantURIs(EndUserSite site) {
		// Every top-level property must implement DependantURIHolderIfc, or the cast throws. The
		// set drops duplicate URIs.
		Set<DependentURI> dependantURIs = new HashSet<DependentURI>();
		Iterator i = getProperties().iterator();
		while (i.hasNext()) {
			DependantURIHolderIfc uriHolder = (DependantURIHolderIfc) i.next();
			dependantURIs.addAll(uriHolder.getDependantURIs(site));
		}
		return dependantURIs;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.melvaza.livesite.model.page.DependantURIHolderIfc#updateReferences(com.melvaza.livesite.model.EndUserSite,
	 *      java.util.Map)
	 */
	public boolean updateReferences(EndUserSite site, Map<String, String> paths) {
		// Every property is visited even after one reports a change, so all references get
		// updated.
		boolean update = false;
		Iterator i = getProperties().iterator();
		while (i.hasNext()) {
			DependantURIHolderIfc duh = (DependantURIHolderIfc) i.next();
			if (duh.updateReferences(site, paths)) {
				if (!update) {
					update = true;
				}
			}
		}
		return update;
	}

	/**
	 * Updates this component's xml using the updater of the provided
	 * ComponentXML.
	 * 
	 * @param changeTo
	 *            ComponentXML
	 * @param override
	 *            Follow what the proposed ComponentXML has for override value
	 *            on properties when updating
	 */
	public void updateFromBase(ComponentXML changeTo, boolean override) {
		// The updater belongs to changeTo, and the changes are written into this component's
		// element.
		changeTo.getUpdater().update(mComponentXml, override);
	}

	protected ComponentXMLUpdater mUpdater = null;

	/**
	 * Creates the ComponentXMLUpdater
	 * 
	 * @return ComponentXMLUpdater
	 */
	public ComponentXMLUpdater getUpdater() {
		// The updater is built once over the current element and then cached for later calls.
		if (mUpdater == null) {
			mUpdater = new ComponentXMLUpdater(mComponentXml);
		}
		return mUpdater;
	}

	/**
	 * Validates the xml by verifying that the root eleemnt matches the type of
	 * property being created.
	 * 
	 * @param name
	 *            the name
	 * @param xml
	 *            the xml
	 * @return true, if validate node name
	 */
	public static boolean validateNodeName(String name, String xml) {
		// make sure that the xml for this property has the correct root
		// element.
		try {
			// Any parse failure, including malformed xml, yields false instead of an exception.
			// Names are compared exactly.
			Document dom = Dom4jUtils.newDocument(xml);
			return dom.getRootElement().getName().equals(name);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Validates the properties and returns the list of errors found.
	 * 
	 * @return the validation list
	 */
	public List validateProperties() {
		// Every failure is wrapped in a RuntimeException. Errors are gathered into the list rather
		// than thrown.
		try {
			// create an array to contain the list of errors found
			List l = new ArrayList();
			// get a list of the properties for this component
			List props = getProperties();
			// iterate through the properties and validate them
			Iterator<BaseProperty> i = props.iterator();
			while (i.hasNext()) {
				BaseProperty bp = (BaseProperty) i.next();
				// A top-level optimized group always adds an error keyed by its clone group id,
				// and it is still validated afterwards.
				if (bp instanceof OptimizedGroup) {
					l.add(new PropertyError(new String[] { bp.getCloneGroupID() },
							"ComponentProperties.Error.Validation.optigroup"));
				}
				bp.validate(l);
			}
			// validate the replicant source
			validateReplicantSource(l);
			return l;
		} catch (Exception e) {
			throw new RuntimeException("failed to validate properties", e);
		}
	}

	/**
	 * Validate replicant source.
	 * 
	 * @param l
	 *            the list of errors
	 */
	private void validateReplicantSource(final List l) {
		// get all elements with replicant source id attributes
		List nodes = mComponentXml.selectNodes(".//*[@ReplicantSourceID]");
		// iterate through the nodes
		Iterator<Element> it = nodes.iterator();
		// An error is added for each element whose ReplicantSourceID names no element with that ID
		// anywhere under the component xml.
		while (it.hasNext()) {
			Element e = (Element) it.next();
			// if we can't find the matching xpath for the ReplicantSourceID
			// attribute
			if (mComponentXml.selectSingleNode(".//*[@ID='" + e.attributeValue("ReplicantSourceID", "") + "']") == null) {
				// add the error to the list of errors for the property
				l.add(new PropertyError(new String[] { e.attributeValue("ID") },
						"ComponentProperties.Error.Validation.repsource"));
			}
		}
	}

	/**
	 * Execute generator.
	 */
	public void executeGenerator() {
		// This only logs a mismatch; processing continues either way.
		if (mLogger.isDebugEnabled() && !mComponentXml.getName().equals("Data")) {
			mLogger.debug("mComponentXml root element is not Data: " + mComponentXml.asXML());
		}

		// first evaluate property prefixes because they may be used by
		// datasource code
		processPropertyPrefix(mComponentXml.selectNodes(SELECT_PROPERTY_PREFIX));
		// if any property has a generator, process it now
		processGenerator(mComponentXml.selectNodes(SELECT_GENERATORS), mSite, mFile);

	}

	/**
	 * The path is relative to the component root. Returns null when absent, and the same holds for
	 * the two getters below.
	 */
	public Element getConstantsRoot() {
		return (Element) mComponentXml.selectSingleNode(EXTERNAL_CONSTANTS);
	}

	public Element getParametersRoot() {
		return (Element) mComponentXml.selectSingleNode(EXTERNAL_PARAMETERS);
	}

	public Element getExternalRoot() {
		return (Element) mComponentXml.selectSingleNode("External");
	}

	/**
	 * Property ids are flattened into one map, and a later property with the same id replaces an
	 * earlier one. Optimized groups are not keyed themselves. Only one level inside groups is
	 * expanded, so deeper nesting is not listed.
	 */
	public Map getExposedPropertyMap() {
		BaseProperty property;
		BaseProperty child;
		BaseProperty groupChild;

		Map propertyMap = new HashMap();
		Iterator<BaseProperty> i = getExposedProperties().iterator();
		while (i.hasNext()) {
			property = (BaseProperty) i.next();

			// If this property is in an optimized group, traverse the
			// properties within the optimized group.
			if (property instanceof OptimizedGroup) {
				Iterator<BaseProperty> j = ((OptimizedGroup) property).getProperties().iterator();
				while (j.hasNext()) {
					// Check if the child is a group, if so add all the
					// children of the group to the list.
					child = j.next();
					if (child.getType().equals("Group")) {
						propertyMap.put(child.getID(), child);
						Iterator y = ((PropertyGroup) child).getProperties().iterator();
						while (y.hasNext()) {
							groupChild = (BaseProperty) y.next();
							propertyMap.put(groupChild.getID(), groupChild);
						}
					} else {
						propertyMap.put(child.getID(), child);
					}
				}
			}
			// If the property is not part of an optimized group add it to the
			// list.
			else {
				propertyMap.put(property.getID(), property);
				// If its a group then add all the children to the list.
				if (property.getType().equals("Group")) {
					Iterator<BaseProperty> j = ((PropertyGroup) property).getProperties().iterator();
					while (j.hasNext()) {
						child = j.next();
						// If the child is an optimized group get the
						// properties.
						if (child instanceof OptimizedGroup) {
							OptimizedGroup optiGroup = (OptimizedGroup) child;
							Iterator<Property> x = optiGroup.getProperties().iterator();
							while (x.hasNext()) {
								Property childProperty = x.next();
								propertyMap.put(childProperty.getID(), childProperty);
							}
						} else {
							propertyMap.put(child.getID(), child);
						}
					}
				}
			}
		}
		return propertyMap;
	}

	/**
	 * Loops through the properties of this component to see whether we have
	 * an optimized property group, or a property parent that directly
	 * contains an optimized property group.
	 * 
	 * @return boolean
	 */
	public boolean isOptimized() {
		// Only two levels are checked: top-level properties and the direct children of property
		// parents.
		Iterator<BaseProperty> it = getProperties().iterator();
		while (it.hasNext()) {
			BaseProperty prop = it.next();
			if (prop instanceof OptimizedGroup) {
				return true;
			}
			if (prop instanceof PropertyParentIfc) {
				Iterator<BaseProperty> it2 = ((PropertyParentIfc) prop).getProperties().iterator();
				while (it2.hasNext()) {
					BaseProperty subProp = (BaseProperty) it2.next();
					if (subProp instanceof OptimizedGroup) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Gather all the BaseProperty that are of type OptimizedGroup in the
	 * collection 'output'.
	 * 
	 * @param output
	 *            Collection
	 */
	public void getOptimizedProperties(List output) {
		// Results are appended to output without clearing it. The children of a top-level
		// optimized group are not searched.
		Iterator<BaseProperty> it = getProperties().iterator();
		while (it.hasNext()) {
			BaseProperty prop = it.next();
			if (prop instanceof OptimizedGroup) {
				output.add(prop);
			} else if (prop instanceof PropertyParentIfc) {
				Iterator<BaseProperty> it2 = ((PropertyParentIfc) prop).getProperties().iterator();
				while (it2.hasNext()) {
					BaseProperty subProp = (BaseProperty) it2.next();
					if (subProp instanceof OptimizedGroup) {
						output.add(subProp);
					}
				}
			}
		}
	}

}
