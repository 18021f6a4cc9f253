package com.melvaza.livesite.business;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.file.FileDal;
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
import com.melvaza.livesite.model.property.ImageCropProperty;
import com.melvaza.livesite.model.property.ImageProperty;
import com.melvaza.livesite.model.property.Property;
import com.melvaza.livesite.model.property.PropertyFactory;
import com.melvaza.livesite.model.property.RadioGroupProperty;
import com.melvaza.livesite.model.property.Replicant;
import com.melvaza.livesite.model.property.SelectMultipleProperty;
import com.melvaza.livesite.model.property.SelectSingleProperty;
import com.melvaza.livesite.model.property.SummaryProperty;
import com.melvaza.livesite.model.rendering.ComponentMapping;
import com.melvaza.livesite.system.Constants;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.site.form.ComponentPropertiesForm;
import com.melvaza.livesite.web.site.form.ContainerPropertiesForm;
import com.melvaza.livesite.web.site.form.SkinType;
import com.melvaza.ui.formspub.utils.TSTPathUtils;
import com.melvaza.ui.formspub.utils.TemplateManager;
import com.melvaza.ui.formspub.utils.TemplateManagerFactory;
import com.melvaza.ui.formspub.utils.TemplatingDataType;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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
 * Business logic for reading and saving component properties
 */
public class BusinessComponentProperties extends BaseBusiness
{

    /**
     * Constructor
     *
     * @param liveSiteContext live site context to assign
     */
    public BusinessComponentProperties(LiveSiteContextService liveSiteContext)
    {
        super(liveSiteContext);
    }

    /**
     * Is the component defined in a page template?
     *
     * @param form container form
     */
    public boolean getBelongsToPageTemplate(ContainerPropertiesForm form) 
    	throws BusinessException
    {
    	return getBelongsToPageTemplate(form, false);
    }
    
    /**
     * Is the component defined in a page template?
     *
     * @param form component props form
     * @param noCache bypasses the page cache
     */
    public boolean getBelongsToPageTemplate(ContainerPropertiesForm form, boolean noCache) 
    	throws BusinessException
    {
        Page page = mLiveSiteContext.getBusinessPage().getPage(form.getVpath(), noCache);
        PageComponent component = page.getComponent(form.getID());
		return component.isTemplateComponent();
	}

    private boolean setDependencyPropertyValue(ComponentXML properties, ComponentPropertiesForm form, String id)
    {
        boolean changed = false;
        Property property = properties.getProperty(id);
        String type = property.getType();

        if (type.equals("Font") || type.equals("SelectMultiple"))
        {
            throw new BusinessException(-1, "Dependency " + type + " properties not implemented.");
        }
        else
        {
            if (property.getIsExternal())
            {
                if (type.equals("SelectSingle"))
                {
                    changed = ((SelectSingleProperty) property).setValue(form.getProperty(property.getFormID()), "");

                }
                else
                {
                    changed = property.setValue(form.getProperty(property.getFormID()));
                }
            }
            else
            {
                if (type.equals("SelectSingle"))
                {
                    changed = ((SelectSingleProperty) property).setValue(form.getProperty(property.getFormID()));
                }
                else
                {
                    changed = property.setValue(form.getProperty(property.getFormID()));
                }
            }
        }
        return changed;
    }


    /**
     * Get properties which are dependent on another property.
     *
     * @param form ComponentPropertiesForm
     * @param file filehandler
     * @return linked set of property defiinitions for all dependent properties
     */
    public BeanList getDependentProperties(ComponentPropertiesForm form, FileDal file)
            throws BusinessException
    {
        Page page = mLiveSiteContext.getBusinessPage().getPage(form.getVpath());
        PageComponent component = page.getComponent(form.getID());

        ComponentXML properties = null;

        if (form.getTypeOfProperties().equals("dataProperties"))
        {
            properties = new ComponentData(component.getData());
        }
        else
        {
            properties = new ComponentProperties(component.getProperties());
        }

        properties.setSite(mLiveSiteContext.getBusinessSite().getSite(page.getSiteVPath()));
        properties.setFileDal(file);

        updateProperties(properties, form);

        String id = form.getDependentPropertyID().replaceFirst("\\$PROPERTY_ID\\{(.*)\\}", "$1");

        //the value of the dependent property has to be set first
        setDependencyPropertyValue(properties, form, id);


        List<Property> dependentProperties = properties.getDependentProperties(id);

        Iterator<Property> it;
        Property dependentProperty;
        HashSet<String> setIDs = new HashSet<String>();
        setIDs.add(id);

        for (it = dependentProperties.iterator(); it.hasNext();)
        {
            dependentProperty = it.next();
            String[] dependencyIDs = dependentProperty.getDependencyPropertyIDs();
            
            for(int i=0; i< dependencyIDs.length; i++)
            {
                if (setIDs.contains(dependencyIDs[i])) continue;
                setDependencyPropertyValue(properties, form, dependencyIDs[i]);   
            }
        }

        return new BeanList(dependentProperties);
    }

    /**
     * get the style properties for a component
     *
     * @param form form being used
     * @param file object to query, if needed, for the site
     * @return BeanList list of style properties
     * @see #getStyleProperties(ComponentPropertiesForm, com.melvaza.livesite.file.FileDal, boolean)
     */
    public BeanList getStyleProperties(ComponentPropertiesForm form, FileDal file)
            throws BusinessException
    {
        return getStyleProperties(form, file, false);
    }


    /**
     * Get the style properties for a component.
     * <p>Supports variation of properties using support for @variantId variable. If variant is 
     *    specified the corresponding properties are loaded for a variant.</p> 
     *
     * @param form ComponentPropertiesForm using this call
     * @param file FileDal to query for site
     * @return BeanList of BaseProperty objects for this ComponentPropertiesForm
     * @see BaseProperty
     */
    public BeanList getStyleProperties(ComponentPropertiesForm form, FileDal file,
                                       boolean noCache)
            throws BusinessException
    {
        Page page = mLiveSiteContext.getBusinessPage().getPage(form.getVpath(), noCache);
        PageComponent component = page.getComponent(form.getID());

        // set this component's selected skin name & path.
        form.setSelectedSkin(component.getSelectedSkin());
        if(null != component.getSelectedStylesheet().getSkinPath())
        {
            form.setSelectedSkinPath(component.getSelectedStylesheet().getSkinPath());	
            form.setSelectedSkinPathRenderingEngine(component.getSelectedStylesheet().getSkinRenderingEngine());	
            form.setSelectedSkinType(SkinType.FILE.toString());
        }
        else
        {
            form.setSelectedSkinType(SkinType.EMBEDDED.toString());            
        }

        // loading the variant appearance properties, or default if variant properties does not exist
        ComponentProperties cp;
        String variantId = form.getVariantId();
        if (StringUtils.isNotBlank(variantId))
        {
            if (mLogger.isDebugEnabled())
            	mLogger.debug("loading appearance properties for variantId=" + variantId);
        	cp = component.getVariantProperties(variantId);
        	if (cp == null)
        	{
        		if (mLogger.isDebugEnabled())
        			mLogger.debug(" no appearance properties for variantId=" + variantId + ". Default properties used");
        		cp = component.getProperties();
        	}
        }
        else
        {
        	cp = component.getProperties();
        }
        
        cp.setSite(mLiveSiteContext.getBusinessSite().getSite(page.getSiteVPath()));
        cp.setFileDal(file);
        return new BeanList(cp.getProperties());
    }

    /**
     * Get the skin names for a component.
     *
     * @param form ComponentPropertiesForm using this call
     * @return List of Strings that are the skin names
     */
    public BeanList getComponentSkinNames(ComponentPropertiesForm form)
            throws BusinessException
    {
        return getComponentSkinNames(form, false);
    }


    /**
     * Get the skin names for a component.
     *
     * @param form ComponentPropertiesForm using this call
     * @return List of Strings that are the skin names
     */
    public BeanList getComponentSkinNames(ComponentPropertiesForm form, boolean noCache)
            throws BusinessException
    {
        BeanList skins = new BeanList();
        Page page = mLiveSiteContext.getBusinessPage().getPage(form.getVpath(), noCache);
        PageComponent component = page.getComponent(form.getID());
        Iterator<String> i = component.getSkinNames();
        while (i.hasNext())
        {
            String skinName = i.next();
            skins.add(new LabelValueBean(skinName, skinName));
        }

        return skins;
    }

    /**
     * Set values of the Property into ComponentXML object from the form.
     *
     * @param properties ComponentXML object
     * @param form ComponentPropertiesForm being processed
     * @return true if changes were made to the object
     */
    private boolean updateProperties(ComponentXML properties, ComponentPropertiesForm form)
    {
        boolean changed = false;

        Map<String, BaseProperty> propertyMap = properties.getExposedPropertyMap();
        Map<String, BaseProperty> propertiesToDelete = new HashMap<String, BaseProperty>(propertyMap);
        List<Replicant> reps = buildReplicants(form, propertyMap);

        for (Replicant replicant : reps)
        {
            BaseProperty bp = propertyMap.get(replicant.getId());
            if (bp == null)
            {
                bp = PropertyFactory.replicate(replicant);
                if (bp.getType().equals("Group"))
                {
                    bp.getElement().content().clear();
                }
            }

            changed = insertOrUpdateProperty(replicant, bp, replicant.getSource().getElement().getParent(), form) || changed;

            if (!form.getIsComponentPreview() && !form.getIsTemplate())
            {
                String shortName = form.getShortName(replicant.getFieldId());
                if (shortName.length() > 0)
                {
                    bp.setShortName(shortName);
                    bp.setCloneGroupID(replicant.getCloneGroupID());
                }
            }

            if (bp.isReplicatable())
            {
                bp.setCloneGroupID(replicant.getCloneGroupID());
            }

            if (!bp.getType().equals("Group") && ((Property) bp).getIsExposed())
            {
                changed = setValue(form, (Property) bp, replicant.getFieldId()) || changed;
            }
            else
            {
                for (Replicant child : (List<Replicant>) replicant.getChildren())
                {
                    Property p = (Property) propertyMap.get(child.getId());
                    if (p == null)
                    {
                        p = (Property) PropertyFactory.replicate(child);
                    }
                    changed = insertOrUpdateProperty(child, p, bp.getElement(), form) || changed;

                    if (!form.getIsComponentPreview() && !form.getIsTemplate())
                    {
                        String shortName = form.getShortName(child.getFieldId());
                        if (shortName.length() > 0)
                        {
                            p.setShortName(shortName);
                            p.setCloneGroupID(child.getCloneGroupID());
                        }
                    }

                    if (p.isReplicatable())
                    {
                        p.setCloneGroupID(child.getCloneGroupID());
                    }

                    if (p.getIsExposed())
                    {
                        changed = setValue(form, p, child.getFieldId()) || changed;
                    }
                    propertiesToDelete.remove(child.getId());
                }
            }
            propertiesToDelete.remove(replicant.getId());
        }

        if (propertiesToDelete.size() > 0 && !form.getIsInContextEdit())
        {
            deleteUnusedProperties(propertiesToDelete.values());
            changed = true;
        }

        if (form.getIsComponentPreview())
        {
            properties.clearChanged();
        }

        return changed;
    }

    
    protected List<Replicant> buildReplicants(ComponentPropertiesForm form, Map<String, BaseProperty> propertyMap)
    {
        Map<String, Replicant> reps = new HashMap<String, Replicant>();
        Map<String, SortedSet<Replicant>> positionMap = new HashMap<String, SortedSet<Replicant>>();

        positionMap.put("constants", new TreeSet<Replicant>());
        positionMap.put("parameters", new TreeSet<Replicant>());

        List<String> ids = new LinkedList<String>();
        ids.addAll(Arrays.asList(form.getGroupIDs()));
        ids.addAll(Arrays.asList(form.getPropertyIDs()));

        buildReplicantsById(ids, form, propertyMap, positionMap, reps);

        List<Replicant> list = new ArrayList<Replicant>(reps.values());

        Collections.sort(list);
        return new ArrayList<Replicant>(list);
    }

    protected void buildReplicantsById(List<String> ids, ComponentPropertiesForm form, Map<String, BaseProperty> propertyMap,
    										Map<String, SortedSet<Replicant>> positionMap, Map<String, Replicant> replicants)
    {
        for (String id : ids)
        {
        	String repId = id.replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1");

            if (replicants.containsKey(repId))
            {
                continue;
            }

            Replicant rep = buildReplicant(id, propertyMap, form);

            if (rep == null)
            {
                continue;
            }

            if (rep.getSource().isConstant())
            {
                positionMap.get("constants").add(rep);
            }
            else if (rep.getSource().isParameter())
            {
                positionMap.get("parameters").add(rep);
            }
            Replicant group = replicants.get(rep.getGroupID());
            if (group != null)
            {
                group.addChild(rep);
                if (mLogger.isDebugEnabled())
                	mLogger.debug("buildReplicantsById: added child property: " + rep.getId() + " to parent " +
                    			"group: " + group.getId());
            }
            else
            {
                replicants.put(rep.getId(), rep);
                if (mLogger.isDebugEnabled())
                	mLogger.debug("buildReplicantsById: added property: " + rep.getId() +", source id: " + 
                			rep.getCloneGroupID());
            }
        }
    }

    protected String getCallId(Element callElement)
    {
    	return callElement.getName() +
                (callElement.getName().equals("Controller") ?
                        ":" + callElement.attributeValue("Name") : "") +
                (callElement.getName().equals("Generator") ?
                        ":" + callElement.attributeValue("Object") + ":" + callElement.attributeValue("Method") : "");
    }

    protected void deleteUnusedProperties(Collection properties)
    {
        for (BaseProperty prop : (Collection<BaseProperty>) properties)
        {
            Element parent = prop.getElement().getParent();
            if (mLogger.isDebugEnabled())
            	mLogger.debug("deleteUnusedProperties: deleting property: " + prop.getID());
            if (parent.indexOf(prop.getElement()) > -1)
            {
                parent.remove(prop.getElement());
            }
        }
    }

    protected boolean insertOrUpdateProperty(Replicant replicant, BaseProperty property,
    										Element parent, ComponentPropertiesForm form)
    {
        boolean changed = false;
        //if the prop was added, add it to document and bp
        int position = replicant.getPosition();
        if (parent.elements().indexOf(property.getElement()) < 0)
        {
            parent.elements().add(position, property.getElement());
            if (mLogger.isDebugEnabled()) mLogger.debug("updateProperties: added base property id: " + property.getID());
            changed = true;
        }
        else if (!form.getIsInContextEdit())
        {
            int currentIndex = parent.elements().indexOf(property.getElement());
            if (currentIndex != position)
            {
                property.getElement().detach();
                parent.elements().add(position, property.getElement());
                if (mLogger.isDebugEnabled())
                	mLogger.debug("insertOrUpdateProperty: updated position from: " + currentIndex + " to: " +
                	 			position + " for property id: " + property.getID());
                changed = true;
            }
        }

        return changed;
    }

    public SortedSet<BaseProperty> getReplicantProperties(String instancePropertyId,
    													   Map<String, BaseProperty> propertyMap)
    {
        SortedSet<BaseProperty> set = new TreeSet<BaseProperty>(Comparator.comparing(BaseProperty::getID));

        String baseId = instancePropertyId.replaceFirst("(.*)\\-[0-9]+$", "$1");

        Matcher m = Pattern.compile(baseId + "(-[0-9]+)?", Pattern.CASE_INSENSITIVE).matcher("");
        for (String key : propertyMap.keySet())
        {
            if (m.reset(key).matches())
            {
                set.add(propertyMap.get(key));
            }
        }

        return set;
    }

    private Replicant buildReplicant(String id, Map<String, BaseProperty> propertyMap,
    								ComponentPropertiesForm form)
    {
        Replicant rep = null;
        String repId = id.replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1");
        String cloneGroupID = form.getCloneGroupID(id);
        String sourceId = form.getSourceID(id);
        BaseProperty prop = propertyMap.get(repId);

        if (prop == null)
        {
        	if (mLogger.isDebugEnabled()) 
        	{
                mLogger.debug("buildReplicant: id not found in property map: " + repId);
            }
            prop = propertyMap.get(sourceId);
        }
        else
        {
        	if (mLogger.isDebugEnabled()) 
        		mLogger.debug("buildReplicant: found property in property map, id: " + repId);
            sourceId = repId;
        }

        if (prop == null)
        {
        	if (mLogger.isDebugEnabled()) 
                mLogger.debug("buildReplicant: source id not found for property: " + repId + ", sourceId: " + sourceId);
            Set<BaseProperty> siblings = getReplicantProperties(repId, propertyMap);
            if (siblings.size() > 0)
            {
                prop = siblings.iterator().next();
                if (mLogger.isDebugEnabled()) 
                    mLogger.debug("buildReplicant: found sibling: " + prop.getID() + ", using as source for property: " + repId);
                sourceId = prop.getID();
            }
        }
        //if the prop is not found it is either constant, or parameter, or not exposed
        if (prop != null)
        {
        	if (mLogger.isDebugEnabled()) 
                mLogger.debug("buildReplicant: using source id: " + sourceId + " for property: " + repId);
            rep = new Replicant();
            rep.setId(repId);
            rep.setFieldId(id);
            rep.setCloneGroupID(cloneGroupID);
            rep.setPosition(form.getPosition(id));
            rep.setGroupID(form.getGroupID(id));
            rep.setSource(prop);
        }
        else
        {
        	if (mLogger.isDebugEnabled())
        		mLogger.debug("buildReplicants: property id: " + repId + " not found in exposed property set," +
        				" property , is constant or unexposed.");
        }
        return rep;
    }


    /**
     * Set the new component property value
     *
     * @param form filled data
     * @param property property type
     * @param propertyId property ID
     * @return true is the property has been changed
     */
    private boolean setValue(ComponentPropertiesForm form, Property property, String propertyId)
    {
        boolean changed = false;
        String type = property.getType();

        if (type.equals("Font"))
        {
            changed = ((FontProperty) property).setValues(form, propertyId);
        }
        else if (type.equals("Image"))
        {
            changed = ((ImageProperty) property).setValues(form, propertyId);
        }
        else if (type.equals("ImageCrop"))
        {
            changed = ((ImageCropProperty) property).setValues(form, propertyId);
        }
        else if (type.equals("DCR"))
        {
            changed = ((DCRProperty) property).setValues(form, propertyId);
        }
        else if (type.equals("RadioGroup"))
        {
            if (property.getIsExternal())
            {
                changed = ((RadioGroupProperty) property).setValue(form.getProperty(propertyId),
                        form.getSelectSingleDisplay(propertyId));
            }
            else
            {
                changed = ((RadioGroupProperty) property).setValue(form.getProperty(propertyId));
            }
        }
        else if (type.equals("SelectSingle"))
        {
            if (property.getIsExternal())
            {
                changed = ((SelectSingleProperty) property).setValue(form.getProperty(propertyId),
                        form.getSelectSingleDisplay(propertyId));
            }
            else
            {
                changed = ((SelectSingleProperty) property).setValue(form.getProperty(propertyId));
            }

            //Since this property is a SelectSingle property it might have dependent properties
            String[] dependentPropertyValues = form.getDependentPropertyData(propertyId);

            boolean datumParameterChanged = false;

            for (int i=0; i< dependentPropertyValues.length; i++)
            {
                int splitIndex = dependentPropertyValues[i].indexOf(":");
                String value = dependentPropertyValues[i].substring(0, splitIndex);
                String id = dependentPropertyValues[i].substring(splitIndex+1, dependentPropertyValues[i].length());
                id = id.replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1");

                datumParameterChanged = ((SelectSingleProperty) property).setDependentDatumParameter(value, id);

                //if the value of at least one dependent property has changed
                //then "changed" should be true.
                if (datumParameterChanged) changed = true;
            }
        }
        else if (type.equals("SelectMultiple"))
        {
            if (property.getIsExternal())
            {
                changed = ((SelectMultipleProperty) property).setValues(form.getPropertyArray(propertyId),
                        form.getSelectMultipleDisplay(propertyId));
            }
            else
            {
                changed = ((SelectMultipleProperty) property).setValues(form.getPropertyArray(propertyId));
            }

            //Since this property is a SelectMultiple property it might have dependent properties
            String[] dependentPropertyValues = form.getDependentPropertyData(propertyId);

            boolean datumParameterChanged = false;

            for (int i=0; i< dependentPropertyValues.length; i++)
            {
                int splitIndex = dependentPropertyValues[i].indexOf(":");
                String value = dependentPropertyValues[i].substring(0, splitIndex);
                String id = dependentPropertyValues[i].substring(splitIndex+1, dependentPropertyValues[i].length());
                id = id.replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1");

                datumParameterChanged = ((SelectMultipleProperty) property).setDependentDatumParameter(value, id);

                //if the value of at least one dependent property has changed
                //then "changed" should be true.
                if (datumParameterChanged) changed = true;
            }
        }
        else if (type.equals("Summary"))
        {
            changed = ((SummaryProperty) property).setValues(form, propertyId);
        }
        else if (type.equals("CheckboxGroup"))
        {
            changed = ((CheckboxGroupProperty) property).setValues(form.getPropertyArray(propertyId));
        }
        else
        {
        	changed = property.setValue(form.getProperty(propertyId));
        }

        if (changed)
        	property.setChanged(Constants.TRUE);
        return changed;
    }

    /**
     * Get the data properties for a component.
     *
     * @param form ComponentPropertiesForm using this call
     * @param file FileDal to query for site
     * @return BeanList of the properties
     * @see #getDataProperties(ComponentPropertiesForm, com.melvaza.livesite.file.FileDal, boolean)
     */
    public BeanList getDataProperties(ComponentPropertiesForm form, FileDal file) throws BusinessException
    {
        return getDataProperties(form, file, false);
    }

    /**
     * Get the data properties for a component, from the variant data segment if a variant is given
     * and exists, otherwise from the default data segment.
     *
     * @param form ComponentPropertiesForm using this call
     * @param file FileDal to query for site
     * @return BeanList of the properties
     */
    public BeanList getDataProperties(ComponentPropertiesForm form, FileDal file, boolean noCache) throws BusinessException
    {
        Page page = mLiveSiteContext.getBusinessPage().getPage(form.getVpath(), noCache);
        PageComponent component = page.getComponent(form.getID());

        // variantId will override the data properties set
        ComponentData cd;
        String variantId = form.getVariantId();
        if (StringUtils.isNotEmpty(variantId))
        {
        	if (mLogger.isDebugEnabled())
        		mLogger.debug("loading content properties for variantId=" + variantId);
        	cd = component.getVariantData(variantId);
        	if (cd == null)
        	{
        		if (mLogger.isDebugEnabled())
        			mLogger.debug(" no content properties for variantId=" + variantId + ". Default data used");
        		cd = component.getData();
        	}
        }
        else
        {
        	cd = component.getData();
        }
        
        cd.setSite(mLiveSiteContext.getBusinessSite().getSite(page.getSiteVPath()));
        cd.setFileDal(file);
        return new BeanList(cd.getProperties());
    }

    /**
     * Get the container properties for a component
     *
     * @param form ContainerPropertiesForm for the component
     */
    public void getContainerProperties(ContainerPropertiesForm form) throws BusinessException
    {
        getContainerProperties(form, false);
    }

    /**
     * Get the container properties for a component
     *
     * @param form ContainerPropertiesForm for the component
     */
    public void getContainerProperties(ContainerPropertiesForm form, boolean noCache) throws BusinessException
    {
        Page page = mLiveSiteContext.getBusinessPage().getPage(form.getVpath(), noCache);
        PageComponent pc = page.getComponent(form.getID());
        ContainerProperties cp = pc.getContainerProperties();

        form.setWidth(cp.getWidth());
        form.setHeight(cp.getHeight());
        form.setHeightType(cp.getHeightType());
        form.setWidthType(cp.getWidthType());
        form.setTop(cp.getTop());
        form.setLeft(cp.getLeft());
        form.setPageWidth(page.getProperties().getPageWidth());
        form.setWidthPercent(cp.getWidthPercent());
        form.setBackgroundColor(cp.getBackgroundColor());
        form.setCacheTime(cp.getCacheTime());
        form.setLocked(pc.getIsContainerPropertiesLocked());
        form.setJavascriptCallback(cp.getJavascriptCallback());
    }

    /**
     * Save the component's properties, either lock status, skin or style properties, or data properties
     *
     * @param form component properties form using this call
     * @param file the filedal to query for the SiteVPath
     * @throws BusinessException
     * @see #saveStyleProperties(ComponentPropertiesForm, com.melvaza.livesite.file.FileDal, boolean)
     */
    public boolean saveStyleProperties(ComponentPropertiesForm form, FileDal file)
            throws BusinessException
    {
        return saveStyleProperties(form, file, false);
    }

    /**
     * Save the component's properties, either lock status, skin or style properties, or data properties
     * Supports the variation of properties using @VariantId support as well.
     * If existent variation being modified, the values of property/data are set<p> 
     * However, when the component does not have the variation set in place and the first
     *   modification is performed, the method adds a variation section for particular variation first
     *   before the modification.
     * @param form component properties form using this call
     * @param file the filedal to query for the SiteVPath
     * @throws BusinessException
     */
    public boolean saveStyleProperties(ComponentPropertiesForm form, FileDal file,
                                    boolean noCache)
            throws BusinessException
    {
        boolean changesMade = false;
        try
        {
            synchronized (mLiveSiteContext.getSession())
            {
                Page page = mLiveSiteContext.getBusinessPage().getPage(form.getVpath(), noCache);
                PageComponent component = page.getComponent(form.getID());
                Site site = mLiveSiteContext.getBusinessSite().getSite(form.getSiteVpath());
                String variantId = form.getVariantId();

                //only do this bit if the component is NOT locked
                if (!form.isLocked() ||
                        mLiveSiteContext.isPermitted("iw.cmd.livesite.component.properties.edit", form.getVpath()))
                {
                    if (form.getSelectedSkinType().equals(SkinType.EMBEDDED.toString())
                            && !component.getSelectedSkin().equals(form.getSelectedSkin())
                            && !form.isDynamicDcrComponent())
                    {
                        // check if the Summary element exist in either default or relevant variant (for custom skin)
                        //   if exists - calculate page component skin
                        SummaryProperty summaryElement = component.fetchSummaryElement(variantId);
                        if (summaryElement != null)
                        {
                            //if the Summary element does exist, then fetch the skin
                            fetchComponentSkin(component, summaryElement);
                        }
                        else
                        {
                            // otherwise, set the selected skin as chosen in GUI
                            component.setSelectedSkin(form.getSelectedSkin());
                            component.setSelectedSkinChanged(true);
                        }

                    }
                    else if ( form.getSelectedSkinType().equals(SkinType.FILE.toString())
                              && (!StringUtils.equals(component.getSelectedStylesheet().getSkinPath(),form.getSelectedSkinPath())
                                 || !StringUtils.equals(component.getSelectedStylesheet().getSkinRenderingEngine(), form.getSelectedSkinPathRenderingEngine()))
                                &&  !form.isDynamicDcrComponent() )
                    {
                    	
                        Stylesheet stylesheet = null;
                        if(null == component.getStylesheetFileWrapper())
                        {
                            stylesheet = Stylesheet.createFileWrapperStylesheet(form.getSelectedSkinPath(),form.getSelectedSkinPathRenderingEngine());
                        }
                        else { // update
                        	stylesheet = component.getStylesheetFileWrapper();
                        	stylesheet.setSkinPath(form.getSelectedSkinPath());
                        	stylesheet.setSkinRenderingEngine(form.getSelectedSkinPathRenderingEngine());
                        	stylesheet.setPrecompiledSkin("");
                        }
                        component.putStylesheet(stylesheet);
                        // the skin name is the constant displayed for any wrapped file
                        component.setSelectedSkin("IW_COMP_SKIN_FILE_WRAPPER");
                        component.setSelectedSkinChanged(true);
                    }
                    else if (form.isDynamicDcrComponent())
                    {
                        Stylesheet stylesheet = new Stylesheet(); 
                        String selectedSkinName = "";
                        String styleSheetPath ="";
                        
                        if (!form.isBrowseSelected())
                        {
                            //User has selected the presentation template now .Get the skin name and path now.
                            selectedSkinName = form.getSelectedSkin() ;
                            HashMap<String, String> data = new HashMap<String, String>();
                            Pattern p = Pattern.compile("[\\{\\}\\=\\, ]++");
                            String[] split = p.split(form.getPresentaionTemplatePaths());
                            for (int i = 1;i + 2 <= split.length;i += 2)
                            {
                                data.put(split[i], split[i + 1]);
                            }
                            stylesheet.setSkinRenderingEngine(form.getSelectedDcrSkinPathRenderingEngine());
                            styleSheetPath = data.get(form.getSelectedSkin())+"/"+selectedSkinName;
                        } 
                        else
                        {
                            //User has selected the presentation template directly from the browse option

                            //Get the selected skin name.
                            String stringPath = form.getSelectedSkinPath();                      
                            String branchVpath = VPathHelper.getInstance().getBranchVPath(form.getVpath());
                            String areaVPath = VPathHelper.getInstance().getAreaVPath(form.getVpath());
                            String workareaName = areaVPath.substring(areaVPath.lastIndexOf("/")+1);                                                                            

                            styleSheetPath = branchVpath + "/"+ "WORKAREA" + "/" + workareaName + "/" + stringPath;
                            selectedSkinName = styleSheetPath.substring(styleSheetPath.lastIndexOf("/")+1);
                            stylesheet.setSkinRenderingEngine(form.getSelectedSkinPathRenderingEngine());
                        }
                        
                        String styleSheetStringString = "";

                        //Now get the contents of the styleSheet
                        CSSimpleFile styleSheetFile;
                        try
                        {
                            styleSheetFile = (CSSimpleFile)mLiveSiteContext.getCSClient().getFile(new CSVPath(styleSheetPath));
                            StringBuilder sb = new StringBuilder();

                            try (BufferedReader reader = new BufferedReader(new InputStreamReader(styleSheetFile.getInputStream(false))))
                            {
                                String line;
                                while ((line = reader.readLine()) != null)
                                {
                                    sb.append(line).append(System.lineSeparator());
                                }
                            }
                            styleSheetStringString = sb.toString();
                        }
                        catch (CSException csException)
                        {
                            throw new BusinessException(-1, "failed to save props", csException);
                        }

                        stylesheet.setXSL(styleSheetStringString);
                        stylesheet.setIsDefault(true);
                        stylesheet.setSkinName(selectedSkinName);
                        stylesheet.setPrecompiledSkin("");
                        stylesheet.setSkinPath(form.getSelectedSkinPath());
                        component.putStylesheet(stylesheet);
                        component.setSelectedSkin(selectedSkinName);
                    }

                    //initialize the ComponentProperties, from the default or from the variant
                    ComponentProperties cp = null;

                    // get the from the main (default) properties segment in case of no variation
                    if (StringUtils.isEmpty(variantId))
                    {
                        if (mLogger.isDebugEnabled())
                        	mLogger.debug(
                                "ComponentProperties: no variant specified, save to default segment");
                        cp = component.getProperties();
                    }
                    else
                    {
                        // use variation if it exists
                        cp = component.getVariantProperties(variantId);
                        // initialize the variation if not existent - copy from default section, then save into component
                        //   stored structure
                        if (cp == null)
                        {
                        	if (mLogger.isDebugEnabled())
	                            mLogger.debug("ComponentProperties for variant " + variantId +
	                                    " does not exist, create variant from Default and apply changes to it");
                            addVariantSection(component, variantId);  
                            cp = component.getVariantProperties(variantId);
                        }
                    }

                    cp.setSite(site);
                    cp.setFileDal(file);
                    changesMade = updateProperties(cp, form);
                }

                // set the lock condition
                if (component.isPropertiesLocked() != form.isLocked())
                {
                    component.setPropertiesLocked(form.isLocked());
                    component.setPropertiesLockedChanged(true);
                    if (!changesMade)
                        changesMade = true;
                }

                precompileComponentSkin(component);	//must precompile

                if (mLogger.isDebugEnabled())
                	mLogger.debug("updating changes in styles and properties.page ");
                page.setAction("edit", form.getID());
                if (noCache)
                {
                    mLiveSiteContext.getBusinessPage().updatePage(page, site, false);
                }
                else
                {
                    writePage(page);
                }
            }

            return changesMade;
        } catch (IOException e)
        {
            throw new BusinessException(-1, "failed to save props", e);
        }
    }

    /**
     * Save the component's data properties
     *
     * @param form ComponentPropertiesForm for the component.
     * @param file the filedal to query for the SiteVPath
     * @throws BusinessException
     * @return true if changes were made
     */
    public boolean saveDataProperties(ComponentPropertiesForm form, FileDal file)
            throws BusinessException
    {
        return saveDataProperties(form, file, false);
    }

    /**
     * Save the component's data properties, possibly into particular variant segment.
     * See {@link #addVariantSection(PageComponent, String)} for details on how different variants are handled.
     * @param form ComponentPropertiesForm for the component.
     * @param file the filedal to query for the SiteVPath
     * @return true if changes were made
     * @throws BusinessException
     */
    public boolean saveDataProperties(ComponentPropertiesForm form, FileDal file,
                                    boolean noCache)
            throws BusinessException
    {
        boolean changesMade = false;

        try
        {
            synchronized (mLiveSiteContext.getSession())
            {
                Page page = mLiveSiteContext.getBusinessPage().getPage(form.getVpath(), noCache);
                PageComponent component = page.getComponent(form.getID());
                Site site = mLiveSiteContext.getBusinessSite().getSite(form.getSiteVpath());


                String variantId = form.getVariantId();
                ComponentData cd = null;
                //only do this bit if the component is NOT locked
                if (!form.isLocked() ||
                        mLiveSiteContext.isPermitted("iw.cmd.livesite.component.data.edit", form.getVpath()))
                {
                    //get the data segment
                    if (StringUtils.isEmpty(variantId))
                    {
                    	if (mLogger.isDebugEnabled())
	                        mLogger.debug("no variant specified, save to default segment");
                        cd = component.getData();
                    }
                    else
                    {
                        // use variation if it exists
                        cd = component.getVariantData(variantId);
                        // initialize the variation if not existent - copy from default section, then save into component
                        //   stored structure
                        if (cd == null)
                        {
                        	if (mLogger.isDebugEnabled())
	                            mLogger.debug("variant " + variantId +
	                                    " does not exist, create variant from Default and apply changes to it");
                            //now we can create the copy of default section into the vardata
                            addVariantSection(component, variantId);  
                            cd = component.getVariantData(variantId);
                        }
                    }

                    cd.setSite(site);
                    cd.setFileDal(file);
                    changesMade = updateProperties(cd, form);
                    if (mLogger.isDebugEnabled())
                    	mLogger.debug("after updateProperties, changesMade=" + changesMade);

                }

                // check if the Summary element exist
                SummaryProperty summaryElement = component.fetchSummaryElement(variantId);
                if (summaryElement != null)
                {
                    //if the Summary element does exist, then fetch the skin
                    fetchComponentSkin(component, summaryElement);
                    //re-apply all properties after the skin has been fetched
                    if (cd != null)
                    {
                        changesMade = updateProperties(cd, form) || changesMade;
                    }
                }

                // set the lock condition
                if (component.getIsDataLocked() != form.isLocked())
                {
                    component.setDataLocked(form.isLocked());
                    component.setDataLockedChanged(true);
                    if (!changesMade)
                        changesMade = true;
                }

                precompileComponentSkin(component);	//must precompile

                if (mLogger.isDebugEnabled())
                	mLogger.debug("updating changes in Data to .page file ");
                page.setAction("edit", form.getID());

                if (noCache)
                {
                    mLiveSiteContext.getBusinessPage().updatePage(page, site, false);
                }
                else
                {
                    writePage(page);
                }
            }

            return changesMade;
        }
        catch (IOException e)
        {
            throw new BusinessException(-1, "failed to save data props", e);
        }
    }

    /**
     * Copies Data section (ComponentData) and Appearance section (ComponentProperties) from the default sections 
     * and adds them into the component as a new variation.
     * 
     * @param component component being modified.
     * @param variantId variant identification
     */
    public void addVariantSection(PageComponent component, String variantId)
    {
    	ComponentData cdCopy = null;
    	ComponentProperties cpCopy = null;
    	if (mLogger.isDebugEnabled())
            mLogger.debug("adding new variant section for " + variantId + " in component " + component.getId());
    	// create Data section copy in case a variant does not exist yet
    	ComponentData cd = component.getData();
        cdCopy = new ComponentData(cd.getElement().createCopy());
    	component.setVariantData(variantId, cdCopy);
    	
    	// create Appearance section (ComponentProperties) copy in case a variant does not exist yet
    	ComponentProperties cp = component.getProperties();
    	cpCopy = new ComponentProperties(cp.getElement().createCopy());
    	component.setVariantProperties(variantId, cpCopy);
    }
    
    
    /**
     * Save a single component's data property.
     *
     * @param form ComponentPropertiesForm with the particular property identifier and the new values
     * @param file the filedal to query for the SiteVPath
     * @throws BusinessException
     */
    public void saveSingleDataProperty(ComponentPropertiesForm form, FileDal file)
            throws BusinessException
    {
        saveSingleDataProperty(form, file, false);
    }


     /**
     * Save a data property.
     *
     * @param form ComponentPropertiesForm with the particular property identifier and the new values
     * @param file the filedal to query for the SiteVPath
     * @throws BusinessException
     */
    public void saveSingleDataProperty(ComponentPropertiesForm form, FileDal file,
                                      boolean noCache)
            throws BusinessException
    {
        try
        {
            synchronized (mLiveSiteContext.getSession())
            {
                Page page = mLiveSiteContext.getBusinessPage().getPage(form.getVpath(), noCache);
                PageComponent component = page.getComponent(form.getID());
                Site site = mLiveSiteContext.getBusinessSite().getSite(page.getSiteVPath());

                
                // get the  data segment, save changed values there
                ComponentData cd = component.getData();

                cd.setSite(site);
                cd.setFileDal(file);

                String[] tokenizedIds = form.getPropertyIDs();
                if (tokenizedIds.length != 1)
                {
                    throw new BusinessException(-1, "Tried to update a single property, " +
                            "but " + tokenizedIds.length + " properties were in the form.");
                }

                String tokenizedId = tokenizedIds[0];

                String propertyId = tokenizedId.replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1");
                Property property = cd.getProperty(propertyId);
                if ("String".equals(property.getType()) ||  "Textarea".equals(property.getType())  || "Number".equals(property.getType()))
                {
                    setValue(form, property, tokenizedId);
                }
                else if ("DCR".equals(property.getType()) || "Summary".equals(property.getType()))
                {
                    // accepted, but the value is not changed here
                }
                else
                {
                    throw new BusinessException(-1, "Unsupported property type: " + property.getType());
                }

                precompileComponentSkin(component);	//must precompile
                page.setAction("edit", form.getID());
                if (noCache)
                {
                    mLiveSiteContext.getBusinessPage().updatePage(page, site, false);
                }
                else
                {
                    writePage(page);
                }
            }
        }
        catch (IOException e)
        {
            throw new BusinessException(-1, "failed to save data props", e);
        }

    }

    /**
     * Save the component's container properties.
     *
     * @param form ContainerPropertiesForm for the component.
     * @throws BusinessException
     */
    public void saveContainerProperties(ContainerPropertiesForm form)
            throws BusinessException
    {
    	saveContainerProperties(form, false);
    }
    
    
    /**
     * Save the component's container properties.
     *
     * @param form ContainerPropertiesForm for the component.
     * @throws BusinessException
     */
    public void saveContainerProperties(ContainerPropertiesForm form, boolean noCache)
            throws BusinessException
    {
        try
        {
            synchronized (mLiveSiteContext.getSession())
            {
                Page page = mLiveSiteContext.getBusinessPage().getPage(form.getVpath(), noCache);
                PageComponent component = page.getComponent(form.getID());
                Site site = mLiveSiteContext.getBusinessSite().getSite(form.getSiteVpath());
                boolean isWidthPercent = "percentage".equals(form.getWidthType());
                //only do this bit if the component is NOT locked
                if (!form.isLocked() ||
                        mLiveSiteContext.isPermitted("iw.cmd.livesite.component.container.edit", form.getVpath()))
                {

                    ContainerProperties cp = component.getContainerProperties();
                    //set all the values
                    if (!StringUtils.equals(cp.getWidthType(), form.getWidthType()))
                    {
                        cp.setWidthType(form.getWidthType());
                        cp.setWidthTypeChanged(true);
                    }
                    if (cp.getWidth() != form.getWidth() && !isWidthPercent)
                    {
                        cp.setWidth(form.getWidth());
                        cp.setWidthChanged(true);
                    }
                    if (cp.getWidthPercent() != form.getWidthPercent() && isWidthPercent)
                    {
                        cp.setWidthPercent(form.getWidthPercent());
                        cp.setWidthPercentChanged(true);
                        // re-calculate the width in pixels if the width type was changed to percentage
                        if (isWidthPercent)
                        {
                            long newWidth = Math.round(form.getWidthPercent() * page.getProperties().getPageWidth() / 100.);
                            cp.setWidth(newWidth);
                            cp.setWidthChanged(true);
                            form.setWidth(newWidth);
                        }
                    }
                    if (!StringUtils.equals(cp.getHeightType(), form.getHeightType()))
                    {
                        cp.setHeightType(form.getHeightType());
                        cp.setHeightTypeChanged(true);
                    }
                    if (cp.getHeight() != form.getHeight())
                    {
                        cp.setHeight(form.getHeight());
                        cp.setHeightChanged(true);
                    }
                    if (cp.getTop() != form.getTop())
                    {
                        cp.setTop(form.getTop());
                        cp.setTopChanged(true);
                    }
                    if (cp.getLeft() != form.getLeft())
                    {
                        cp.setLeft(form.getLeft());
                        cp.setLeftChanged(true);
                    }
                    if (!cp.getBackgroundColor().equals(form.getBackgroundColor()))
                    {
                        cp.setBackgroundColor(form.getBackgroundColor());
                        cp.setBackgroundColorChanged(true);
                    }
                    if (cp.getCacheTime() != form.getCacheTime())
                    {
                        cp.setCacheTime(form.getCacheTime());
                        cp.setCacheTimeChanged(true);
                    }
                    if (!form.getJavascriptCallback().equals(cp.getJavascriptCallback()))
                    {
                        cp.setJavascriptCallback(form.getJavascriptCallback());
                        cp.setJavascriptCallbackChanged(true);
                    }
                }

                // effect the lock / unlock regardless of the permission
                if (component.getIsContainerPropertiesLocked() != form.isLocked())
                {
                    component.setContainerPropertiesLocked(form.isLocked());
                    component.setContainerPropertiesLockedChanged(true);
                }

                //save to FS
                page.setAction("editlayout", form.getID());
                if (noCache)
                {
                    mLiveSiteContext.getBusinessPage().updatePage(page, site, false);
                }
                else
                {
                    writePage(page);
                }
            }
        }
        catch (IOException e)
        {
            throw new BusinessException(-1, "failed to save container props", e);
        }
    }

    /**
     * Save to template page the placeholder properties
     *
     * @param placeholder the placeholder entity with updated properties
     * @param templateVpath template page VPath
     * @throws BusinessException
     */
    public void savePlaceholderProperties(Placeholder placeholder, String templateVpath) throws BusinessException
    {
        try
        {
            synchronized (mLiveSiteContext.getSession())
            {
            	// load template bypassing the cache
                Page page = mLiveSiteContext.getBusinessPage().getPage(templateVpath, true);
                
                String siteVpath = VPathHelper.getInstance().getSiteVPath(templateVpath);
                Site site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);
                
                // update placeholder properties subsection
                Map<String,Placeholder> placeholders = page.getProperties().getPlaceholders();
                placeholders.put(placeholder.getId(), placeholder);
                page.getProperties().setPlaceholders(placeholders);

                // save updated page
                mLiveSiteContext.getBusinessPage().updatePage(page, site, false);

            }

        }
        catch (BusinessException e)
        {
            throw new BusinessException( -1,  "failed to save placeholder props", e);
        }

    }


    /**
     * Return a property from the appropriate <i>ComponentProperties</i> or <i>ComponentData</i> object.
     *
     * @param pageVPath VPath to the page
     * @param componentID component id that's used as the key to the component definition
     * @param data boolean; true if it is a data property, false if it is a style property
     * @param propertyID id of the property that we'd like to get
     * @return the found property of the specified type (data/style) with the specified id
     */
    public Property getPageProperty(String pageVPath, String componentID, boolean data, String propertyID)
    {
    	return getPageProperty(pageVPath, componentID, data, propertyID, false);
    }

    /**
     * Return a property from the appropriate <i>ComponentProperties</i> or <i>ComponentData</i> object.
     *
     * @param pageVPath VPath to the page
     * @param componentID component id that's used as the key to the component definition
     * @param data boolean; true if it is a data property, false if it is a style property
     * @param propertyID id of the property that we'd like to get
     * @param noCache bypasses the page cache
     * @return the found property of the specified type (data/style) with the specified id
     */
    public Property getPageProperty(String pageVPath, String componentID, boolean data,
                                    String propertyID, boolean noCache)
    {
        Page page = mLiveSiteContext.getBusinessPage().getPage(pageVPath, noCache);
        PageComponent component = page.getComponent(componentID);

        ComponentXML xml;
        if (data)
        {
            xml = component.getData();
        }

        else
        {
            xml = component.getProperties();
        }

        Property property = xml.getProperty(propertyID);
        return property;
    }

    /**
     * Get Summary property value and look for skin in Asset (TST, CS-SDK) or in PageComponent.getProperties
     *
     * @param component PageComponent object (most likely read directly from FS)
     * @param summaryElement Summary property definition in page model
     */
    protected void fetchComponentSkin(PageComponent component, SummaryProperty summaryElement)
    {
        CSVPath areaPath = new CSVPath(VPathHelper.getInstance().getAreaVPath(component.getPage().getVPath()));
        String componentVPath;
        if( !StringUtils.isEmpty(summaryElement.getValue()) )
        {
            componentVPath = areaPath.concat(summaryElement.getValue()).toString(); 
        }
        else
        {
        	componentVPath = areaPath.concat(component.getVPath()).toString() ;
        }
    	TSTPathUtils tstPathUtils = TemplateManagerFactory.tstPathUtils();
        TemplatingDataType categoryType = tstPathUtils.getTDTFromPath(componentVPath);
        CSVPath displayViewVpath = null;
        try 
        {
        // get the presentation from DCR if componentVPath is DCR path
            if( null != categoryType) 
            {
	            CSVPath dcrDirVpath = new CSVPath(VPathHelper.getInstance().getDCRDirectory(componentVPath));
	            CSClient csClient = mLiveSiteContext.getCSClient();
	            CSVPath presentationTemplateVpath = dcrDirVpath.concat(categoryType.getCategory())
	            							.concat(categoryType.getType()).concat("presentation");
				CSNode presentationTemplateFDir = csClient.getRoot().lookupByVPath(presentationTemplateVpath);
				if ( null != presentationTemplateFDir && presentationTemplateFDir.getKind() == 2 )
				{
					// loop through the directory
					TemplateManager templManager = TemplateManagerFactory.templateManager(csClient);
	                CSDir presentationTemplateDir = (CSDir) presentationTemplateFDir;
					for (CSNode file : presentationTemplateDir.getChildren()) 
					{
						if( file.getKind() == 1 && 
								(((CSSimpleFile)file).getName().endsWith("tpl") ||		// Velocity presentation template
								((CSSimpleFile)file).getName().endsWith("xsl")) 	 )	// XSLT presentation template
						{
							// check whether presentation template is valid
							if (templManager.isPTValid(categoryType.getCategory(),categoryType.getType(),((CSSimpleFile)file).getName()))
							{
								displayViewVpath = file.getVPath();
								break;
							}
						}
					}
				}
            }
            else
            {
            	// not a DCR, so the default skin is set below
            	displayViewVpath = null;
            }
            //if a presentation template was found for the DCR,
            // put it in with the file wrapper skin
            Stylesheet stylesheet = null;
            if(null != displayViewVpath)
            {
                String renderingEngine = "dcr-template";
                List<ComponentMapping> componentList = ComponentMapping.getDCRComponents();
    			for (Iterator iterator = componentList.iterator(); iterator.hasNext();) 
    			{
    				ComponentMapping comp =  (ComponentMapping) iterator.next();
    				if(  comp.getType().equals("DCR")
    					 && comp.getDCRCategory().equalsIgnoreCase(categoryType.getCategory())
    					 && comp.getDCRType().equalsIgnoreCase(categoryType.getType()))
    				{
    					renderingEngine = comp.getRenderingEngine();
    				}
    			}
            	stylesheet = Stylesheet.createFileWrapperStylesheet(displayViewVpath.toString(),renderingEngine);
            	component.setSelectedSkin("IW_COMP_SKIN_FILE_WRAPPER");
            }
            else
            {	
                //TODO we need to change the following line to the factory method
                // call default skin creator
                stylesheet = new Stylesheet();
                stylesheet.setSkinName(mLiveSiteContext.getMessageResourcesHelper()
                    .getMessage("Component.Editor.ComponentXSL.DefaultSkin"));
                stylesheet.setSkinRenderingEngine("html");
                if (VPathHelper.getInstance().isDCR(componentVPath))
                {
                    stylesheet.setXSL(mLiveSiteContext.getMessageResourcesHelper().getMessage("Component.SkinDefaultHTML.SelectPresTemplate"));
                }
                else
                {
                    stylesheet.setXSL(mLiveSiteContext.getMessageResourcesHelper().getMessage("Component.SkinDefaultHTML.SelectSummaryPresTemplate"));	
                }
            	
                component.setSelectedSkin(mLiveSiteContext.getMessageResourcesHelper()
                        .getMessage("Component.Editor.ComponentXSL.DefaultSkin"));
                
            }
             
            // add the stylesheet into the component
            component.putStylesheet(stylesheet);
            component.setSelectedSkinChanged(true);
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Failed to compile a skin for the component " + componentVPath, e);
        }
        catch (Exception e)
        {
            throw new BusinessException(-1, "Failed to compile a skin for the component " + componentVPath, e);
        }

    }
}
