/*
 * Wraps one dom4j property element and keeps every attribute (ID, Name, Label, Min, Max, Mask,
 * clone group, Replicatable, Optimizable) on that element, so each getter and setter reads or
 * writes the element directly instead of holding a copy. A property's parent is a
 * PropertyParentIfc, which may itself be a property, and the walks in getPageComponent and
 * isDataProperty climb that chain to the owning component. The replicant constructor copies an
 * existing property into a new element with its own ID and links both to one clone group. The
 * sibling checks use that clone group ID to find where a run of copies starts and ends. Subclasses
 * supply the type, validation and exposure, and call the shared mask and min/max checks.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.model.page.ComponentData;
import com.melvaza.livesite.model.page.ComponentXML;
import com.melvaza.livesite.model.page.DependantURIHolderIfc;
import com.melvaza.livesite.model.page.PageAttributes;
import com.melvaza.livesite.model.page.RuntimePageComponent;
import com.melvaza.livesite.model.util.JavascriptUtil;
import com.melvaza.livesite.system.Constants;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public abstract class BaseProperty implements Serializable, DependantURIHolderIfc {

    private static final long serialVersionUID = 1L;

    // --------------------------------------------------- Public Constants

    public static final String ELEMENT_CONSTANTS = "Constants";

    public static final String ELEMENT_PARAMETERS = "Parameters";

    public static final String ELEMENT_PREFIX = "Prefix";

    public static final String ELEMENT_PARAM = "Param";

    public static final String ELEMENT_DATUM = "Datum";

    public static final String ELEMENT_GROUP = "Group";

    public static final String ELEMENT_DISPLAY = "Display";

    public static final String ELEMENT_VALUE = "Value";

    public static final String ELEMENT_OPTION = "Option";

    public static final String ELEMENT_OPTIONS = "Options";

    public static final String ATTRIBUTE_ID = "ID";

    public static final String ATTRIBUTE_ORDER = "Order";

    public static final String ATTRIBUTE_NAME = "Name";

    public static final String ATTRIBUTE_LABEL = "Label";

    public static final String ATTRIBUTE_TYPE = "Type";

    public static final String ATTRIBUTE_REPLICATABLE = "Replicatable";

    public static final String ATTRIBUTE_OPTIMIZABLE = "Optimizable";

    public static final String ATTRIBUTE_REPLICANT_SOURCE_ID = "ReplicantSourceID";

    public static final String ATTRIBUTE_CLONE_GROUP_ID = "CloneGroupID";

    public static final String ATTRIBUTE_SHORT_NAME = "ShortName";

    public static final String ATTRIBUTE_MIN = "Min";

    public static final String ATTRIBUTE_MAX = "Max";

    public static final String ATTRIBUTE_MASK = "Mask";

    public static final String ATTRIBUTE_EXPOSED = "Exposed";
    
    public static final String PROPERTY_GROUP = "Group";

    public static final String TYPE_BOOLEAN = "Boolean";

    public static final String TYPE_CHECKBOX_GROUP = "CheckboxGroup";

    public static final String TYPE_COLOR = "Color";
    
    public static final String TYPE_RULE = "Rule";

    public static final String TYPE_DATE = "Date";

    public static final String TYPE_DCR = "DCR";

    public static final String TYPE_FILE = "File";

    public static final String TYPE_FONT = "Font";

    public static final String TYPE_IMAGE = "Image";

    public static final String TYPE_NUMBER = "Number";

    public static final String TYPE_PAGE_LINK = "PageLink";

    public static final String TYPE_RADIO_GROUP = "RadioGroup";

    public static final String TYPE_SELECT_MULTIPLE = "SelectMultiple";

    public static final String TYPE_SELECT_SINGLE = "SelectSingle";

    public static final String TYPE_STRING = "String";

    public static final String TYPE_TEXTAREA = "Textarea";

    public static final String TYPE_OPTIMIZED_GROUP = "OptimizedGroup";

    // The special in-context edit wrapper around an edit target stored in an
    // attribute whose specified type is datum.
    public static final String IN_CONTEXT_EDIT_TYPE_DATUM = "datum";

    // The special in-context edit wrapper around an edit target stored in an
    // attribute whose specified type is vpath.
    public static final String IN_CONTEXT_EDIT_TYPE_VPATH = "vpath";

    /**
     * Matches an ID written in braces, as in "$PROPERTY_ID{p7}", capturing "p7"; the greedy group
     * runs to the last closing brace.
     */
    public static final String REQUEST_PROP_ID_REGEX = "\\$PROPERTY_ID\\{(.*)\\}";

    /**
     * Matches the bracket form that getFormID builds, so "$PROPERTY_ID[p7]" captures "p7".
     */
    public static final String PROP_ID_REGEX = "\\$PROPERTY_ID\\[(.*)\\]";

    public static final String PROP_ID_PREFIX = "$PROPERTY_ID[";

    public static final String PROP_ID_SUFFIX = "]";

    // --------------------------------------------------- Instance Variables
    protected Element mElement = null;

    /**
     * Either the owning component or an enclosing property such as a group; the parent walks loop
     * up through it while it is a BaseProperty.
     */
    protected PropertyParentIfc mParent = null;

    /**
     * Set by subclasses when reading a value has dropped stored data; CheckboxGroupProperty sets
     * it and then treats it as a pending change in setValues.
     */
    protected boolean mIsAutoUpdated = false;

    protected EndUserSite mSite = null;

    protected FileDal mFile = null;

    //indicate whether is the site-editing page editor or not
    private boolean mIsPageEditor = true;

    // --------------------------------------------------- Constructors
    protected final Log mLogger = LogFactory.getLog(getClass());

    /**
     * Leaves mElement null, so every accessor that reads the element fails until setElement is
     * called.
     */
    protected BaseProperty() {

    }

    /**
     * Standard constructor
     */
    protected BaseProperty(PropertyParentIfc parent, Element element) {
        // The element is stored by reference, so setters on this property change the caller's
        // document.
        mElement = element;
        mParent = parent;
    }

    /**
     * Replicant constructor
     * 
     * @param r
     *            Replicant
     */
    protected BaseProperty(Replicant r) {
        // Copy Value of original
        BaseProperty orig = r.getSource();
        // Parent, site and file DAL are shared with the source by reference; only the element is
        // copied.
        mParent = orig.mParent;
        mSite = orig.mSite;
        mFile = orig.mFile;
        // createCopy makes a detached deep copy, so the new ID and clone group below do not touch
        // the source element. It must be assigned before isReplicatable runs, because that method
        // reads mElement.
        mElement = (Element) orig.mElement.createCopy();
        // Set id to the replicant id
        mElement.addAttribute(ATTRIBUTE_ID, r.getId());
        // If a group is involved add it to replicants cloneGroup ID
        if (isReplicatable()) {
            // isReplicatable reads the copied Replicatable attribute, so the copy joins the clone
            // group only when the source was replicatable.
            mElement.addAttribute(ATTRIBUTE_CLONE_GROUP_ID, r.getCloneGroupID());
        }

        BaseProperty source = r.getSource();
        // Gives the source the replicant's group ID the first time it is copied. Later copies
        // leave an existing group ID alone, and an empty replicant group ID never clears it.
        if (source.getCloneGroupID().length() == 0 && !r.getCloneGroupID().equals("")) {
            source.setCloneGroupID(r.getCloneGroupID());
        }
    }

    // --------------------------------------------------- Public

    public void setSite(EndUserSite site) {
        mSite = site;
    }

    public void setFileDAL(FileDal file) {
        mFile = file;
    }

    /**
     * Overload this to return the specific type of property
     * 
     * @return String value
     */
    public abstract String getType();

    /**
     * All Necessary logic for valid properties
     * 
     * @param l
     *            PageErrors list
     */
    public abstract void validate(List l);

    /**
     * Returns true when there is no mask or the mask compiles. Otherwise it adds one error
     * carrying the ID and the message from validateJSRegEx and returns false, so callers can skip
     * value matching against a broken mask.
     */
    protected boolean validateMask(List l) {
        boolean result = true;
        String mask = getMask();
        if (mask.length() > 0) {
            String message = JavascriptUtil.validateJSRegEx(mask);
            if (message != null) {
                PropertyError perr = new PropertyError(new String[] {
                        getID(), message }, "ComponentProperties.Error.Validation.mask");
                l.add(perr);
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks only when both bounds are set. Float.parseFloat throws NumberFormatException out of
     * this method for a non-numeric bound. Min "10" and Max "5" add one maxmin error, and equal
     * bounds pass.
     */
    protected void validateMinMax(List l) {
        String min = getMin();
        String max = getMax();
        if (min.length() > 0 && max.length() > 0) {
            float minf = Float.parseFloat(min);
            float maxf = Float.parseFloat(max);
            if (minf > maxf) {
                l.add(new PropertyError(new String[] { getID() },
                                        "ComponentProperties.Error.Validation.maxmin"));
            }
        }
    }

    /**
     * Adds at most one error. An invalid mask yields the mask error and the value is not tested; a
     * valid mask that jsTest rejects yields the match error, which also carries the mask.
     */
    protected void maskValue(String value, List l) {
        String mask = getMask();
        if (mask.length() > 0) {
            if (JavascriptUtil.validateJSRegEx(mask) != null) {
                l.add(new PropertyError(new String[] { getID() },
                                        "ComponentProperties.Error.Validation.mask"));
            } else if (!JavascriptUtil.jsTest(mask, value)) {
                l
                        .add(new PropertyError(
                                               new String[] { getID(), mask },
                                               "ComponentProperties.Error.Validation.match"));
            }
        }

    }

    public PropertyParentIfc getParent() {
        return mParent;
    }

    protected void setParent(PropertyParentIfc parent) {
        mParent = parent;
    }

    /**
     * Climbs through nested properties to the first parent that is not a property and casts it to
     * ComponentXML. Any other top-level parent type throws ClassCastException.
     */
    public RuntimePageComponent getPageComponent() {
        PropertyParentIfc parent = mParent;
        while (parent instanceof BaseProperty) {
            parent = ((BaseProperty) parent).getParent();
        }
        return ((ComponentXML) parent).getComponent();
    }

    /**
     * Uses the same climb as getPageComponent, but tests the top parent for ComponentData instead
     * of casting, so it returns false rather than throwing.
     */
    public boolean isDataProperty() {
        PropertyParentIfc parent = mParent;
        while (parent instanceof BaseProperty) {
            parent = ((BaseProperty) parent).getParent();
        }
        return parent instanceof ComponentData;
    }

    /**
     * Returns Label or Name if Label is empty
     * 
     * @return the label, or the name if no label is set
     */
    public String getLabel() {
        // A missing or empty Label falls back to Name, and Name itself defaults to "", so the
        // result is never null.
        String label = mElement.attributeValue(ATTRIBUTE_LABEL);
        if (null == label || label.length() <= 0) {
            label = getName();
        }
        return label;
    }

    /**
     * Most Property types use a Name value
     * 
     * @return String name
     */
    public String getName() {
        return mElement.attributeValue(ATTRIBUTE_NAME, "");
    }

    /**
     * Static form of the same fallback for a raw element that has no property object, as used by
     * processDatum.
     */
    public static String getLabel(Element e) {
        String label = e.attributeValue(ATTRIBUTE_LABEL);
        if (null == label || label.length() <= 0) {
            label = getName(e);
        }
        return label;
    }

    public static String getName(Element e) {
        String label = e.attributeValue(ATTRIBUTE_NAME, "");
        return label;
    }

    public void setName(String name) {
        mElement.addAttribute(ATTRIBUTE_NAME, name);
    }

    public void setLabel(String label) {
        mElement.addAttribute(ATTRIBUTE_LABEL, label);
    }

    public String getID() {
        return mElement.attributeValue(ATTRIBUTE_ID, "");
    }

    /**
     * Wraps the ID so that PROP_ID_REGEX can read it back; ID "p7" gives "$PROPERTY_ID[p7]".
     */
    public String getFormID() {
        return PROP_ID_PREFIX + getID() + PROP_ID_SUFFIX;
    }

    public void setID(String id) {
        mElement.addAttribute(ATTRIBUTE_ID, id);

    }

    /**
     * A source is marked by its clone group ID equalling its own ID.
     */
    public boolean isReplicantSource() {
        return isReplicatable() && getCloneGroupID().equals(getID());
    }

    /**
     * True for any replicatable property with a non-empty group ID, so a replicant source also
     * counts as a copy here.
     */
    public boolean isReplicantCopy() {
        return isReplicatable() && !getCloneGroupID().equals("");
    }

    public String getCloneGroupID() {
        return mElement.attributeValue(ATTRIBUTE_CLONE_GROUP_ID, "");
    }

    public void setCloneGroupID(String id) {
        mElement.addAttribute(ATTRIBUTE_CLONE_GROUP_ID, id);
    }

    public String getMin() {
        return mElement.attributeValue(ATTRIBUTE_MIN, "");
    }

    public String getMax() {
        return mElement.attributeValue(ATTRIBUTE_MAX, "");
    }

    public void setMin(String min) {
        mElement.addAttribute(ATTRIBUTE_MIN, min);
    }

    public void setMax(String max) {
        mElement.addAttribute(ATTRIBUTE_MAX, max);
    }

    public void setMask(String mask) {
        mElement.addAttribute(ATTRIBUTE_MASK, mask);
    }

    public String getMask() {
        return mElement.attributeValue(ATTRIBUTE_MASK, "");
    }

    public boolean getIsAutoUpdated() {
        return mIsAutoUpdated;
    }

    public boolean isConstant() {
        return mElement.getParent().getName().equals(ELEMENT_CONSTANTS);
    }

    public boolean isParameter() {
        return mElement.getParent().getName().equals(ELEMENT_PARAMETERS);
    }

    /**
     * Boolean.valueOf is true only for "true" in any case, so any other value reads as false.
     */
    public boolean isReplicatable() {
        return Boolean.valueOf(mElement.attributeValue(ATTRIBUTE_REPLICATABLE, Constants.FALSE)).booleanValue();
    }

    /**
     * Determines if this property is the first in a list of replicants
     * 
     * @return true if this is the first replicant
     */
    public boolean isFirstReplicant() {
        // A property starts a run unless its previous sibling of the same kind belongs to the same
        // clone group.
        boolean isFirst = false;
        // Looks up the neighbour through the parent by this property's ID, so the ID must be
        // unique among its siblings.
        BaseProperty prev = this.mParent.getPrevSibling(getID());

        // A missing neighbour, an OptimizedGroup, a neighbour that is neither replicatable nor
        // optimizable, or a neighbour of another type ends any run, so this property is first.
        if ((prev instanceof OptimizedGroup) || (null == prev) || !(prev.isReplicatable() || prev.isOptimizable()) || !prev.getType().equals(getType())) {
            // The properties listed above are not replicants but can have
            // sibling copies
            isFirst = true;
        } else {
            // The source is matched against the copies' group ID by its own ID. For example,
            // source "p3" after a copy with group "p3" is not first. When neither property is the
            // source, the two group IDs are compared.
            if (this.isReplicantSource()) {
                isFirst = !getID().equals(prev.getCloneGroupID());
            } else if (prev.isReplicantSource()) {
                isFirst = !prev.getID().equals(getCloneGroupID());
            } else {
                isFirst = !prev.getCloneGroupID().equals(getCloneGroupID());
            }
        }
        return isFirst;
    }

    /**
     * Mirror of isFirstReplicant using the next sibling: the property is last unless the following
     * property of the same kind shares its clone group.
     */
    public boolean isLastReplicant() {
        boolean isLast = false;
        BaseProperty next = this.mParent.getNextSibling(getID());

        if ((next instanceof OptimizedGroup) || (null == next) || !(next.isReplicatable() || next.isOptimizable()) || !next.getType().equals(getType())) {
            // The properties listed above are not replicants but can have
            // sibling copies
            isLast = true;
        } else {
            if (this.isReplicantSource()) {
                isLast = !getID().equals(next.getCloneGroupID());
            } else if (next.isReplicantSource()) {
                isLast = !next.getID().equals(getCloneGroupID());
            } else {
                isLast = !next.getCloneGroupID().equals(getCloneGroupID());
            }
        }
        return isLast;
    }

    /**
     * Return true if the property can be optimized or is already optimized
     * 
     * @return boolean
     */
    public boolean isOptimizable() {
        // Unlike Replicatable, a missing Optimizable attribute defaults to true.
        boolean optimizable = Boolean.valueOf(mElement.attributeValue(ATTRIBUTE_OPTIMIZABLE, Constants.TRUE)).booleanValue();

        PropertyParentIfc ppi = getParent();
        // An enclosing group whose own Optimizable attribute reads true turns this off for every
        // member. The group's default here is false.
        if (ppi instanceof PropertyGroup) {
            PropertyGroup pg = (PropertyGroup) ppi;
            if (Boolean.valueOf(pg.mElement.attributeValue(ATTRIBUTE_OPTIMIZABLE, Constants.FALSE)).booleanValue()) {
                optimizable = false;
            }
        } else if (isParameter() && ((Element) mElement.getParent()).getParent().getName().equals("Controller")) {
            optimizable = false;
        }
        return optimizable;
    }

    /**
     * Requires a non-replicatable, optimizable property. Inside a group it also needs the group to
     * be neither flagged Optimizable nor already optimized.
     */
    public boolean canBeOptimized() {
        PropertyParentIfc ppi = getParent();
        boolean canbe = true;
        if (!isReplicatable() && isOptimizable()) {
            if (ppi instanceof PropertyGroup) {
                PropertyGroup pg = (PropertyGroup) ppi;
                if (Boolean.valueOf(pg.mElement.attributeValue(ATTRIBUTE_OPTIMIZABLE, Constants.FALSE)).booleanValue()) {
                    canbe = false;
                } else if (pg.isOptimized()) {
                    canbe = false;
                }
            }
        } else {
            canbe = false;
        }
        return canbe;
    }

    public boolean isOptimized() {
        return isOptimized(mElement);
    }

    /**
     * An element counts as optimized when it is not replicatable and at least one other sibling
     * with the same element name shares its non-empty CloneGroupID.
     */
    public static boolean isOptimized(Element element) {
        boolean isOptimized = false;
        if (!Boolean.valueOf(element.attributeValue(ATTRIBUTE_REPLICATABLE, Constants.FALSE)).booleanValue()) {
            String cloneGroup = element.attributeValue(ATTRIBUTE_CLONE_GROUP_ID, "");
            if (cloneGroup.length() > 0) {
                // The XPath matches same-named siblings with the same group ID, including this
                // element. Two Datum siblings with CloneGroupID "g1" give a count of 2, so the
                // element is optimized.
                List copies = element.selectNodes("../" + element.getName() + "[@" + ATTRIBUTE_CLONE_GROUP_ID + "='" + cloneGroup + "']");
                isOptimized = copies.size() > 1;
            }
        }
        return isOptimized;
    }

    /**
     * @param shortName
     */
    public void setShortName(String shortName) {
        mElement.addAttribute(ATTRIBUTE_SHORT_NAME, shortName);
    }

    /**
     * @return the ShortName, or an empty string if none is set
     */
    public String getShortName() {
        return mElement.attributeValue(ATTRIBUTE_SHORT_NAME, "");
    }

    // --------------------------------------------------- Mutator Methods
    public Element getElement() {
        return mElement;
    }

    public void setElement(Element element) {
        mElement = element;
    }

    // --------------------------------------------------- Object Overloads

    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(getClass().getName() + "\n");
        buff.append(mElement.asXML() + "\n");
        return buff.toString();
    }

    // --------------------------------------------------- Dependency-related methods

    public Set<DependentURI> getDependantURIs(EndUserSite site) {
        // Default for a property with no dependent URIs; it returns the shared immutable empty
        // set.
        return Collections.EMPTY_SET;
    }

    /**
     * Default reports that no reference was changed.
     */
    public boolean updateReferences(EndUserSite site, Map<String, String> paths) {
        return false;
    }

    /**
     * Default adds nothing to the page attributes.
     */
    public void calculatePageAttributes(PageAttributes attributes) {
    }

    /**
     * @return the mIsPageEditor
     */
    public boolean isPageEditor() {
        return mIsPageEditor;
    }

    /**
     * @param isPageEditor the mIsPageEditor to set
     */
    public void setPageEditor(boolean isPageEditor) {
        this.mIsPageEditor = isPageEditor;
    }

    public abstract boolean getIsExposed();

    /**
     * XPath path of the containing element, as built by dom4j getUniquePath.
     */
    public String getParentPath() {
        return this.mElement.getParent().getUniquePath();
    }

    /**
     * Zero-based index among the parent's child elements; it is -1 if the element is not among
     * them.
     */
    public int getPosition() {
        return this.mElement.getParent().elements().indexOf(this.mElement);
    }
}
