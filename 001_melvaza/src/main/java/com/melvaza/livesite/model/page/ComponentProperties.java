package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.xml.DOMWrapper;
import com.melvaza.livesite.common.xml.ValidationHandler;
import com.melvaza.livesite.model.property.BaseProperty;

import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Representation of Component Properties XML for a Component.
 */
public class ComponentProperties extends ComponentXML {
    /**
     * serial version id
     */
    @SuppressWarnings("unused")
    static final long serialVersionUID = 1102964281272800313L;

    /**
     * XPATH with query that represents the exposed properties for a Component.
     * If there is a single exposed property, and it is part of a Group, then
     * the Group will be exposed, otherwise, the child property is exposed
     * individually.
     */
    private static final String XPATH_EXPOSED_PROPERTIES = "Datum[not(@Exposed='false')]" + " | Group[not(@Exposed='false')"
        + " and Datum[not(@Exposed='false')]]";

   /**
     * XPATH with query that represents the hidden properties for a Component.
     * A Group is hidden when it is explicitly not exposed or has no exposed
     * child property.
     */
    private static final String XPATH_HIDDEN_PROPERTIES = "Datum[@Exposed='false']"
        + " | Group[@Exposed='false' or not(Datum[not(@Exposed='false')])]";

    /**
     * XPATH with query that represents all properties for a Component.
     */
    private static final String XPATH_ALL_PROPERTIES = "Datum" + " | Group";

    /**
     * REGEX pattern to find Properties element in xml.
     */
    private static final String ROOT_NODE = "<Properties([^>]*)>";

    /**
     * Properties element.
     */
    public static final String ELEMENT_PROPERTIES = "Properties";

    /**
     * Properties element with namespace.
     */
    private static final String VALIDATING_ROOT_NODE = "<Properties xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
            + "xsi:noNamespaceSchemaLocation=\"http://www.melvaza.com/livesite/xsd/component.properties.xsd\" $1>";

    /**
     * Clone group suffix
     */
    public static final String CLONE_GROUP_SUFFIX = "_P";

    /**
    * Instantiation with an empty Properties element.
    */
    public ComponentProperties() {
        // The root is detached and named Properties, the same name toElement keeps.
        super(DocumentHelper.createElement(ELEMENT_PROPERTIES));
    }

    /**
     * Instantiation with a xml string.
     *
     * @param xml of Component Properties.
     */
    public ComponentProperties(String xml) {
        super(xml);
    }

    /**
     * Instantiation with an xml element.
     *
     * @param xml of Component Properties.
     */
    public ComponentProperties(Element xml) {
        super(xml);
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("instance from element " + xml);
        }
    }

    /**
     * Copy constructor
     *
     * @param that
     */
    public ComponentProperties(ComponentProperties that) {
        // The copy shares the source's XML element, so edits made through either object show up in
        // both.
        super(that);
    }

    /*
     * Set the ComponentID
     */
    public void setID(String id) {
        // Replaces any existing ComponentID on the root element instead of adding a second one.
        mComponentXml.addAttribute("ComponentID", id);
    }

    /**
     * Get a List of exposed properties for a Component. They are determined
     * to be exposed when they are not explicitly set to exposed = "false".
     * Property Group exposure is must also have a child not explicitly set
     * to exposed = "false".
     *
     * @return List of exposed BaseProperty.
     */
    public List<BaseProperty> getExposedProperties() {
        return getProperties(XPATH_EXPOSED_PROPERTIES);
    }

    /**
     * Complement of getExposedProperties: a Datum marked Exposed='false', or a Group that is
     * marked so or has no exposed Datum child. Together the two lists cover every top-level Datum
     * and Group.
     */
    public List<BaseProperty> getHiddenProperties() {
        return getProperties(XPATH_HIDDEN_PROPERTIES);
    }

    public List<BaseProperty> getProperties() {
        return getProperties(XPATH_ALL_PROPERTIES);
    }

    public boolean hasProperties() {
        // Builds the full property list only to test its size; false when the root has no Datum or
        // Group child.
        return getProperties().size() > 0;
    }

    public static ValidationHandler validate(String xml) {
        // Adds the schema declarations to the first Properties start tag, and $1 keeps its
        // existing attributes. For example, <Properties ComponentID="c1"> becomes <Properties
        // xmlns:xsi=... ComponentID="c1">. A self-closing <Properties/> captures "/" and stays
        // self-closing. Text without a match is validated unchanged.
        return DOMWrapper.validate(xml.replaceFirst(ROOT_NODE,
                VALIDATING_ROOT_NODE));
    }

    public void calculatePageAttributes(PageAttributes attributes) {
        Iterator i = getProperties().iterator();
        while (i.hasNext()) {
            BaseProperty prop = (BaseProperty) i.next();
            prop.calculatePageAttributes(attributes);
        }
    }

    /**
     * Get the cloneGroupSuffix.
     *
     * @return the cloneGroupSuffix.
     */
    public String getCloneGroupSuffix() {
        return CLONE_GROUP_SUFFIX;
    }

    /**
     * External parameters are not supported.
     *
     * @throws UnsupportedOperationException always.
     */
    public Hashtable getInitialParameters() {
        // Always throws.
        throw new UnsupportedOperationException("Properties cannot have externals.");
    }

    /**
     * Always throws, with the same message as getInitialParameters.
     */
    public Hashtable getConstants() {
        throw new UnsupportedOperationException("Properties cannot have externals.");
    }

    /**
     * Convert to Element without changing the root Element name.
     * @return a copy of the represented Element.
     */
    public Element toElement() {
        // The caller gets a detached copy, so changes to it never reach this object.
        return mComponentXml.createCopy();
    }

    /**
     * Root name cannot be changed for ComponentProperties.
     *
     * @param elementName IGNORED
     */
    public Element toElement(String elementName) {
        // The argument is ignored, and each call logs a warning.
        mLogger.warn("Renaming the root element is not supported.");
        return toElement();
    }

}
