/*
 * Base for properties backed by one dom4j datum element: the value is the element's text, and
 * Changed, Type, Layout and Exposed are attributes on it. A datum may carry an External, Generator
 * or PropertyPrefix child, plus DatumParameter children that name other properties by SourceID.
 * getExternalValue copies the call description into a Data element, fills in each referenced
 * property's current value, and runs it through ComponentData. validate checks the configuration,
 * loading the named external class and method and reporting problems as PropertyError entries or
 * log messages. Static helpers add and remove the $URL_PREFIX marker that subclasses use to
 * recognise site file paths.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.util.ClassUtils;
import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.external.ExternalCall;
import com.melvaza.livesite.external.ExternalGeneratorCall;
import com.melvaza.livesite.external.ExternalPropertyPrefixCall;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.model.page.ComponentData;
import com.melvaza.livesite.model.page.ComponentXML;
import com.melvaza.livesite.system.Constants;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public abstract class Property extends BaseProperty {

    private static final long serialVersionUID = 1L;

    public static final String ATTRIBUTE_SOURCEID = "SourceID";
    public static final String ATTRIBUTE_ID = "ID";

    /**
     * Used with matches(), so it accepts any value that begins with $URL_PREFIX.
     */
    protected final static Pattern DEPENDANT_URI_PATTERN = Pattern.compile("\\$URL_PREFIX.*");
    protected static final String ATTRIBUTE_CHANGED = "Changed";
    protected static final String ATTRIBUTE_LAYOUT = "Layout";

    protected Property(Property property) {
        super(property.mParent, property.mElement);
    }

    protected Property(PropertyParentIfc parent, Element element) {
        super(parent, element);
    }

    protected Property(Replicant r) {
        super(r);
    }

    protected Property(String name, String id, String type, Boolean isExposed) {
        super(name, id, type, isExposed);
    }

    public String getValue() {
        // An element without content reads as "", not null, which the equals check in setValue
        // relies on.
        return mElement.hasContent() ? mElement.getText() : "";
    }

    public boolean setValue(String value) {
        boolean isChanged = false;
        String nodeValue = getValue();
        // Writes only on a real change, so the return value tells callers whether the datum was
        // modified.
        if (!nodeValue.equals(value)) {
            mElement.setText(value);
            isChanged = true;
        }
        return isChanged;
    }

    public String getChanged() {
        return mElement.attributeValue(ATTRIBUTE_CHANGED, "");
    }

    public void setChanged(String changed) {
        mElement.addAttribute(ATTRIBUTE_CHANGED, changed);
    }

    public String getType() {
        return mElement.attributeValue("Type", "");
    }

    public void setType(String type) {
        mElement.addAttribute("Type", type);
    }

    public String getLayout() {
        return mElement.attributeValue(ATTRIBUTE_LAYOUT, "");
    }

    public void setLayout(String layout) {
        mElement.addAttribute(ATTRIBUTE_LAYOUT, layout);
    }

    public boolean getHasDependentProperties() {
        // Asks the parent whether any property depends on this property's ID.
        return mParent.hasDependentProperties(getID());
    }

    public boolean getIsExposed() {
        String propertyExposed = mElement.attributeValue("Exposed", "");
        // The checks run in order. An Exposed value equal to Constants.FALSE hides the property,
        // then a hidden parent group hides it. Inside a Constants element, only an Exposed value
        // equal to Constants.TRUE shows it; otherwise it is shown.
        if (Constants.FALSE.equals(propertyExposed)) {
            return false;
        }

        PropertyGroup group = getPropertyParentGroup();
        if (null != group && !group.getIsExposed()) {
            return false;
        }
        // ancestor-or-self matches when the datum sits anywhere under a Constants element, or is
        // one itself.
        if (!mElement.selectNodes("ancestor-or-self::Constants").isEmpty()) {
            return Constants.TRUE.equals(propertyExposed);
        }
        return true;
    }

    public boolean getIsExternal() {
        return getExternalElement() != null;
    }

    protected Element getExternalElement() {
        // Returns the first External, Generator or PropertyPrefix child in document order, or
        // null.
        return (Element) mElement.selectSingleNode("Generator | PropertyPrefix | External");
    }

    public PropertyGroup getPropertyParentGroup() {
        // Returns null when the parent is not a PropertyGroup, for example when the property sits
        // directly under a component.
        if (mParent instanceof PropertyGroup) {
            return (PropertyGroup) mParent;
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    protected void getExternalValue(Element data) {
        try {
            // An External child takes precedence. Only when there is none are the Generator and
            // PropertyPrefix children copied, by formatExternalProperty.
            Element external = (Element) mElement.selectSingleNode("External");
            if (null == external) {
                formatExternalProperty(data, "Generator", "Parameters");
                formatExternalProperty(data, "PropertyPrefix", "Parameters");
            } else {
                // The copy is what gets added to data, so the datum's own External element is not
                // altered.
                Element externalCopy = external.createCopy();
                data.add(externalCopy);
                Element parameters = externalCopy.element("Parameters");
                if (parameters == null) {
                    // If the copy has no Parameters child, a new External element with a
                    // Parameters child is added to data, and the parameters are written there.
                    parameters = data.addElement("External").addElement("Parameters");
                }
                List datumParameters = mElement.selectNodes("DatumParameter");
                for (Iterator it = datumParameters.iterator(); it.hasNext();) {
                    Element datumParameter = (Element) it.next();
                    // Each DatumParameter names another property by SourceID. Its current value
                    // becomes a String-typed Datum under Parameters, named by the DatumParameter's
                    // text.
                    Property property = mParent.getProperty(datumParameter.attributeValue(ATTRIBUTE_SOURCEID, ""));
                    Element datum = parameters.addElement("Datum");
                    datum.addAttribute("Name", datumParameter.getText());
                    datum.addAttribute("Type", "String");
                    addDepValue(datum, property);
                }
            }
            ComponentData cd = new ComponentData(data);
            cd.setSite(mSite);
            cd.setFileDal(mFile);
            ComponentXML parent = null;
            // The component comes from the ComponentXML parent. When the property sits in a
            // PropertyGroup, that parent is reached through the group.
            if (mParent instanceof PropertyGroup) {
                parent = (ComponentXML) ((PropertyGroup) mParent).mParent;
            } else {
                parent = (ComponentXML) mParent;
            }
            cd.setComponent(parent.getComponent());
            cd.executeGenerator();
            
        } catch (Exception e) {
            throw new RuntimeException("Failed to get external value", e);
        }
    }

    private void formatExternalProperty(Element data, String externalName, String paramName) {
        // Each child with this name becomes its own Datum in data, holding copies of its
        // attributes and content.
        Iterator externals = mElement.elementIterator(externalName);
        while (externals.hasNext()) {
            Element nextElt = (Element) externals.next();
            Element newExternal = data.addElement("Datum").addElement(externalName);
            for (Iterator i = nextElt.attributes().iterator(); i.hasNext();) {
                Attribute attrib = (Attribute) i.next();
                newExternal.add((Node) attrib.clone());
            }
            for (Iterator it = nextElt.content().iterator(); it.hasNext();) {
                Node node = (Node) it.next();
                newExternal.add((Node) node.clone());
            }
            Element parameters = newExternal.element(paramName);
            if (null == parameters) {
                parameters = newExternal.addElement(paramName);
            }

            // Every external of this name receives the full DatumParameter list.
            List datumParameters = mElement.selectNodes("DatumParameter");
            for (Iterator it = datumParameters.iterator(); it.hasNext();) {
                Element datumParameter = (Element) it.next();
                // For CI list source IDs without a suffix, append the suffix of the
                // parent's ID so the source ID stays unique per instance.
                String sourceId = datumParameter.attributeValue(ATTRIBUTE_SOURCEID, "");
                if (sourceId.startsWith("OOTB_CIList_Dcr")) {
                    String idValue = datumParameter.getParent().attributeValue(ATTRIBUTE_ID);
                    // Example: SourceID "OOTB_CIList_DcrPath" under a parent with ID "Datum-7"
                    // becomes "OOTB_CIList_DcrPath-7". Because it is written back, the new hyphen
                    // stops a later call from appending again.
                    if (idValue.lastIndexOf('-') != -1 && sourceId.lastIndexOf("-") == -1 ) {
                        sourceId = sourceId + idValue.substring(idValue.lastIndexOf('-'));
                    }
                    datumParameter.addAttribute(ATTRIBUTE_SOURCEID, sourceId);
                }
                Property property = mParent.getProperty(datumParameter.attributeValue(ATTRIBUTE_SOURCEID, ""));
                Element datum = parameters.addElement("Datum");
                datum.addAttribute("Name", datumParameter.getText());
                datum.addAttribute("Type", "String");
                addDepValue(datum, property);
            }
        }
    }

    private void addDepValue(Element base, Property property) {
        // Font values are skipped, leaving the Datum empty. SelectMultiple values become
        // Values/Value CDATA children; anything else becomes one CDATA section.
        if (property.getType().equals("Font")) {
            return;
        }

        if (property.getType().equals("SelectMultiple")) {
            String[] values = ((SelectMultipleProperty) property).getValues();
            Element vals = base.addElement("Values");
            for (int cnt = 0; cnt < values.length; cnt++) {
                Element val = vals.addElement("Value");
                val.addCDATA(values[cnt]);
            }
        } else {
            base.addCDATA(property.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    public static void processDatum(Hashtable h, Element e) {
        // Adds the datum's name and text to the table through its append method.
        String name = BaseProperty.getName(e);
        String value = e.getText();
        h.append(name, value);
    }

    @SuppressWarnings("unchecked")
    public String[] getDependencyPropertyIDs() {
        // IDs and values follow the same DatumParameter order, so index i of both arrays describes
        // the same parameter. A missing SourceID reads as "".
        List datumParamters = mElement.selectNodes("DatumParameter");
        int nodeCount = datumParamters.size();
        String[] ids = new String[nodeCount];
        int i = 0;
        for (Iterator it = datumParamters.iterator(); it.hasNext(); i++) {
            Element e = (Element) it.next();
            ids[i] = e.attributeValue(ATTRIBUTE_SOURCEID, "");
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    public String[] getDependencyPropertyValues() {
        List datumParamters = mElement.selectNodes("DatumParameter");
        int nodeCount = datumParamters.size();
        String[] values = new String[nodeCount];
        int i = 0;
        for (Iterator it = datumParamters.iterator(); it.hasNext(); i++) {
            Element e = (Element) it.next();
            values[i] = StringUtils.defaultString(e.getText());
        }
        return values;
    }

    /**
     * Validates the property for general correctness and consistency. Ensures properties are
     * not set as both replicatable and optimizable, and that only replicatable properties have
     * a clone group set.
     * 
     * For external properties the class and method are checked; an invalid method is only
     * reported as a warning message.
     */
    public void validate(List l) {

        // If the Datum Definition has an external, check its class and method
        if (getIsExternal()) {
            // Class and method problems are only logged there, so this step adds nothing to l.
            validateExternalClassMethod(l);
        }
        
        // Missing attributes default to Constants.FALSE. Boolean.valueOf treats anything but a
        // case-insensitive "true" as false.
        boolean isRep = Boolean.valueOf(mElement.attributeValue("Replicatable", Constants.FALSE)).booleanValue();
        boolean isOpt = Boolean.valueOf(mElement.attributeValue("Optimizable", Constants.FALSE)).booleanValue();

        // Check optimizable and replicatable settings.
        if (isRep && isOpt) {
            l.add(new PropertyError(new String[] { getID() }, "ComponentProperties.Error.Validation.replotpi"));
        }

        // Check Clone group settings.
        else if (!isRep && getCloneGroupID().length() > 0) {
            // Because this is an else-if, a property that is both replicatable and optimizable
            // reports only the first error, even if it also has a clone group.
            l.add(new PropertyError(new String[] { getID() }, "ComponentProperties.Error.Validation.clonegroup"));
        }
    }

    protected boolean validateExternal(List l) {
        boolean isValid = false;
        try {
            if (getIsExternal()) {
                Element data = DocumentHelper.createElement("Data");
                getExternalValue(data);
            }
            // Reached when there is no external or the external value was produced.
            isValid = true;
        } catch (Exception e) {
            // The error message is taken from the cause's cause when there is one, otherwise from
            // the direct cause.
            Throwable t = e.getCause().getCause();
            if (null == t) {
                t = e.getCause();
            }
            l.add(new PropertyError(new String[] { getID(), t.getMessage() }, "ComponentProperties.Error.Validation.external"));
        }
        return isValid;
    }

    @SuppressWarnings("unchecked")
    protected boolean validateExternalClassMethod(List errors) {

        // Initialize the validity value
        boolean valid = false;

        try {

            // Get each element from which we need to validate the class and method
            String className = null;
            String methodName = null;
            Element e = null;
            // Every external kind on the datum is checked, not just the first.
            List elements = mElement.selectNodes("External|Generator|PropertyPrefix");
            int count = elements.size();
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("validateExternalClassMethod: found " + count
                        + " External / PropertyPrefix / Generator elements.");
            }

            // The set of parameter types to test for; problems are only logged here
            Class[] methodParameters = null;
            for (Iterator i = elements.iterator(); i.hasNext();) {

                // Get the next element from which we will collect the class name 
                // and method.
                e = (Element) i.next();

                // Get the class and method names
                if (e.getName().equals("External")) {

                    // set the appropriate parameters to test based on
                    // the type of call
                    methodParameters = ExternalCall.EXTERNAL_PARAMETER_TYPES;
                    // External carries its class and method as Object and Method child elements.
                    // Generator and PropertyPrefix carry them as attributes.
                    Element obj = (Element) e.selectSingleNode("Object");
                    className = (obj == null) ? null : obj.getText();
                    Element meth = (Element) e.selectSingleNode("Method");
                    methodName = (meth == null) ? null : meth.getText();

                } else {

                    // Set the appropriate parameters to check based on 
                    // the call
                    if (e.getName().equals("PropertyPrefix")) {
                        methodParameters = ExternalPropertyPrefixCall.PREFIX_PARAMETER_TYPES;
                    } else {
                       
                        // Any element that is neither External nor PropertyPrefix is a Generator
                        // here.
                        methodParameters = ExternalGeneratorCall.GENERATOR_PARAMETER_TYPES;
                    }
                    className = e.attributeValue("Object");
                    methodName = e.attributeValue("Method");
                }

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("validateExternalClassMethod: validating " + e.getName() + ", for datum: " + getName()
                            + ", classname: " + className + ", methodName: " + methodName);
                }
                if (StringUtils.isNotEmpty(className)) {
                    try {
                        // A class that cannot be instantiated is logged as an error, and its
                        // method check is skipped.
                        Object clazz = ClassUtils.newInstance(className);
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug("validateExternalClassMethod: successfully validated class: " + className);
                        }

                        // If we were able to create a new instance of the class
                        // then check for a valid method, first get the parameter
                        // types for each call, these are set above, then make sure
                        // the method exists and has the correct return type
                        if (StringUtils.isNotEmpty(methodName)) {
                            try {
                                // Each kind uses the parameter types chosen above, but the return
                                // type checked is always the generator return type.
                                ClassUtils.getMethod(clazz, methodName, methodParameters, ExternalGeneratorCall.GENERATOR_RETURN_TYPE);
                                if (mLogger.isDebugEnabled()) {
                                    mLogger.debug("validateExternalClassMethod: successfully validated method: "
                                            + methodName + ", class: " + className);
                                }

                                // The class and method are valid
                                valid = true;
                            } catch (RuntimeException re) {
                                if (mLogger.isWarnEnabled()) {
                                    mLogger.warn("validateExternalClassMethod: could not validate method: " + methodName
                                    + ", class: " + className
                                    + ", this must be a valid method with the correct signature for successful component execution.");
                                }
                            }
                        }
                    }
                    catch (RuntimeException re) {
                        mLogger.error("validateExternalClassMethod: could not instantiate class: " + className
                        + ", this class must be in the classpath for successful component execution.");
                    }
                }
            }
            // True if at least one element's class and method both checked out; a later failure
            // does not reset it. A datum with no names at all gives false.
            return valid;
        } catch (Exception e) {
            // Failures other than the RuntimeExceptions caught per class and method above end up
            // here and are rethrown.
            throw new RuntimeException("Failed to validate external.", e);
        }
    }
    
    public static String stripUrlPrefix(String path) {
        // Removes the first $URL_PREFIX and one slash after it: "$URL_PREFIX/img/a.png" becomes
        // "img/a.png".
        return path.replaceFirst("\\$URL_PREFIX/?", "");
    }

    public static String appendUrlPrefix(String path) {
        // Adds a slash only when one is needed: "img/a.png" and "/img/a.png" both become
        // "$URL_PREFIX/img/a.png".
        return "$URL_PREFIX" + (path.startsWith("/") ? "" : "/") + path;
    }
    
    /**
     * Appends '$URL_PREFIX' to (only)'src' and 'url' parts of an image path without href references
     * @param path -String  in the format <img src=\"src-path\" usemap='#mapname'> or <img src='src-path' usemap=\"#mapname\">
     * @param match - String the exact string to be matched for image alttext. Note; the quote char should match
     * @return the path with the '$URL_PREFIX' prepended
     */
    public static String appendUrlPrefix(String path, String match) {
        // The quote style comes from match: a double quote anywhere in it selects double quotes,
        // otherwise single quotes are used.
        String quotes = (match.contains("\""))? "\"" : "'";
        // Example with path "img/a.png": match src="x" gives src="$URL_PREFIX/img/a.png with no
        // closing quote. Match url('x') gives url('$URL_PREFIX/img/a.png'). Any other match gives
        // the plain prefixed path.
        if( match.contains("src="))
            return "src=" + quotes + "$URL_PREFIX" + (path.startsWith("/") ? "" : "/") + path;
        else if (match.contains("url("))
            return "url(" + quotes + "$URL_PREFIX" + (path.startsWith("/") ? "" : "/") + path + quotes + ')'; 
        else
            return "$URL_PREFIX" + (path.startsWith("/") ? "" : "/") + path;
    }
    
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString() + "\n");
        buff.append("getValue [" + getValue() + "]\n");
        buff.append("getType [" + getType() + "]\n");
        buff.append("getChanged [" + getChanged() + "]\n");
        // getHasDependentProperties asks the parent, so this output needs mParent to be set.
        buff.append("getHasDependentProperties [" + getHasDependentProperties() + "]\n");
        buff.append("getIsExternal [" + getIsExternal() + "]\n");
        return buff.toString();
    }
}
