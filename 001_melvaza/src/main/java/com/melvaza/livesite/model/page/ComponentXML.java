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

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Representation of Component XML for a Component.
 */
public abstract class ComponentXML extends Component implements PropertyParentIfc, DependantURIHolderIfc {
    /**
     * serial version id
     */
    private static final long serialVersionUID = 1L;
    /**
     * Attribute marking a changed element
     */
    protected static final String CHANGED = "Changed";
    /**
     * XPATH with query for the Generator elements of properties.
     */
    public static final String SELECT_GENERATORS =
            "Datum/Generator | Group/Datum/Generator";

     /**
    * XPATH with query for the PropertyPrefix elements of properties.
    */
    public static final String SELECT_PROPERTY_PREFIX =
            "Datum/PropertyPrefix | Group/Datum/PropertyPrefix";

    /**
     * Representation of Component XML string.
     */
    protected Element mComponentXml = null;

    /**
     * Defines the ComponentXML 1 to 1 mapping to the Runtime Component
     */
    private RuntimePageComponent mParent = null;

    /**
     * Site reference for building localized edit pages
     */
    protected transient EndUserSite mSite = null;

    /**
     * File reference for building localized edit pages
     */
    protected transient FileDal mFile = null;

    /**
     * XPATH with query for the ExternalParameters element
     */
    protected static final String EXTERNAL_PARAMETERS = "External/Parameters";

        /**
     * XPATH with query for the ExternalConstants element
     */
    protected static final String EXTERNAL_CONSTANTS = "External/Constants";

    /**
     * Utility for performing update operations
     */
    protected ComponentXMLUpdater mUpdater = null;

    /**
     * Base class constructor.
     *
     * @param xml of Component XML.
     */
    public ComponentXML(String xml) {
        // Only the root element is kept; it stays attached to the newly parsed document.
        mComponentXml = Dom4jUtils.newDocument(xml).getRootElement();
    }

    /**
     * Base class constructor.
     *
     * @param xml of Component XML.
     */
    public ComponentXML(Element xml) {
        // Stored by reference, not copied: outside changes to this element change this object.
        mComponentXml = xml;
    }

    /**
    * Base Constructor
    */
    public ComponentXML(ComponentXML that)
    {
        super(that);
        // The element and parent are shared, not copied. Site, file and updater start as null in
        // the copy, and the updater is rebuilt lazily over the shared element.
        this.mComponentXml = that.mComponentXml;
        this.mParent = that.mParent;
    }

    /**
     * Method to set the end user site
     *
     * @param site The site to be set
     *
     */
    public void setSite(EndUserSite site) {
        mSite = site;
    }

    /**
     * Method to set the file
     *
     * @param file The file to be set
     *
     */
    public void setFileDal(FileDal file) {
        mFile = file;
    }

    /**
     * Method to get the file
     *
     *
     */
    public FileDal
    getFileDal()
    {
        return mFile;
    }


    /**
     * Get the component reference
     *
     *
     */
    public RuntimePageComponent
    getComponent()
    {
        return mParent;
    }

    /**
     * Set the component reference
     *
     *
     */
    public void
    setComponent(RuntimePageComponent pc)
    {
        mParent = pc;
    }

    /**
     * Get the root element of this component's XML DOM
     */
    public Element
    getElement()
    {
        return mComponentXml;
    }

    /**
     * This method is used to return the external constants/parameters along with the base
     * Data document.  This accepts a RequestContext objet parameter which will be used
     * to append the runtime parameters to the data document.
     *
     * @return Document The base Data Document.
     */
    protected Document
    getBaseExternalDocument(RequestContext context)
    {
        // Works on a copy so request parameters never end up in the stored XML.
        Document docBase = Dom4jUtils.newDocument();
        docBase.add(mComponentXml.createCopy());

        // These paths are resolved from the document, so they only match when the root element is
        // named Data. With any other root, a new External/Parameters is added under the root.
        Element parameters =
                (Element)docBase.selectSingleNode("Data/External/Parameters");

        if (null == parameters) {
            Element node = (Element) docBase.selectSingleNode("Data/External");
            if (null == node) {
                parameters = docBase.getRootElement().addElement("External")
                        .addElement("Parameters");
            } else {
                parameters = node.addElement("Parameters");
            }
        }
        // context must not be null.
        emitParameterHash(parameters, context.getParameters());

        return docBase;
    }

    /**
     * Get a List of the defined properties for a Component.
     *
     * @param xpath XPATH query for which properties to return.
     * @return List of BaseProperty.
     */
    protected List getProperties(String xpath) {
        // The XPaths used here select direct children of the root only.
        List<Node> nodes = mComponentXml.selectNodes(xpath);

        List props = new ArrayList(nodes.size());
        for (Node aNode : nodes) {
            Element e = (Element) aNode;
            if (e.getName().equals("Group")) {
                // Entries pass through addToOptimizedGroup, and callers below expect some of them
                // to be OptimizedGroup, so the list need not hold one entry per node.
                PropertyFactory.addToOptimizedGroup(props,
                            new PropertyGroup(this, e, mSite, mFile));
            } else {
                PropertyFactory
                        .addToOptimizedGroup(props, PropertyFactory.getProperty(this,e,mSite,mFile));
            }
        }

        return props;
    }

    /**
     * Indicates if Component has at least one property
     * regardless of exposed.
     *
     * @return boolean
     */
    public abstract boolean hasProperties();

    /**
    * This method is used to retrieve a property with the ID that matches the id
    * argument.  That property is returned.  If no property is found then null is
    * returned.
    */
    public Property getProperty(String id) {
        // Searches exposed properties only, one level into groups. The loop stops at the first
        // non-null result.
        Property p = null;
        // Find the target Datum's parent group
        Iterator<BaseProperty> i = getExposedProperties().iterator();
        while(i.hasNext() && p == null) {
            BaseProperty property = i.next();
            if(property.getType().equals("Group")) {
                p = ((PropertyGroup)property).getProperty(id);
            }
            if(property instanceof OptimizedGroup) {
                p = ((OptimizedGroup)property).getProperty(id);
            }
            else if(property.getID().equals(id)) {
                p = (Property)property;
            }
        }
        return p;
    }

    /**
    * This method is used to retrieve the property with the ID that matches the id argument.
    * That property is returned.  If no property is found then null is returned.  Only override
    * this method in the case of complex Properties.
    */
    public BaseProperty getRootProperty(String id) {
        // Unlike getProperty, a plain Group is not searched; a Group whose ID matches is returned
        // itself.
        BaseProperty p = null;
        // Find the target Datum's parent group
        Iterator i = getExposedProperties().iterator();
        while(i.hasNext() && p == null) {
            BaseProperty property = (BaseProperty)i.next();
            if(property instanceof OptimizedGroup) {
                p = ((OptimizedGroup)property).getProperty(id);
            }
            else if(property.getID().equals(id)) {
                p = property;
            }
        }
        return p;
    }

    /**
    * This method is used to return the BasePropery that follows the property with the id that
    * matches the id argument.  These properties are only those that are at the same level.
    */
    public BaseProperty getNextSibling(String id) {
        // The id must resolve to a property; the lookup result is used without a null check.
        BaseProperty p = getBaseProperty(id);
        // The immediately following element of any name. A sibling that is neither Group nor Datum
        // yields null.
        Element eNext = (Element)p.getElement().selectSingleNode("following-sibling::*[1]");
        BaseProperty next = null;

        if(null != eNext) {
            if(eNext.getName().equals("Group")) {
                next = new PropertyGroup(this, eNext, mSite, mFile);
            }
            else if(eNext.getName().equals("Datum")) {
                next = PropertyFactory.getProperty(this, eNext, mSite, mFile);
            }
        }

        return next;
    }

    /**
    * This method is used to return the BasePropery that preceeds the property with the id that
    * matches the id argument.  These properties are only those that are at the same level.
    */
    public BaseProperty getPrevSibling(String id) {
        BaseProperty p = getBaseProperty(id);
        // Any preceding sibling that is not a Group is handed to the factory as a property.
        Element ePrev = (Element)p.getElement().selectSingleNode("preceding-sibling::*[1]");
        BaseProperty prev = null;

        if(null != ePrev) {
            if(ePrev.getName().equals("Group")) {
                prev = new PropertyGroup(this, ePrev, mSite, mFile);
            }
            else {
                prev = PropertyFactory.getProperty(this, ePrev, mSite, mFile);
            }
        }

        return prev;
    }

    /**
    * This method returns a single BaseProperty from the Data hierarchy with the particular
    * ID, which is passed in as an argument.  If no property exists that has the given ID then
    * null is returned.
    */
    public BaseProperty getBaseProperty(String id) {
        // Hidden properties are searched too, one level into groups. The first match in document
        // order wins.
        BaseProperty prop = null;
        // Find the target Datum's parent group
        Iterator<BaseProperty> i = getProperties().iterator();
        while(i.hasNext() && prop == null) {
            BaseProperty property = i.next();
            if(property instanceof OptimizedGroup) {
                prop = ((OptimizedGroup)property).getBaseProperty(id);
            }
            else if(property.getID().equals(id)) {
                prop = property;
            }
            else if(property.getType().equals("Group")) {
                prop = ((PropertyGroup)property).getProperty(id);
            }
        }
        return prop;
    }

    public Element findDatumElementById(String id) {
        // Matches a Datum at any depth; the first one in document order wins.
        Iterator<Node> it = mComponentXml.selectNodes(".//Datum").iterator();
        while(it.hasNext()) {
            Element e = (Element)it.next();
            // A missing ID is compared as a string rather than null, so equals cannot throw.
            if(StringUtils.defaultString(e.attributeValue("ID"),"").equals(id)) {
                return e;
            }
        }
        return null;
    }

    /**
    * This method returns a List of datum elements that depend on the source datum element with
    * the particular ID, which is passed in as an argument.  If no dependent properties exist
    * then an empty List is returned.
    */
    public List getDependentProperties(String id) {
        // Results are depth-first: each dependent is followed by its own dependents. A property
        // reachable through several DatumParameters appears more than once. The recursion keeps no
        // visited set, so SourceID links must not form a cycle.
        LinkedList properties = new LinkedList();
        String idReplicantNumber = "";

        // Special processing of replicants for OOTB_CIList_Dcr ids
        if(id.startsWith("OOTB_CIList_Dcr")) {
            if(id.indexOf("-") != -1) {
                // The replicant number is the text between the first and second hyphen. For
                // example, OOTB_CIList_Dcr-3 gives 3, and OOTB_CIList_Dcr-3-x also gives 3.
                idReplicantNumber = id.split("-")[1];
            }
            else {
                idReplicantNumber = "";
            }
        }
        Iterator<Node> it =
                mComponentXml.selectNodes(".//DatumParameter").iterator();
        while(it.hasNext()) {
            Element e = (Element)it.next();
            String sourceId = e.attributeValue("SourceID");
            // Matches the ID itself or a hyphenated form of it, so SourceID "A" also matches id
            // "A-2"; hasDependentProperties needs an exact match.
            if(null != sourceId && (id.equals(sourceId) || id.startsWith(sourceId + "-"))) {
                // The dependent is the Datum that owns this DatumParameter.
                Property property = PropertyFactory.getProperty(this,e.getParent(),mSite, mFile);

                // Only keep dependents belonging to the same replicant
                if(id.startsWith("OOTB_CIList_Dcr")) {
                    // Without a replicant number, only dependents whose ID has no hyphen are kept;
                    // "Title" passes, "Title-2" does not. With a number, the dependent's ID must
                    // end with it.
                    if(!idReplicantNumber.equals("") || property.getID().indexOf("-") == -1) {
                        if(idReplicantNumber.equals("") || property.getID().endsWith(idReplicantNumber)) {
                            properties.add(property);
                            List subProps = getDependentProperties(property.getID());
                            for(int j = 0; j < subProps.size(); j++) {
                                properties.add(subProps.get(j));
                            }
                        }
                    }
                }
                else {
                    properties.add(property);
                    List subProps = getDependentProperties(property.getID());
                    for(int j = 0; j < subProps.size(); j++) {
                        properties.add(subProps.get(j));
                    }
                }
            }
        }
        return properties;
    }

    /**
    * This method returns a boolean indicating whether or not the source Property has other properties
    * that use its value as a source for a DatumParameter/DataConstant.
    */
    public boolean hasDependentProperties(String id) {
        Iterator<Node> it =
                mComponentXml.selectNodes(".//DatumParameter")
                        .iterator();
        while(it.hasNext()) {
            String sourceId = ((Element)it.next()).attributeValue("SourceID");
            // Exact match, unlike the prefix match in getDependentProperties.
            if(null != sourceId && sourceId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove Changed attributes
     */
    public void clearChanged() {
        List nodes = mComponentXml.selectNodes(".//*");
        for (Iterator<Element> it = nodes.iterator(); it.hasNext();) {
            Element e = it.next();
            // In dom4j, adding an attribute with a null value removes it, at every depth below the
            // root.
            e.addAttribute(CHANGED, null);
        }
    }

    public String getXML() {
        return getXML(false);
    }

    /**
     * Get the XML as a string.
     *
     * @return xml
     */
    public String getXML(boolean pretty) {
        return Dom4jUtils.toString(mComponentXml, pretty);
    }

    /**
     * Get String representation of xml for editing
     *
     * @return String representation of the properties XML.
     */
    public String getEditXML() {
        // Side effect: Changed markers are removed from the stored XML, not only from the returned
        // text.
        clearChanged();
        return getXML(true);
    }

    protected void finalize()
      throws Throwable
    {
        try
        {
           mParent = null;
        }
        finally
        {
           // Runs even if clearing the parent throws.
           super.finalize();
        }
    }

    public String toString() {
        return Dom4jUtils.toString(mComponentXml);
    }

    public Set<DependentURI> getDependantURIs( EndUserSite site ) {
        Set<DependentURI> dependantURIs = new HashSet<DependentURI>();
        Iterator i = getProperties().iterator();
        while(i.hasNext()) {
            // Every property must implement DependantURIHolderIfc, or the cast throws. The set
            // drops duplicate URIs.
            DependantURIHolderIfc uriHolder = (DependantURIHolderIfc)i.next();
            dependantURIs.addAll( uriHolder.getDependantURIs( site ) );
        }
        return dependantURIs;
    }

    public boolean updateReferences( EndUserSite site, Map<String,String> paths ) {
        boolean update = false;
        Iterator i = getProperties().iterator();
        while(i.hasNext()) {
            DependantURIHolderIfc duh = (DependantURIHolderIfc)i.next();
            // There is a property that needs update
            if(duh.updateReferences( site, paths ) && !update) {
                update = true;
            }
        }

        return update;
    }

    /**
     * Flows new values from base down through the model to a local document
     *
     * @param changeTo An XML document containing base values
     */
    public void updateFromBase(ComponentXML changeTo, boolean override, boolean isLocalized) {
        // This object's element is handed to the updater built over changeTo's element.
        changeTo.getUpdater().update(mComponentXml, override, isLocalized);
    }

    /**
     * Get (create if necessary) and return the utility used to update the internal XML
     *
     * @return ComponentXMLUpdater An utility to update ComponentXML
     */
    public ComponentXMLUpdater getUpdater(){
        // Created once and bound to the element it was built over.
        if (mUpdater == null) {
            mUpdater = new ComponentXMLUpdater(mComponentXml);
        }
        return mUpdater;
    }

    /**
     * Validate the root element of the XML string is the same as the root element provided.
     *
     * @param name XML Element to check for.
     * @param xml XML string to be checked.
     * @return true if validation succeeded false otherwise.
     */
    public static boolean validateNodeName(String name, String xml) {
        boolean result = false;

        // Any parse failure yields false instead of an exception.
        try {
            Document dom = Dom4jUtils.newDocument(xml);
            result = (dom.getRootElement().getName().equals(name));
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * This method is used to validate all the property within a component data.
     *
     * @return List  contains any property validation errors
     */
    public List validateProperties() {
        try {
            List l = new ArrayList();

            List props = getProperties();
            Iterator<BaseProperty> i = props.iterator();
            while (i.hasNext()) {
                BaseProperty bp = i.next();
                if (bp instanceof OptimizedGroup) {
                    // An optimized group adds this error and is still validated itself.
                    l.add(new PropertyError(new String[] { bp.getCloneGroupID() },
                            "ComponentProperties.Error.Validation.optigroup"));
                }
                bp.validate(l);
            }
            validateReplicantSource(l);
            return l;
        } catch (Exception e) {
            // Wraps any exception as unchecked, so callers get no partial list.
            throw new RuntimeException("failed to validate properties", e);
        }
    }

    /**
     * Validates the ReplicantSourceID.
     * @param  l List to add the validation errors to
     */
    private void validateReplicantSource(List l) {
        List nodes =
                mComponentXml.selectNodes(".//*[@"
                        + "ReplicantSourceID" + "]");
        Iterator<Element> it = nodes.iterator();
        while (it.hasNext()) {
            Element e = it.next();
            // Each ReplicantSourceID must equal the ID of some element in this tree. Otherwise an
            // error is added under the referring element's ID.
            if (mComponentXml.selectSingleNode(".//*[@ID='"
                    + e.attributeValue("ReplicantSourceID", "")
                    + "']") == null) {
                l.add(new PropertyError(new String[] { e
                        .attributeValue("ID") },
                        "ComponentProperties.Error.Validation.repsource"));
            }
        }
    }
    /**
     * This process checks for Datum elements that have prefix to create themeselvs
     * from another CList datum item
     */
    public void
    executeGenerator()
    {
        // Only logs; processing continues for any root name.
        if(mLogger.isDebugEnabled() && !mComponentXml.getName().equals("Data")) {
            mLogger.debug("mComponentXml root element is not Data: " +
                    mComponentXml.asXML());
        }
        processPropertyPrefix(getNodes(mComponentXml.selectNodes(SELECT_PROPERTY_PREFIX)));
        // Selected after prefix processing, so it sees any elements the prefix step changed. Only
        // Datum children of the root and of its Groups are covered.
        processGenerator(getNodes(mComponentXml.selectNodes(SELECT_GENERATORS)),mSite,mFile);
    }

    /*
     * Cast the selected nodes to elements
     */
    private List<Element> getNodes(List<Node> nodes) {
        List<Element> data = new ArrayList<Element>();
        for (Node node : nodes) {
            // Safe only for XPaths that select elements, as both selections here do.
            data.add((Element) node);
        }
        return data;
    }

     /*
     * Get the constants root from this properties XML
     */
    public Element
    getConstantsRoot()
    {
        // Null when the element is absent, as with the two getters below.
        return (Element)mComponentXml.selectSingleNode(EXTERNAL_CONSTANTS);
    }

    /*
     * Get the parameters root from this properties XML
     */
    public Element
    getParametersRoot()
    {
        return (Element)mComponentXml.selectSingleNode(EXTERNAL_PARAMETERS);
    }

    /*
     * Get the external root from this properties XML
     */
    public Element
    getExternalRoot()
    {
        return (Element)mComponentXml.selectSingleNode("External");
    }

    /*
     * Get a map of all properties, including children of optimized groups
     */
    public Map
    getExposedPropertyMap()
    {
        // Flattens two levels, keyed by ID. A later entry with the same ID replaces an earlier
        // one. Only exposed properties are included.
        Map propertyMap = new HashMap();
        Iterator<BaseProperty> i = getExposedProperties().iterator();
        while(i.hasNext())
        {
            BaseProperty property = i.next();
            if(property instanceof OptimizedGroup)
            {
                Iterator<BaseProperty> j =
                        ((OptimizedGroup)property).getProperties().iterator();
                while(j.hasNext())
                {
                    BaseProperty child = j.next();
                    if(child.getType().equals("Group")) {
                        propertyMap.put(child.getID(), child);
                        Iterator y = ((PropertyGroup) child).getProperties()
                                .iterator();
                        while (y.hasNext()) {
                            BaseProperty groupChild = (BaseProperty) y.next();
                            propertyMap.put(groupChild.getID(), groupChild);
                        }
                    } else {
                        propertyMap.put(child.getID(), child);
                    }
                }
            }
            else
            {
                propertyMap.put(property.getID(), property);
                if(property.getType().equals("Group")) {
                    Iterator<BaseProperty> j = ((PropertyGroup)property).getProperties().iterator();
                    while(j.hasNext())
                    {
                        BaseProperty child = j.next();
                        if (child instanceof OptimizedGroup) {
                            Iterator<Property> x = ((OptimizedGroup)child).getProperties().iterator();
                            while(x.hasNext()) {
                                Property childProperty = x.next();
                                propertyMap.put(childProperty.getID(),childProperty);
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
     * Is this component optimized content?
     *
     * @return True if the component contains optimized nested properties
     */
    public boolean isOptimized() {
        // Looks only two levels deep: top-level entries and the direct children of parent
        // properties.
        Iterator<BaseProperty> it = getProperties().iterator();
        while(it.hasNext()) {
            BaseProperty prop = it.next();
            if(prop instanceof OptimizedGroup) {
                return true;
            } else if(prop instanceof PropertyParentIfc) {
                Iterator<BaseProperty> it2 = ((PropertyParentIfc)prop).getProperties().iterator();
                while(it2.hasNext()) {
                    BaseProperty subProp = it2.next();
                    if(subProp instanceof OptimizedGroup) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Gets a list of all of the optimized nested property maps
     *
     * @param output A list to populate with optimized nested property maps
     */
    public void getOptimizedProperties(List output) {
        // Optimized groups are collected but not searched further; only two levels are examined.
        Iterator<BaseProperty> it = getProperties().iterator();
        while(it.hasNext()) {
            BaseProperty prop = it.next();
            if(prop instanceof OptimizedGroup) {
                output.add(prop);
                continue;
            }
            else if (prop instanceof PropertyParentIfc) {
                Iterator<BaseProperty> it2 = ((PropertyParentIfc)prop).getProperties().iterator();
                while(it2.hasNext()) {
                    BaseProperty subProp = it2.next();
                    if(subProp instanceof OptimizedGroup) {
                        output.add(subProp);
                    }
                }
            }
        }
    }

}
