/*
 * Turns the "Type" string of a property into the matching property subclass. It does this in three
 * ways: building a property from its XML datum (getProperty), copying one from a Replicant
 * (replicate), and flattening datums into name/value pairs (processDatums).
 * PropertyGroup.getProperties passes each Datum child through getProperty and then
 * addToOptimizedGroup, so the second receives the first's output. All members are static, and each
 * dispatch compares the type by exact, case-sensitive equals, so "boolean" does not match
 * "Boolean".
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Factory class to determine and return the proper Property class based upon
 * the Property type.
 * @see Property
 * */
public final class PropertyFactory {

    /**
     * Get a Property based upon the type specified in the
     * datum element
     *
     * @param   parent      The parent element of this datum
     * @param   datum       The datum element for this property
     * @param   site        The EndUserSite currently being
     *                      rendered or design to give the Property access to
     *                      nodes outside of what is in this datum element.
     * @param   file        The FileDal which allows retrieval of all
     *                      files that are associated with the site or component
     *
     * @return  a Property of the respective type.
     * @see Property
     */
    public static Property getProperty(PropertyParentIfc parent,
                                       Element datum,
                                       EndUserSite site,
                                       FileDal file) {
        // Exactly one branch below assigns this, and every other path throws, so the setters after
        // the chain never see null.
        Property property;
        String type = datum.attributeValue("Type");
        if (null == type) {
            // A datum without a Type attribute fails at once, and the message includes the datum's
            // full XML so the bad element can be found.
            throw new RuntimeException("Element missing required attribute Type: " + datum.asXML());
        } else if (type.equals("Boolean")) {
            property = new BooleanProperty(parent, datum);
        } else if (type.equals("CheckboxGroup")) {
            property = new CheckboxGroupProperty(parent, datum);
        } else if (type.equals("Color")) {
            property = new ColorProperty(parent, datum);
        } else if (type.equals("Date")) {
            property = new DateProperty(parent, datum);
        } else if (type.equals("DCR")) {
            property = new DCRProperty(parent, datum);
        } else if (type.equals("File")) {
            property = new FileProperty(parent, datum);
        } else if (type.equals("Font")) {
            property = new FontProperty(parent, datum);
        } else if (type.equals("Image")) {
            property = new ImageProperty(parent, datum);
        } else if (type.equals("Number")) {
            property = new NumberProperty(parent, datum);
        } else if (type.equals("PageLink")) {
            property = new PageLinkProperty(parent, datum);
        } else if (type.equals("RadioGroup")) {
            property = new RadioGroupProperty(parent, datum);
        } else if (type.equals("Rule")) {
            property = new RuleProperty(parent, datum);
        } else if (type.equals("SelectMultiple")) {
            property = new SelectMultipleProperty(parent, datum);
        } else if (type.equals("SelectSingle")) {
            property = new SelectSingleProperty(parent, datum);
        } else if (type.equals("String")) {
            property = new StringProperty(parent, datum);
        } else if (type.equals("Textarea")) {
            property = new TextareaProperty(parent, datum);
        } else {
            // Any type not listed above reaches here, "Group" included, since getProperty has no
            // Group branch unlike replicate. The message prints the parent's element XML.
            throw new RuntimeException("Unknown property type ["+type+"]\n" + parent.getElement().asXML());
        }

        // The constructors take only parent and datum, so site and file access are attached
        // afterwards. This lets the property reach nodes outside its datum and the files of the
        // site or component.
        property.setSite(site);
        property.setFileDAL(file);

        return property;
    }

    /**
     * Dispatches on the source property's getType() rather than an XML attribute. It also accepts
     * "Group", building a PropertyGroup. Site and file DAL are not set here, unlike in
     * getProperty.
     */
    public static BaseProperty replicate(Replicant r){
        BaseProperty property = null;
        BaseProperty orig = r.getSource();

        if(orig.getType().equals("Boolean")){
            property = new BooleanProperty(r);
        } else if(orig.getType().equals("CheckboxGroup")){
            property = new CheckboxGroupProperty(r);
        } else if(orig.getType().equals("Color")){
            property = new ColorProperty(r);
        } else if (orig.getType().equals("Rule")){
            property = new RuleProperty(r);
        } else if(orig.getType().equals("Date")){
            property = new DateProperty(r);
        } else if(orig.getType().equals("DCR")){
            property = new DCRProperty(r);
        } else if(orig.getType().equals("File")){
            property = new FileProperty(r);
        } else if(orig.getType().equals("Font")){
            property = new FontProperty(r);
        } else if(orig.getType().equals("Image")){
            property = new ImageProperty(r);
        } else if(orig.getType().equals("Number")){
            property = new NumberProperty(r);
        } else if(orig.getType().equals("PageLink")){
            property = new PageLinkProperty(r);
        } else if(orig.getType().equals("RadioGroup")){
            property = new RadioGroupProperty(r);
        } else if(orig.getType().equals("String")){
            property = new StringProperty(r);
        } else if(orig.getType().equals("Textarea")){
            property = new TextareaProperty(r);
        } else if(orig.getType().equals("SelectSingle")){
            property = new SelectSingleProperty(r);
        } else if(orig.getType().equals("SelectMultiple")){
            property = new SelectMultipleProperty(r);
        } else if(orig.getType().equals("Group")) {
            property = new PropertyGroup(r);
        } else {
            // Unlike getProperty, the message carries only the type, because no element is at
            // hand.
            throw new RuntimeException("Unknown property type ["+orig.getType()+"]");
        }

        return property;
    }

    /**
     * Creates a list of Datum values as <name, value> pair
     * @param nodes the List of datum nodes
     * @return Hashtable instance containing parameter name and value    
     */
    public static Hashtable processDatums(List nodes){
        // Each datum adds its entries to the shared table through its type's static processDatum.
        // For example, a RadioGroup datum named "size" whose Selected='true' option has Value "L"
        // and Display "Large" adds size=L and sizeDisplay=Large. A RadioGroup with no selected
        // option adds nothing.
        Hashtable h = new Hashtable();
        
        Iterator it = nodes.iterator();
        while(it.hasNext()) {
            Element e = (Element) it.next();
            String type = e.attributeValue("Type");
            if (null == type) {
                throw new RuntimeException("Element missing required attribute Type: " + e.asXML());
            }
            
            if (type.equals("CheckboxGroup")) {
                CheckboxGroupProperty.processDatum(h, e);
            } else if (type.equals("Rule")) {
                RuleProperty.processDatum(h, e);
            } else if (type.equals("Date")) {
                DateProperty.processDatum(h, e);
            } else if (type.equals("DCR")) {
                DCRProperty.processDatum(h, e);
            } else if (type.equals("File")) {
                FileProperty.processDatum(h, e);
            } else if (type.equals("RadioGroup")) {
                RadioGroupProperty.processDatum(h, e);
            } else if (type.equals("SelectSingle")) {
                SelectSingleProperty.processDatum(h, e);
            } else if (type.equals("SelectMultiple")) {
                SelectMultipleProperty.processDatum(h, e);
            } else {
                // Every other type, for example Boolean, Color, Number or String, uses the generic
                // Property handler, so an unknown type is not rejected here.
                Property.processDatum(h, e);
            }
        }
        
        return h;
    }
    
    /**
     * Appends prop to props in place, merging consecutive optimized properties that share a clone
     * group ID into one OptimizedGroup.
     */
    public static void addToOptimizedGroup(List props,
            BaseProperty prop) {
        if(prop.isOptimized()) {
            OptimizedGroup optGroup = null;
            // Only the last list entry is checked, so only adjacent runs merge. For example,
            // optimized A and B with clone group "c1", plain C, then optimized D with "c1" give
            // [OptimizedGroup(A,B), C, OptimizedGroup(D)].
            if(!props.isEmpty()) {
                BaseProperty existingProp =
                    (BaseProperty) props.get(props.size()-1);
                if(existingProp instanceof OptimizedGroup) {
                    OptimizedGroup existingOptGroup =
                        (OptimizedGroup)existingProp;
                    BaseProperty control =
                        existingOptGroup.getControl();
                    // Matching is by the clone group ID of the existing group's control against
                    // the new property's.
                    if(control.getCloneGroupID().equals(
                            prop.getCloneGroupID())) {
                        optGroup = existingOptGroup;
                    }
                }

            }
            if(optGroup == null) {
                // No matching group sits at the tail, or the list is empty, so a new group starts
                // with prop and takes its place in the list.
                optGroup = new OptimizedGroup(prop);
                props.add(optGroup);
            } else {
                optGroup.addProperty(prop);
            }
        } else {
            // A non-optimized property is appended as is and ends any run, so a later optimized
            // property starts a new group.
            props.add(prop);
        }

    }
    
    /**
     * A private constructor blocks instantiation; callers use the static methods only.
     */
    private PropertyFactory(){}
}
