package com.melvaza.livesite.model.property;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.model.page.DependantURIHolderIfc;
import com.melvaza.livesite.model.page.PageAttributes;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

/** Represents a Group element in the Component
 * properties
 * */
public class PropertyGroup extends BaseProperty implements PropertyParentIfc {

    private static final long serialVersionUID = 1L;
    
    /**
     * Site and file are kept so that each child built by PropertyFactory.getProperty receives
     * them.
     */
    public PropertyGroup(PropertyParentIfc parent,
            Element element,
            EndUserSite site,
            FileDal file) {
        super(parent, element);
        mSite = site;
        mFile = file;
    }
    
    /**
     * Within this class, only the other constructor assigns mSite and mFile.
     */
    public PropertyGroup(Replicant r){
        super(r);
    }

    /**
     * Retrieve a list of all the properties contained within this group
     *
     * @return  List of BaseProperty instances
     */
    public List<BaseProperty> getProperties() {
        // Builds new property objects from the Datum children on every call. Only Datum children
        // are read, so nested Group elements are not listed.
        LinkedList<BaseProperty> props = new LinkedList<BaseProperty>();

        Iterator<Element> it = mElement.elements("Datum").iterator();
        while(it.hasNext()) {
            Element datum = it.next();
            PropertyFactory.addToOptimizedGroup(props,
                    PropertyFactory.getProperty(this, datum, mSite, mFile));
        }
        return props;
    }

    /**
     * Retrieve a list of all the properties nested in OptimizeGroup contained
     * within this group
     * 
     * @return list of BaseProperty instances
     */
    public List<BaseProperty> getPropertiesAsOptimizedGroup() {
        // In the page editor, each non-replicatable, optimizable property gets its own
        // OptimizedGroup. Existing OptimizedGroups and all other properties pass through
        // unchanged.
        List<BaseProperty> properties = getProperties();
        List<BaseProperty> propertiesAsOptimizedGroup = new LinkedList<BaseProperty>();
        Iterator<BaseProperty> iter = properties.iterator();
        while (iter.hasNext()) {
            BaseProperty property = iter.next();
            if (!(property instanceof OptimizedGroup)) {
                if (!property.isReplicatable() && property.isOptimizable() && isPageEditor()) {
                    OptimizedGroup optimizedGroup = new OptimizedGroup(property);
                    propertiesAsOptimizedGroup.add(optimizedGroup);
                } else {
                    propertiesAsOptimizedGroup.add(property);
                }
            } else {
                propertiesAsOptimizedGroup.add(property);
            }
        }
        return propertiesAsOptimizedGroup;
    }

    /**
     * Get a list of all hidden properties in this group
     *
     * @return  List of all hidden BaseProperty instances
     */
    public List<BaseProperty> getHiddenProperties() {
        LinkedList<BaseProperty> props = new LinkedList<BaseProperty>();
        // A Datum without Exposed counts as visible unless this group sits under a Constants
        // element. The group must have a parent element, or this throws NullPointerException.
        boolean defaultVisibility = !mElement.getParent().getName().equals("Constants");
        Iterator<Element> it = mElement.elements("Datum").iterator();
        while(it.hasNext()) {
            Element datum = it.next();
            String isVisible = datum.attributeValue("Exposed");
            // Hidden means Exposed is set to anything other than Constants.TRUE, or is absent
            // under Constants. The group's own Exposed is not checked here, and no optimized
            // grouping is applied.
            if ((null != isVisible && !isVisible.equals(com.melvaza.livesite.system.Constants.TRUE)) ||
                  null == isVisible && !defaultVisibility) {
                props.add(PropertyFactory.getProperty(this, datum, mSite, mFile));
            }
        }
        return props;
    }

    /**
     * Returns a list of all the properties contained within this group
     * that are exposed for editing
     *
     * @return  List of BaseProperty instances
     * @see BaseProperty
     */
    public List<BaseProperty> getExposedProperties() {
        LinkedList<BaseProperty> props = new LinkedList<BaseProperty>();
        // An explicit non-true Exposed on the group hides every datum, even those marked true.
        String groupVisibility = mElement.attributeValue("Exposed");
        if (null != groupVisibility && !groupVisibility.equals(com.melvaza.livesite.system.Constants.TRUE) )
            return props;

        boolean defaultVisibility = !mElement.getParent().getName().equals("Constants");
        Iterator<Element> it = mElement.elements("Datum").iterator();
        while(it.hasNext()) {
            Element datum = it.next();
            String isVisible = datum.attributeValue("Exposed");
            // Per datum, this is the exact complement of the test in getHiddenProperties.
            if ((null == isVisible && defaultVisibility) ||
                (null != isVisible && isVisible.equals(com.melvaza.livesite.system.Constants.TRUE))) {
                PropertyFactory.addToOptimizedGroup(props,
                        PropertyFactory.getProperty(this, datum, mSite, mFile));
            }
        }
        
        return props;
    }

    /**
     * Returns the property that matches the passed in ID
     * 
     * @param id
     *            String value
     * @return Property instance
     * @see Property
     */
    public Property getProperty(String id) {
        // Searches the top level and inside OptimizedGroups, returning the first match. Returns
        // null when nothing matches.
        Property prop = null;
        Iterator<BaseProperty> i = getProperties().iterator();	
        while(i.hasNext() && prop == null) {
            BaseProperty property = i.next();
            if (!(property instanceof OptimizedGroup)) {
                if (property.getID().equals(id)) {
                    prop = (Property) property;
                    return prop;
                }
            } else {
                prop = ((OptimizedGroup) property).getProperty(id);
                if (prop != null) {
                    return prop;
                }
            }
        }
        return prop;
    }
    
    /** Returns the sibling property following the
     * property with the given id, as given by the parent.
     */
    public BaseProperty getNextSibling(String id) {
        // Needs a parent. Unlike hasDependentProperties, there is no null check here.
        return mParent.getNextSibling(id);
    }
    
    /** Returns the sibling property ahead of the
     * property with the given id, as given by the parent.
     */
    public BaseProperty getPrevSibling(String id) {
        return mParent.getPrevSibling(id);
    }

    /**
     * Retrieve the element which represents the Group
     *
     * @return  The Element in the DOM where this group is defined
     */
    @Override
    public Element getElement() {
        return mElement;
    }

    /** Asks the parent whether there are properties depending
     * on the given id; false if there is no parent.
     */
    public boolean hasDependentProperties(String id) {
        if (null == mParent)
            return false;
        else
            return mParent.hasDependentProperties(id);
    }

    /** Returns group for the type.
     * @return String type of the propertties
     */
    public String getType(){
        return "Group";
    }

    /* from interface DependantURIHolderIfc */

    /**
     * Method to get all the dependent URIs such as Image, File & PageLink
     * properties
     *
     * @param site
     *            EndUserSite instance
     * @return Set of DependentURI instances
     */
    @Override
    public Set<DependentURI> getDependantURIs(EndUserSite site) {
        // Every child is cast to DependantURIHolderIfc, so a child not implementing it throws
        // ClassCastException. The set drops duplicate URIs.
        Set<DependentURI> dependantURIs = new HashSet<DependentURI>();
        Iterator i = getProperties().iterator();
        while(i.hasNext()) {
            DependantURIHolderIfc uriHolder = (DependantURIHolderIfc)i.next();
            dependantURIs.addAll(uriHolder.getDependantURIs(site));
        }
        return dependantURIs;
    }

    /**
     * Method to update references of dependent URIs (such as Image,File &
     * PageLink) to the expanded URI
     *
     *
     * @param site
     *            EndUserSite instance
     * @param paths
     *            Map instance containing Expanded URI as key and Merged URI as
     *            value
     * @return boolean value to indicate if update was done or not
     */
    @Override
    public boolean updateReferences(EndUserSite site, Map<String, String> paths) {
        // The update call runs before the flag test, so every child is updated even after one has
        // reported a change.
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
     * Checks the properties in this group to see if there is at least one
     * property that is exposed for editing
     *
     * @return true if at least one property is exposed
     */
    @Override
    public boolean getIsExposed() {
        // A missing Exposed counts as true. Boolean.valueOf ignores case, while the datum checks
        // compare with Constants.TRUE.
        if (!Boolean.valueOf(mElement.attributeValue("Exposed", "true")).booleanValue()) {
            return false;
        }

        int defaultExposure = 0;
        Iterator<Element> it = mElement.elements("Datum").iterator();
        while (it.hasNext()) {
            Element datum = it.next();
            String isExposed = datum.attributeValue("Exposed");
            // An explicit true returns at once. Other explicit values neither count nor stop the
            // loop. Only datums without the attribute count toward default exposure, which applies
            // only outside Constants.
            if (null != isExposed) {
                if(isExposed.equals(com.melvaza.livesite.system.Constants.TRUE)) {
                    return true;
                }
            } else {
                defaultExposure++;
            }
        }

        boolean isVisible = !mElement.getParent().getName().equals(
                "Constants") && defaultExposure > 0;

        return isVisible;
    }

    /**
     * Group can be optimized if it is not replicatable and is optimizable. If
     * group is optimizable, its children must be neither optimized nor
     * explicitly optimizable.
     */
    @Override
    public boolean canBeOptimized() {
        // A child blocks optimization if it is optimized or has Optimizable true. A child whose
        // type is "OptimizedGroup" always blocks. The loop stops at the first blocking child.
        if (isReplicatable()) {
            return false;
        } else {
            if (isOptimizable()) {
                boolean canbe = true;
                Iterator<BaseProperty> iter = getProperties().iterator();
                while ((iter.hasNext()) && (canbe)) {
                    BaseProperty property = iter.next();
                    boolean isChildOptimized = property.isOptimized();
                    boolean isChildExplictlyOptimizable = true;
                    if (!property.getType().equals("OptimizedGroup")) {
                        isChildExplictlyOptimizable = property.mElement
                                .attributeValue("Optimizable") != null
                                && Boolean
                                        .valueOf(
                                                property.mElement
                                                        .attributeValue("Optimizable"))
                                        .booleanValue();
                    }
                    canbe = !isChildOptimized && !isChildExplictlyOptimizable;
                }
                return canbe;
            } else {
                return false;
            }
        }
    }

    /**
     * Validates the Group properties, check for following rule 1. Group cannot
     * be optimized and replicatable simultaneously 2. a clone group id requires
     * a replicatable group 3. nested optimized groups 4. Optimized or
     * replicatable group should not contain Rule properties
     * 
     * @param l list collecting PropertyError instances
     */
    public void validate(List l){
        // Absent attributes default to Constants.FALSE, so they read as false.
        boolean isRep = Boolean.valueOf(mElement.attributeValue("Replicatable",  com.melvaza.livesite.system.Constants.FALSE)).booleanValue();
        boolean isOpt = Boolean.valueOf(mElement.attributeValue("Optimizable", com.melvaza.livesite.system.Constants.FALSE)).booleanValue();
        
        // The clone group check runs only when the first rule passed, so a group is reported for
        // at most one of the two. getCloneGroupID must not be null.
        if(isRep && isOpt){            
            PropertyError pe = new PropertyError(new String[]{getID()}, PropertyError.INVALID_REPL_OPTI);
            l.add(pe);
        }
        else if(!isRep && getCloneGroupID().length() > 0){
            PropertyError pe = new PropertyError(new String[]{getID()}, PropertyError.INVALID_CLONE_GROUP);
            l.add(pe);
        }

        List<BaseProperty> props = getProperties();

        //Optimized or replicatable groups must not contain rules,
        //and optimized groups must not be nested
        boolean isopti = Boolean.valueOf(mElement.attributeValue("Optimizable",  com.melvaza.livesite.system.Constants.FALSE)).booleanValue();
        Iterator<BaseProperty> i = props.iterator();
        BaseProperty bp;

        while(i.hasNext()){
            bp = (BaseProperty)i.next();
            if(isopti){
                // Errors carry the group's ID, not the child's, with one entry per offending
                // child.
                if(Boolean.valueOf(bp.mElement.attributeValue("Optimizable",  com.melvaza.livesite.system.Constants.FALSE)).booleanValue()){
                    PropertyError pe = new PropertyError(new String[]{getID()}, PropertyError.INVALID_NEST_OPTI);
                    l.add(pe);
                }
            }
            // Child errors are added between the nesting check and the Rule check for that child,
            // so the list interleaves them in this order.
            bp.validate(l);
            if((isopti || isRep) && (bp instanceof RuleProperty)){
                PropertyError pe = new PropertyError(new String[]{getID()}, PropertyError.INVALID_REPL_OPTI_GROUP);
                l.add(pe);
            }
        }           
    }
    
    public void calculatePageAttributes(PageAttributes attributes) {
        Iterator<BaseProperty> it = getProperties().iterator();
        while (it.hasNext()) {
            BaseProperty prop = it.next();
            prop.calculatePageAttributes(attributes);
        }
    }
    
    /** Returns the clone group suffix of the parent.
     * @return String clone group suffix
     */
    public String getCloneGroupSuffix(){
        // Throws NullPointerException when the group has no parent.
        return mParent.getCloneGroupSuffix();
    }

    /**
     * @param args
     */
    public static void main(String[] args) {

        //Test Group

        String xml = "<Constants><Group Exposed=\"true\" ID=\"G03\" Name=\"Login Box Border\"><Datum Exposed=\"true\" ID=\"G03-D01\" Name=\"Thickness\" Type=\"Number\">3</Datum>"+
                     "<Datum Exposed=\"false\" ID=\"G03-D02\" Name=\"Color\" Type=\"Color\">#000000</Datum>"+
                     "<Datum ID=\"G03-D03\" Name=\"Font\" Type=\"String\">Arial</Datum>"+
                     "</Group></Constants>";

        // The Group's parent is Constants, so G03-D03, which has no Exposed attribute, should
        // appear under HIDDEN and not under EXPOSED.
        Document doc = Dom4jUtils.newDocument(xml);
        Element group = doc.getRootElement().element("Group");

        PropertyGroup pg = new PropertyGroup(null, group, null, null);

        System.out.println("------------------ALL-----------------------------");
        Iterator<BaseProperty> it = pg.getProperties().iterator();
        while(it.hasNext()) {
            System.out.println(it.next().getID());
        }
        System.out.println("------------------EXPOSED-------------------------");
        it = pg.getExposedProperties().iterator();
        while(it.hasNext()) {
            System.out.println(it.next().getID());
        }
        System.out.println("------------------HIDDEN--------------------------");
        it = pg.getHiddenProperties().iterator();
        while(it.hasNext()) {
            System.out.println(it.next().getID());
        }
    }


}
