package com.melvaza.livesite.business;

import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.ComponentData;
import com.melvaza.livesite.model.page.ComponentProperties;
import com.melvaza.livesite.model.page.ComponentXML;
import com.melvaza.livesite.model.page.ContainerProperties;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.page.Placeholder;
import com.melvaza.livesite.model.page.Stylesheet;
import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.model.property.CheckboxGroupProperty;
import com.melvaza.livesite.model.property.DCRProperty;
import com.melvaza.livesite.model.property.FontProperty;
import com.melvaza.livesite.model.property.ImageProperty;
import com.melvaza.livesite.model.property.Property;
import com.melvaza.livesite.model.property.PropertyFactory;
import com.melvaza.livesite.model.property.RadioGroupProperty;
import com.melvaza.livesite.model.property.Replicant;
import com.melvaza.livesite.model.property.SelectMultipleProperty;
import com.melvaza.livesite.model.property.SelectSingleProperty;
import com.melvaza.livesite.system.Constants;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.site.form.ComponentPropertiesForm;
import com.melvaza.livesite.web.site.form.ContainerPropertiesForm;
import com.melvaza.livesite.web.site.form.SkinType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * This class handles business functions of component properties. 
 */
public class BusinessComponentProperties extends BaseBusiness {

    /**
     * Main constructor which sets Business.
     */
    public BusinessComponentProperties(LiveSiteContext context) {
        super(context);
    }

    
    public boolean getBelongsToPageTemplate(ContainerPropertiesForm containerPropertiesForm) throws BusinessException {
        // Defaults to the cached page.
        return getBelongsToPageTemplate(containerPropertiesForm, false);    
    }


    public boolean getBelongsToPageTemplate(ContainerPropertiesForm containerPropertiesForm, boolean noCache) throws BusinessException {
        Page page = mLiveSiteContext.getBusinessPage().getPage(containerPropertiesForm.getVpath(), noCache);
        // The component id must exist on the page, because its template flag is read directly.
        PageComponent pageComponent = page.getComponent(containerPropertiesForm.getID());
        return pageComponent.isTemplateComponent();
    }

    
    /**
     *  Set the dependent property's initial value.
     */
    private boolean setDependencyPropertyValue(ComponentXML componentXML, ComponentPropertiesForm componentPropertiesForm, String property_id) {
        boolean changedAnything = false;
        // property_id must name an existing property, because its type is read immediately.
        Property property = componentXML.getProperty(property_id);

        String propertyType = property.getType();
        
        // Control for Font and SelectMultiple type dependent properties throw exception
        if (propertyType.equals("Font")) {
            // Font and SelectMultiple dependencies always fail, so any dependency chain must avoid
            // those types.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Dependency Font properties not implemented.");
        } else if ( propertyType.equals("SelectMultiple")) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Dependency SelectMultiple properties not implemented.");
        } else if (propertyType.equals("SelectSingle")){
            if ( property.getIsExternal() ) {
                // External single selects take the form value with an empty display text.
                changedAnything = ((SelectSingleProperty) property).setValue(componentPropertiesForm.getProperty(property.getFormID()), "");
            } else {
                changedAnything = ((SelectSingleProperty) property).setValue(componentPropertiesForm.getProperty(property.getFormID()));
            }
        } else {
            changedAnything = property.setValue(componentPropertiesForm.getProperty(property.getFormID()));
        }
        
        return changedAnything;
    }
    
    /**
     * If the dependency has already been set, it is not set again.  This prevents resetting
     * a multiple.  
     */
    public BeanList getDependentProperties(ComponentPropertiesForm componentPropertiesForm, FileDal fileDal) throws BusinessException {
        Page page = mLiveSiteContext.getBusinessPage().getPage(
                                        componentPropertiesForm.getVpath()); 
        PageComponent pageComponent = page.getComponent(componentPropertiesForm.getID());
        ComponentXML componentXML = null;        
        // Any type other than "dataProperties" is treated as style properties.
        if ( componentPropertiesForm.getTypeOfProperties().equals("dataProperties") ) {
            componentXML = new ComponentData(pageComponent.getData());
        } else {
            componentXML = new ComponentProperties(pageComponent.getProperties());
        }
        
        componentXML.setSite(mLiveSiteContext.getBusinessSite().getSite(page.getSiteVPath()));
        componentXML.setFileDal(fileDal);
        // Make sure the replicant structure is up to date. 
        updateProperties(componentXML, componentPropertiesForm);
      
        // get dependent properties.  the second parameter is the form parameter name. getDependentPropertyID strips off the PROPERTY_ID.
        // The give craziness is to remove the PROPERTY_ID wrapper as it returns from the properties page's function
        String dependency_id = componentPropertiesForm.getDependentPropertyID().replaceFirst("\\$PROPERTY_ID\\{(.*)\\}", "$1");
        // The id is used as given when it lacks the "$PROPERTY_ID{...}" wrapper, since
        // replaceFirst leaves an unmatched string unchanged.
        setDependencyPropertyValue(componentXML, componentPropertiesForm, dependency_id);

        List<Property> dependentProperties = componentXML.getDependentProperties(dependency_id);
        HashSet<String> setIDs = new HashSet<String>();
        // Seeded with the triggering id, so the loop below never sets that property a second time.
        setIDs.add(dependency_id);
        for (Iterator<Property> it=dependentProperties.iterator(); it.hasNext(); ) {
            Property dependentProperty = it.next();
            String[] dependencyIDs = dependentProperty.getDependencyPropertyIDs();
            for (int i=0; i<dependencyIDs.length; i++ ) {
                // A dependency id is set from the form only when it is not in setIDs.
                if ( !setIDs.contains(dependencyIDs[i]) ) {
                    setDependencyPropertyValue(componentXML, componentPropertiesForm, dependencyIDs[i]);
                }
            }
        }

        return new BeanList(dependentProperties);
    }

    
    /**
     * Get list of style properties.
     */
    public BeanList getStyleProperties(ComponentPropertiesForm componentPropertiesForm, FileDal fileDal) throws BusinessException {
        return getStyleProperties(componentPropertiesForm, fileDal, false);
    }
    
    
    /**
     * Get list of style properties.
     */
    public BeanList getStyleProperties(ComponentPropertiesForm componentPropertiesForm, FileDal fileDal, boolean noCache) throws BusinessException {

        Page page = mLiveSiteContext.getBusinessPage().getPage(
            componentPropertiesForm.getVpath(), noCache);
        
        PageComponent pageComponent = page.getComponent(componentPropertiesForm.getID());
        // The form receives the component's current skin, so the selection shows the stored value.
        componentPropertiesForm.setSelectedSkin(pageComponent.getSelectedSkin());
        ComponentProperties cp = pageComponent.getProperties();
        cp.setSite(mLiveSiteContext.getBusinessSite().getSite(page.getSiteVPath()));
        cp.setFileDal(fileDal);

        return new BeanList(cp.getProperties());
    }

    /**
     * Get names of available skins.
     */
    public BeanList getComponentSkinNames(ComponentPropertiesForm componentPropertiesForm) throws BusinessException {
        return getComponentSkinNames(componentPropertiesForm, false);
    }
    
    /**
     * Get names of available skins.
     */
    public BeanList getComponentSkinNames(ComponentPropertiesForm componentPropertiesForm, boolean noCache) throws BusinessException {
        BeanList skins = new BeanList();
        Page page = mLiveSiteContext.getBusinessPage().getPage(
            componentPropertiesForm.getVpath(), noCache);
        
        PageComponent pageComponent = page.getComponent(componentPropertiesForm.getID());
        for (Iterator<String> i = pageComponent.getSkinNames(); i.hasNext();) {
            
            String skinName = i.next();
            // Each skin name serves as both label and value.
            skins.add(new LabelValueBean(skinName, skinName));
        }
        
        return skins;
    }

    /**
     * Update the values in the properties map with all of the values from the corresponding form.
     * 
     * @param properties        The ComponentXML object that needs to be updated.
     * 
     * @param form              The form representing the values that need to be applied to the properties.
     * 
     * @return                  The status of the update
     * 
     * @see #buildReplicants(ComponentPropertiesForm, Map)
     * @see #insertOrUpdateProperty(Replicant, BaseProperty, Element, ComponentPropertiesForm)
     * @see #setValue(ComponentPropertiesForm, Property, String)
     * @see #deleteUnusedProperties(Collection)
     */
    private boolean updateProperties(ComponentXML properties, ComponentPropertiesForm form) {
        
        boolean changed = false;
        Map<String, BaseProperty> propertyMap = properties.getExposedPropertyMap();
        // A working copy of the exposed properties. Every id the form still carries is removed
        // from it below, so whatever remains when the loop ends was dropped from the form and is
        // deleted.
        Map<String, BaseProperty> propertiesToDelete = new HashMap<String, BaseProperty>(propertyMap);
        List<Replicant> reps = buildReplicants(form, propertyMap);
        
        // iterate over each top level property and add/update as needed
        for (Replicant replicant : reps) {

            BaseProperty bp = propertyMap.get(replicant.getId());

            if (bp == null) {
                // add the base property to the XML since it doesn't exist
                bp = PropertyFactory.replicate(replicant);
                if (bp.getType().equals("Group")) {
                    // A newly replicated group starts with no child elements, because the loop
                    // below inserts each child at its form position.
                    bp.getElement().content().clear();
                }
            }
            
            // The call sits left of "||" so it always runs. Written as "changed || insert...", it
            // would be skipped once anything had already changed. New replicants are placed under
            // the parent of their source element, beside the property they were copied from.
            changed = insertOrUpdateProperty(replicant, bp, replicant.getSource().getElement().getParent(), form) || changed;

            //Short Property names (in properties XML)
            //only update if we're not component/template preview
            if (!form.getIsComponentPreview() && !form.getIsTemplate() ) {
                // Short name and clone group are stored only for a non-empty short name; an empty
                // one keeps the existing values. getShortName must not return null.
                String shortName =  form.getShortName(replicant.getFieldId());
                if (shortName.length() > 0) {
                    bp.setShortName(shortName);
                    bp.setCloneGroupID(replicant.getCloneGroupID());
                }
            }

            // Update the  CloneGroupID (in properties XML) from the template
            if (bp.isReplicatable()) {
                // Replicatable properties always take the clone group id sent with the form.
                bp.setCloneGroupID(replicant.getCloneGroupID());
            }
           
            // update the property value
            if (bp.getType().equals("Group") || !((Property) bp).getIsExposed() ) {
                // process child properties and add/update as needed
                for (Replicant child : (List<Replicant>) replicant.getChildren()) {
                    // Child ids are looked up in the same flat map as top-level ids, and a found
                    // child must be a Property.
                    Property p = (Property) propertyMap.get(child.getId());
     
                    if (p == null) {
                        // add the property to the XML if it doesn't exist
                        p = (Property) PropertyFactory.replicate(child);
                    }
                
                    // Children are placed under the group's own element, which is new and empty
                    // when the group was just replicated.
                    changed = insertOrUpdateProperty(child, p, bp.getElement(), form) || changed;

                    //Short Property names (in properties XML)
                    //only update if we're not component/template preview
                    if (!form.getIsComponentPreview() && !form.getIsTemplate() ) {
                        String shortName =  form.getShortName(child.getFieldId());
                        if (shortName.length() > 0) {
                            p.setShortName(shortName);
                            p.setCloneGroupID(child.getCloneGroupID());
                        }
                    }
                    
                    // Update the  CloneGroupID (in properties XML) from the template
                    if (p.isReplicatable()) {
                        p.setCloneGroupID(child.getCloneGroupID());
                    }
                    
                    // update the property value
                    if (p.getIsExposed()) {
                        // Only exposed children take a value from the form. Unexposed children are
                        // still positioned and kept out of deletion.
                        changed = setValue(form, p, child.getFieldId()) || changed;
                    }
                    // remove this property from deletion map
                    propertiesToDelete.remove(child.getId());
                }
            }
           else
           {
              // A plain exposed property takes its value straight from its own form field.
              changed = setValue(form, (Property) bp, replicant.getFieldId()) || changed;
           }
            // remove this property from deletion map
            propertiesToDelete.remove(replicant.getId());
        }

        // delete properties from xml document not included in the form also do not delete if we are just previewing the component
        if (propertiesToDelete.size() > 0 && !form.getIsInContextEdit()) {
            deleteUnusedProperties(propertiesToDelete.values());
            changed = true;
        }
        
        //clear hasChanged for temporary component data, so the XML never gets written out
        if (form.getIsComponentPreview()) {
            
            // In component preview the change flags are cleared so the temporary data is never
            // written. The method can still return true.
            properties.clearChanged();
        }
        
        return changed;
    }

    /**
     * Build a list of all top level replicant properties (base properties and replicant groups) 
     * for the specified form.  Child properties of the replicant groups are added to their
     * groups.
     * 
     * @param form              The form representing the properties.
     * 
     * @param propertyMap       The existing properties map.
     * 
     * @return                  The sorted list of top level replicants.
     * 
     * @see #buildReplicantsById(List, ComponentPropertiesForm, Map, Map, Map)
     */
    protected List<Replicant> buildReplicants(ComponentPropertiesForm form, 
                                              Map<String, BaseProperty> propertyMap) {

        Map<String, Replicant> reps = new HashMap<String, Replicant>();
        Map<String, SortedSet<Replicant>> positionMap = new HashMap<String, SortedSet<Replicant>>();
        // Constants and parameters are gathered here in sorted sets while the replicants are
        // built; the returned list does not depend on them.
        positionMap.put("constants", new TreeSet<Replicant>());
        positionMap.put("parameters", new TreeSet<Replicant>());
        List<String> ids = new LinkedList<String>();
        // Group ids are queued before property ids so that each group is already in the replicant
        // map when its children look it up by group id; a child processed before its group would
        // be stored as a top-level replicant instead.
        ids.addAll(Arrays.asList(form.getGroupIDs()));
        ids.addAll(Arrays.asList(form.getPropertyIDs()));

        buildReplicantsById(ids, form, propertyMap, positionMap, reps);

        // sort the replicants
        List<Replicant> list = new ArrayList<Replicant>(reps.values());
        // The final order comes from Replicant's natural ordering, not from the form field order.
        Collections.sort(list);
       
        
        return new ArrayList<Replicant>(list);
    }

    /**
     * Iterate over the list of form fields and generat a new replicant object
     * for each.
     * 
     * @param ids               The list of unprocessed form properties.
     * 
     * @param form              The form representing the properties.
     * 
     * @param propertyMap       The existing properties map.
     * 
     * @param positionMap       The map of constant and parameter properties.
     * 
     * @param replicants        The map of replicant properties.
     */
    protected void buildReplicantsById(List<String> ids, 
                                       ComponentPropertiesForm form, 
                                       Map<String, BaseProperty> propertyMap, 
                                       Map<String, SortedSet<Replicant>> positionMap, 
                                       Map<String, Replicant> replicants) {

        // process base properties & groups
        for (String id : ids) {
            
            // Strips the form wrapper: "$PROPERTY_ID[title-2]" becomes "title-2". An id without
            // the wrapper is left unchanged.
            String repId = id.replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1");
            // continue if this is a child that has already been added
            if (replicants.containsKey(repId)) continue;

            Replicant rep = buildReplicant(id, propertyMap, form);
            
            if (rep != null) {

                // add constants
                if (rep.getSource().isConstant()) {
                    positionMap.get("constants").add(rep);
                // add parameters
                } else if (rep.getSource().isParameter()) {
                        positionMap.get("parameters").add(rep);
                }

                // Only ids already stored at top level can act as a group here. When the group id
                // is absent or not yet processed, the property is kept at top level.
                Replicant group = replicants.get(rep.getGroupID());

                // add properties into the replicant groups
                if (group != null) {
                    group.addChild(rep);
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("buildReplicantsById: added child property: "
                                      + rep.getId() + " to parent group: " + group.getId());
                    }
                } else {
                    replicants.put(rep.getId(), rep);
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("buildReplicantsById: added property: "
                                      + rep.getId() + ", source id: " + rep.getCloneGroupID());
                    }
                }
            }
        }
    }

    protected String getCallId(Element callElement) { 
        // Builds a call key from the element name. "Controller" with Name "x" gives
        // "Controller:x", and "Generator" with Object "o" and Method "m" gives "Generator:o:m".
        // Any other element gives just its name. A missing attribute appears as the text "null".
        return callElement.getName() + (callElement.getName().equals("Controller")?":"+callElement.attributeValue("Name"):"") + (callElement.getName().equals("Generator")?":"+callElement.attributeValue("Object")+":"+callElement.attributeValue("Method"):"");
    }

    /**
     * Delete all of the properties included in the specified collection.
     * 
     * @param properies         The properties to delete.
     */
    protected void deleteUnusedProperties(Collection properies) {
        // The collection must hold only BaseProperty objects; the unchecked cast fails on anything
        // else.
        for (BaseProperty prop : (Collection<BaseProperty>) properies) {
            Element parent = prop.getElement().getParent();
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("deleteUnusedProperties: deleting property: " + prop.getID());
            }
            // Removal happens only while the element is still a child of its recorded parent. Each
            // element must be attached, because the parent is read from it first.
            if (parent.indexOf(prop.getElement()) > -1) {
                parent.remove(prop.getElement());
            }
        }
    }

    /**
     * Add or update the property at the correct position contained within the parent element.
     * 
     * @param replicant         The replicant properties containing the correct position.
     * 
     * @param property          The property to be updated.
     * 
     * @param parent            The parent from which the property was siphoned or copied.
     * 
     * @param form              The properties form to which this property belongs.
     * 
     * @return                  The status of the insert or update
     */
    protected boolean insertOrUpdateProperty(Replicant replicant, BaseProperty property, Element parent, ComponentPropertiesForm form) {
        boolean changed = false;
        int position = replicant.getPosition();

        // dom4j's elements() list is backed by the element, so adding to it inserts into the
        // document. The position counts child elements only, not text or comment nodes, and must
        // not exceed the current element count.
        if (parent.elements().indexOf(property.getElement()) < 0) {
            parent.elements().add(position, property.getElement());
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("updateProperties: added base property id: "+ property.getID());
            }
            changed = true;
        } else if (!form.getIsInContextEdit()) {
            int currentIndex = parent.elements().indexOf(property.getElement());

            if (currentIndex != position) {
                // Detaching first takes the element out of the list. It then appears only once,
                // and the position indexes the list without it.
                property.getElement().detach();
                parent.elements().add(position, property.getElement());
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("insertOrUpdateProperty: updated position from: " + currentIndex + " to: " + position + " for property id: " + property.getID());
                }
                changed = true;
            }
        }
        
        return changed;
    }

    /**
     * Used to retreive the properties that should be updated from a given property's replicant groups.
     *
     * @param instancePropertyId                    The id of one of the repeats.
     *
     * @param propertyMap                           All of the properties for this objec (component or data).
     */
    public SortedSet<BaseProperty> getReplicantProperties(String instancePropertyId, Map<String, BaseProperty> propertyMap) {

        // Results are ordered by BaseProperty's natural order, and buildReplicant takes the first
        // of them as the source.
        SortedSet<BaseProperty> set = new TreeSet<BaseProperty>();
        // Drops a trailing "-N" repeat suffix: "title-3" becomes "title". An id with no such
        // suffix is used whole.
        String baseId = instancePropertyId.replaceFirst("(.*)\\-[0-9]+$", "$1");
        // With base "title", this matches "title", "title-1" and "TITLE-12", because the pattern
        // is case-insensitive and matches() must cover the whole key. "title-x" does not match.
        Matcher m = Pattern.compile(baseId+"(-[0-9]+)?", Pattern.CASE_INSENSITIVE).matcher("");

        // get figure out which properties actually need to be updated
        for (String key : propertyMap.keySet()) {
            
            if (m.reset(key).matches()) {
                
                set.add(propertyMap.get(key));
            }
        }
        
        return set;
    }
    
    /**
     * Build a complete set of replicants from the specified form field and related property map data.
     */
    private Replicant buildReplicant(String id, Map<String, BaseProperty> propertyMap, ComponentPropertiesForm form) {

        Replicant rep = null;
        String repId = id.replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1");
        String cloneGroupID =form.getCloneGroupID(id);
        String sourceId = form.getSourceID(id);
        // see if property already exists with correct property id
        BaseProperty prop = propertyMap.get(repId);

        // The source lookup order is the stripped form id, then the form's source id, then any
        // sibling sharing the same base id.
        if (prop == null) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("buildReplicant: id not found in property map: "+repId);
            }
            // try to find the property by the form's source property id
            prop = propertyMap.get(sourceId);
        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("buildReplicant: found property in property map, id: "+repId);
            }
            // Found under its own id, so the property is its own source and the form's source id
            // is ignored.
            sourceId = repId;
        }

        if (prop == null) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("buildReplicant: source id not found for property: "+repId+", sourceId: "+sourceId);
            }
            Set<BaseProperty> siblings = getReplicantProperties(repId, propertyMap);

            if (siblings.size() > 0) {
                // The first sibling in sorted order serves as the template for a new repeat that
                // has no stored counterpart yet.
                prop = siblings.iterator().next();

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("buildReplicant: found sibling: "+prop.getID()+", using as source for property: "+repId);
                }
                sourceId = prop.getID();
            }
        }

        // With no source found the result is null, and the caller drops the field without error.
        if (prop != null) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("buildReplicant: using source id: "+sourceId+" for property: "+repId);
            }
            rep = new Replicant();
            rep.setId(repId);
            rep.setFieldId(id);
            rep.setCloneGroupID(cloneGroupID);
            rep.setPosition(form.getPosition(id));
            rep.setGroupID(form.getGroupID(id));
            rep.setSource(prop);
        } else if (mLogger.isDebugEnabled()) {
            mLogger.debug("buildReplicants: property id: " + repId + " not found in exposed property set, property " + ", is constant or unexposed.");
        }
        
        return rep;
    }

    /**
     * Sets the value on the specified property form the form data.
     * 
     * 
     * @return                  The status of the update
     * 
     * @see com.melvaza.livesite.model.property.SelectSingleProperty#setValue(String)
     * @see com.melvaza.livesite.model.property.SelectMultipleProperty#setValues(String[])
     */
    
    private boolean setValue(ComponentPropertiesForm form, Property property, String propertyId) {
        
        boolean changed = false;
        String type = property.getType();

        if (type.equals("Font")) {
            changed = ((FontProperty) property).setValues(form, propertyId);
        } else if (type.equals("Image")) {
            changed = ((ImageProperty) property).setValues(form, propertyId);
        } else if (type.equals("DCR")) {
            changed = ((DCRProperty) property).setValues(form,propertyId);
        } else if ( type.equals("RadioGroup") ) {
            // External radio groups and single selects also store the display text shown for the
            // chosen value.
            if ( property.getIsExternal() ) {
                changed = ((RadioGroupProperty) property).setValue(form.getProperty(propertyId), form.getSelectSingleDisplay(propertyId));
            } else {
                changed = ((RadioGroupProperty) property).setValue(form.getProperty(propertyId));
            }
        } else if ( type.equals("SelectSingle") ) {
            if ( property.getIsExternal() ) {
                changed = ((SelectSingleProperty) property).setValue(form.getProperty(propertyId), form.getSelectSingleDisplay(propertyId));
            } else {
                changed = ((SelectSingleProperty) property).setValue(form.getProperty(propertyId));
            }
            //Get any dependent property values from the form, and pass them to the property
            String[] dependentPropertyValues = form.getDependentPropertyData(propertyId);
            boolean datumParameterChanged = false;
            String value;
            String id;
            int splitIndex;
            // Parse the dependent SelectSingle 'value:$PROPERTY_ID[id]' combination
            for ( int i = 0 ; i < dependentPropertyValues.length ; i++ ) {
                // Each entry has the form "value:$PROPERTY_ID[id]" and is split at the first
                // colon. "blue:$PROPERTY_ID[color-2]" gives value "blue" and id "color-2". An
                // entry with no colon makes substring(0, -1) throw.
                splitIndex = dependentPropertyValues[i].indexOf(":");
                value = dependentPropertyValues[i].substring(0,splitIndex);
                id    = dependentPropertyValues[i].substring(splitIndex+1, dependentPropertyValues[i].length());
                id = id.replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1");

                datumParameterChanged = ((SelectSingleProperty)property).setDependentDatumParameter(value, id);
                // Any single dependent parameter change marks the whole property as changed; later
                // unchanged entries do not reset it.
                if ( datumParameterChanged) {
                    changed = true;
                }
            }
        }else if (type.equals("SelectMultiple")) {
            if ( property.getIsExternal() ) {
                changed = ((SelectMultipleProperty) property).setValues(form.getPropertyArray(propertyId), form.getSelectMultipleDisplay(propertyId));
            } else {
                changed = ((SelectMultipleProperty) property).setValues(form.getPropertyArray(propertyId));
            }

            //Get any dependent property values from the form, and pass them to the property
            String[] dependentPropertyValues = form.getDependentPropertyData(propertyId);
            boolean datumParameterChanged = false;
            String value;
            String id;
            int splitIndex;
            // Parse the dependent SelectMultiple 'value:$PROPERTY_ID[id]' combination
            for ( int i = 0 ; i < dependentPropertyValues.length ; i++ ) {
                // Same "value:$PROPERTY_ID[id]" split as for SelectSingle. An entry without a
                // colon throws here too.
                splitIndex = dependentPropertyValues[i].indexOf(":");
                value = dependentPropertyValues[i].substring(0,splitIndex);
                id    = dependentPropertyValues[i].substring(splitIndex+1, dependentPropertyValues[i].length());
                id = id.replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1");

                datumParameterChanged = ((SelectMultipleProperty)property).setDependentDatumParameter(value, id);
                if ( datumParameterChanged) {
                    changed = true;
                }
            }
        } else if (type.equals("CheckboxGroup")) {
            changed = ((CheckboxGroupProperty) property).setValues(form.getPropertyArray(propertyId));
        } else {
            changed = property.setValue(form.getProperty(propertyId));
        }
        
        if (changed) { 
            // The change flag is set only on a real change. Unchanged properties keep their
            // current flag.
            property.setChanged(Constants.TRUE); 
        }

        return changed;
    }

    /**
     * Get list of data properties.
     */
    public BeanList getDataProperties(ComponentPropertiesForm componentPropertiesForm, FileDal fileDal) throws BusinessException {
        return getDataProperties(componentPropertiesForm, fileDal, false);
    }


    public BeanList getDataProperties(ComponentPropertiesForm componentPropertiesForm, FileDal fileDal, boolean noCache) throws BusinessException {

        Page page = mLiveSiteContext.getBusinessPage().getPage(
            componentPropertiesForm.getVpath(), noCache);
        
        PageComponent pageComponent = page.getComponent(componentPropertiesForm.getID());
        ComponentData cd = pageComponent.getData();
        cd.setSite(mLiveSiteContext.getBusinessSite().getSite(page.getSiteVPath()));
        cd.setFileDal(fileDal);

        return new BeanList(cd.getProperties());
    }

    /**
     * Get container properties for a single component.
     */
    public void getContainerProperties(ContainerPropertiesForm containerPropertiesForm) throws BusinessException {        
        getContainerProperties(containerPropertiesForm, false);
    }


    /**
     * Get container properties for a single component.
     */
    public void getContainerProperties(ContainerPropertiesForm containerPropertiesForm, boolean noCache) throws BusinessException {        
        
        Page page = mLiveSiteContext.getBusinessPage().getPage(
            containerPropertiesForm.getVpath(), noCache);
        
        PageComponent pc = page.getComponent(containerPropertiesForm.getID());
        ContainerProperties cp = pc.getContainerProperties();
        
        containerPropertiesForm.setWidth(cp.getWidth());
        containerPropertiesForm.setHeight(cp.getHeight());
        containerPropertiesForm.setHeightType(cp.getHeightType());
        containerPropertiesForm.setWidthType(cp.getWidthType());
        containerPropertiesForm.setTop(cp.getTop());
        containerPropertiesForm.setLeft(cp.getLeft());
        containerPropertiesForm.setPageWidth(page.getProperties().getPageWidth());
        containerPropertiesForm.setWidthPercent(cp.getWidthPercent());
        containerPropertiesForm.setBackgroundColor(cp.getBackgroundColor());
        containerPropertiesForm.setCacheTime(cp.getCacheTime());
        containerPropertiesForm.setLocked(pc.getIsContainerPropertiesLocked());
        containerPropertiesForm.setJavascriptCallback(cp.getJavascriptCallback());
    }
    
    
    /**
     * Save style properties for a single component.
     */
    public boolean saveStyleProperties(ComponentPropertiesForm componentPropertiesForm, FileDal fileDal) 
            throws BusinessException {
        return saveStyleProperties(componentPropertiesForm, fileDal, false);
    }

    /**
     * Save style properties for a single component.
     */
    public boolean saveStyleProperties(ComponentPropertiesForm componentPropertiesForm, FileDal fileDal, boolean noCache) 
            throws BusinessException {
        
        boolean changesMade = false;
        
        try {
        
            // log synch token
            synchronized (mLiveSiteContext.getSession()) {
                
                // get the page and component related to the property
                Page page = mLiveSiteContext.getBusinessPage().getPage(
                    componentPropertiesForm.getVpath(), noCache);
        
                PageComponent component = page.getComponent(
                    componentPropertiesForm.getID());
                Site site = mLiveSiteContext.getBusinessSite().getSite(componentPropertiesForm.getSiteVpath());                
                
                // update properties based on form posting
                boolean editable = !component.isPropertiesLocked() 
                    || mLiveSiteContext.isPermitted("iw.cmd.livesite.component.properties.edit", componentPropertiesForm.getVpath());
                if (editable) {
                    
                    // A skin file (e.g. a presentation template of the component's DCR) goes into the
                    // component's file wrapper stylesheet, rendered by the engine chosen for it.
                    if (SkinType.FILE.toString().equals(componentPropertiesForm.getSelectedSkinType())) {
                        Stylesheet stylesheet = component.getStylesheetFileWrapper();
                        if (null == stylesheet) {
                            stylesheet = Stylesheet.createFileWrapperStylesheet(componentPropertiesForm.getSelectedSkinPath(),
                                componentPropertiesForm.getSelectedSkinPathRenderingEngine());
                        } else {
                            stylesheet.setSkinPath(componentPropertiesForm.getSelectedSkinPath());
                            stylesheet.setSkinRenderingEngine(componentPropertiesForm.getSelectedSkinPathRenderingEngine());
                            stylesheet.setPrecompiledSkin("");
                        }
                        component.putStylesheet(stylesheet);
                        component.setSelectedSkin(Stylesheet.FILE_WRAPPER_SKIN_NAME);
                        component.setSelectedSkinChanged(true);
                    }
                    // The skin is flagged as changed only when it actually differs from the posted
                    // skin.
                    else if (!component.getSelectedSkin().equals(componentPropertiesForm.getSelectedSkin())) {
                        component.setSelectedSkin(
                            componentPropertiesForm.getSelectedSkin());
                        component.setSelectedSkinChanged(true);
                    }
    
                    ComponentProperties cp = component.getProperties();
                    cp.setSite(site);
                    cp.setFileDal(fileDal);
                    changesMade = updateProperties(cp, componentPropertiesForm);
                    
                }
                // A lock toggle is applied only when editable, and it alone counts as a change.
                if (editable && component.isPropertiesLocked() != componentPropertiesForm.isLocked()) {
                    component.setPropertiesLocked(componentPropertiesForm.isLocked());
                    component.setPropertiesLockedChanged(true);
                    if (!changesMade) {
                        changesMade = true;
                    }
                }
                
                precompileComponentSkin(component);

                // update page
                page.setAction("edit", componentPropertiesForm.getID());
                // With noCache the page goes straight to updatePage; otherwise it goes through
                // writePage.
                if (noCache) {
                    mLiveSiteContext.getBusinessPage().updatePage(page, site, false);
                } else {
                    writePage(page);                  
                }
                
            }
        
        } catch (IOException e) {
            
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to save props", e);
        }
        
        return changesMade;
    }


    /**
     * Save data properties for a single component.
     */
    public boolean saveDataProperties(ComponentPropertiesForm componentPropertiesForm, FileDal fileDal) 
            throws BusinessException {
        return saveDataProperties(componentPropertiesForm, fileDal, false);
    }


    public boolean saveDataProperties(ComponentPropertiesForm componentPropertiesForm, FileDal fileDal, boolean noCache) 
            throws BusinessException {

        boolean changesMade = false;

        try {
            
            // log synch token
            synchronized (mLiveSiteContext.getSession()) {
            
                // get the page and component related to the property
                Page page = mLiveSiteContext.getBusinessPage().getPage(componentPropertiesForm.getVpath(), noCache);
                PageComponent component = page.getComponent(componentPropertiesForm.getID());
                Site site = mLiveSiteContext.getBusinessSite().getSite(componentPropertiesForm.getSiteVpath());                
            
                // update properties based on form posting
                boolean editable = !component.getIsDataLocked() 
                    || mLiveSiteContext.isPermitted("iw.cmd.livesite.component.data.edit", componentPropertiesForm.getVpath());
                if (editable) {
                    ComponentData cd = component.getData();
                    cd.setSite(site);
                    cd.setFileDal(fileDal);
                    changesMade = updateProperties(cd, componentPropertiesForm);
                }
                if (editable && component.getIsDataLocked() != componentPropertiesForm.isLocked()) {
                    component.setDataLocked(componentPropertiesForm.isLocked());
                    component.setDataLockedChanged(true);
                    if (!changesMade) {
                        changesMade = true;
                    }
                }
            
                // update page
                page.setAction("edit", componentPropertiesForm.getID());
                if ( noCache ) {
                    mLiveSiteContext.getBusinessPage().updatePage(page, site, false);
                } else {
                    writePage(page);                
                }
            }
        
        } catch (IOException e) {

            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to save data props", e);
        }
        
        return changesMade;
    }
    
    /**
     * Save a single data property for a single component.
     */
    public void saveSingleDataProperty(ComponentPropertiesForm componentPropertiesForm, FileDal fileDal) 
            throws BusinessException {
        saveSingleDataProperty(componentPropertiesForm, fileDal, false);
    }


    public void saveSingleDataProperty(ComponentPropertiesForm componentPropertiesForm, FileDal fileDal, boolean noCache) 
            throws BusinessException {

        try {
            
            // log synch token
            synchronized (mLiveSiteContext.getSession()) {
            
                // get the page and component related to the property
                Page page = mLiveSiteContext.getBusinessPage().getPage(
                    componentPropertiesForm.getVpath(), noCache);
                PageComponent component = page.getComponent(
                    componentPropertiesForm.getID());
                Site site = mLiveSiteContext.getBusinessSite().getSite(
                    page.getSiteVPath());
                ComponentData cd = component.getData();
                cd.setSite(site);
                cd.setFileDal(fileDal);
            
                // find the property being saved: exactly one property must be in the form
                String[] tokenizedIds = componentPropertiesForm.getPropertyIDs();
                // Exactly one property id is accepted; zero or several ids throw before anything
                // is modified.
                if (tokenizedIds.length != 1) {

                    throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Tried to update a single property, but " + tokenizedIds.length + " properties were in the form.");
                }
                String tokenizedId = tokenizedIds[0];
                String propertyId = tokenizedId.replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1");
                // The lookup uses the stripped id, while setValue below reads the form by the
                // wrapped id.
                Property property = cd.getProperty(propertyId);
                // Only String, Textarea and Number values are saved here. DCR is accepted without
                // change, and any other type throws.
                if ("String".equals(property.getType())
                    || "Textarea".equals(property.getType()) 
                    || "Number".equals(property.getType())) { 
                
                    setValue(componentPropertiesForm, property, tokenizedId);
                } else if ("DCR".equals(property.getType())) {
                  
                    //DON'T DO ANYTHING FOR DCRs
                } else {
                    
                    throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unsupported property type: " + property.getType());
                }

                // The page is written even for a DCR, where no value changed.
                page.setAction("edit", componentPropertiesForm.getID());
                if ( noCache ) {
                    mLiveSiteContext.getBusinessPage().updatePage(page, site, false);
                } else {
                    writePage(page);
                }
            }
        
        } catch (IOException e) {

            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to save data props", e);
        }
    }
  
    /**
     * Save container properties for a single component.
     */
    public void saveContainerProperties(ContainerPropertiesForm containerPropertiesForm) throws BusinessException {
           
        saveContainerProperties(containerPropertiesForm, false);
    }
    
    
    /**
     * Save container properties for a single component.
     */
    public void saveContainerProperties(ContainerPropertiesForm containerPropertiesForm, boolean noCache) throws BusinessException {

        try {
            
            // log synch token
            synchronized (mLiveSiteContext.getSession()) {
            
                // get the page and component related to the property
                Page page = mLiveSiteContext.getBusinessPage().getPage(
                    containerPropertiesForm.getVpath(), noCache);
                PageComponent component = page.getComponent(
                    containerPropertiesForm.getID());
                Site site = mLiveSiteContext.getBusinessSite().getSite(containerPropertiesForm.getSiteVpath());                
                
                // This is only set if the container width percentage has changed
                long newWidth;
                
                // update container properties based on form posting
                boolean isWidthPercent = "percentage".equals(containerPropertiesForm.getWidthType());
    
                // Locked container settings stay editable for users holding the container edit
                // permission.
                boolean editable = !component.getIsContainerPropertiesLocked() 
                    || mLiveSiteContext.isPermitted("iw.cmd.livesite.component.container.edit", containerPropertiesForm.getVpath());
                if (editable) {
    
                    ContainerProperties cp = component.getContainerProperties();
                    
                    if (!StringUtils.equals(cp.getWidthType(), containerPropertiesForm.getWidthType())) {
                        cp.setWidthType(containerPropertiesForm.getWidthType());
                        cp.setWidthTypeChanged(true);
                    }
    
                    // A typed pixel width is applied only in fixed mode. In percent mode the width
                    // comes from the percentage below.
                    if (cp.getWidth() != containerPropertiesForm.getWidth() && !isWidthPercent) {
                        cp.setWidth(containerPropertiesForm.getWidth());
                        cp.setWidthChanged(true);
                    }
                    
                    // Percent mode recomputes the pixel width from the page width, but only when
                    // the percentage itself changed. A later page width change alone leaves the
                    // stored width as it is.
                    if (cp.getWidthPercent() != containerPropertiesForm.getWidthPercent() && isWidthPercent) {
                        cp.setWidthPercent(containerPropertiesForm.getWidthPercent());
                        cp.setWidthPercentChanged(true);
                        
                        if (isWidthPercent) {
                            // Example: 25 percent of a 950 page width is 237.5, which Math.round
                            // turns into 238 as a long.
                            newWidth = Math.round(
                                (containerPropertiesForm.getWidthPercent() 
                                    * page.getProperties().getPageWidth()) / 100.00);
                            cp.setWidth(newWidth);
                            cp.setWidthChanged(true); 
                            // The form is updated too, so a redisplay shows the derived pixel
                            // width.
                            containerPropertiesForm.setWidth(newWidth);
                        }            
                    }
                    
                    if (!StringUtils.equals(cp.getHeightType(), containerPropertiesForm.getHeightType())) {
                        cp.setHeightType(containerPropertiesForm.getHeightType());
                        cp.setHeightTypeChanged(true);
                    }
    
                    if (cp.getHeight() != containerPropertiesForm.getHeight()) {
                        cp.setHeight(containerPropertiesForm.getHeight());
                        cp.setHeightChanged(true);                    
                    }
                        
                    if (cp.getTop() != containerPropertiesForm.getTop()) {
                        cp.setTop(containerPropertiesForm.getTop());
                        cp.setTopChanged(true);
                    }
                    
                    if (cp.getLeft() != containerPropertiesForm.getLeft()) {
                        cp.setLeft(containerPropertiesForm.getLeft());
                        cp.setLeftChanged(true);
                    }
                    
                    if (!cp.getBackgroundColor().equals(containerPropertiesForm.getBackgroundColor())) {
                        cp.setBackgroundColor(containerPropertiesForm.getBackgroundColor());
                        cp.setBackgroundColorChanged(true);
                    }

                    if (cp.getCacheTime() != containerPropertiesForm.getCacheTime()) {
                        cp.setCacheTime(containerPropertiesForm.getCacheTime());
                        cp.setCacheTimeChanged(true);
                    }
                    
                    // The form's callback must be non-null here, since it is the receiver of
                    // equals.
                    if (!containerPropertiesForm.getJavascriptCallback().equals(cp.getJavascriptCallback())) {
                        cp.setJavascriptCallback(containerPropertiesForm.getJavascriptCallback());
                        cp.setJavascriptCallbackChanged(true);
                    }
                }
                // The lock flag itself can only be changed by someone allowed to edit.
                if (editable && component.getIsContainerPropertiesLocked() != containerPropertiesForm.isLocked()) {
                    component.setContainerPropertiesLocked(containerPropertiesForm.isLocked());
                    component.setContainerPropertiesLockedChanged(true);
                }
            
                // update page
                page.setAction("editlayout", containerPropertiesForm.getID());
                if (noCache) {
                    mLiveSiteContext.getBusinessPage().updatePage(page, site, false);
                } else {
                    writePage(page);                
                }
            }
            
        } catch (IOException e) {
            
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to save container props", e);
        }
    }    


    /**
     * Save a placeholder into the properties of the page template.
     */
    public void savePlaceholderProperties(Placeholder placeholder, String templateVpath) throws BusinessException {

        try {

            // log synch token
            synchronized (mLiveSiteContext.getSession()) {

                // get the template page and its site
                Page page = mLiveSiteContext.getBusinessPage().getPage(templateVpath, true);
                String siteVpath = VPathHelper.getInstance().getSiteVPath(templateVpath);
                Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);                
                Map<String, Placeholder> placeholders = page.getProperties().getPlaceholders();
                // A placeholder with the same id replaces the stored one.
                placeholders.put(placeholder.getId(), placeholder);
                // The map is set back on the page properties, so the change holds whether or not
                // getPlaceholders returns a live map.
                page.getProperties().setPlaceholders(placeholders);
                mLiveSiteContext.getBusinessPage().updatePage(page, site, false);
            }

        } catch(BusinessException be) {

            // Any BusinessException is rewrapped with a placeholder-specific message, keeping the
            // original as its cause.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to save placeholder props", be);
        }
    }


    /**
     * Get a single data or style property of a page component.
     */
    public Property getPageProperty(String pageVPath, String componentID, boolean data, String propertyID) {

        return getPageProperty(pageVPath, componentID, data, propertyID, false);
    }


    /**
     * Get a single data or style property of a page component.
     */
    public Property getPageProperty(String pageVPath, String componentID, boolean data, String propertyID, boolean noCache) {

        Page page = mLiveSiteContext.getBusinessPage().getPage(pageVPath, noCache);
        PageComponent component = page.getComponent(componentID);
        ComponentXML xml;

        // The flag selects component data when true and style properties when false.
        if (data) {
            xml = component.getData();
        } else {
            xml = component.getProperties();
        }

        // return value
        Property property = xml.getProperty(propertyID);
        // The property is returned as looked up; callers get whatever getProperty yields for an
        // unknown id.
        return property;
    }

    
}
