/*
 * Wraps a Group XML element and turns its child Datum elements into property objects on demand,
 * building each through PropertyFactory.getProperty with this group as parent and the stored site
 * and file handle. Nothing is cached: each accessor walks mElement again and returns new objects,
 * and most lists pass through PropertyFactory.addToOptimizedGroup so that runs of optimized
 * children collapse into OptimizedGroup entries. Visibility comes from Exposed attributes on the
 * group and its children, with a default that depends on whether the group's parent element is
 * named Constants. Sibling lookup, dependent-property checks and the clone group suffix are
 * delegated to the parent, and two static converters move a group between its JSON form and a
 * Group element.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.model.page.DependantURIHolderIfc;
import com.melvaza.livesite.model.page.PageAttributes;
import com.melvaza.livesite.model.property.json.PropertyDatumConverter;
import com.melvaza.livesite.system.Constants;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Group element.
 */
public class PropertyGroup extends BaseProperty implements PropertyParentIfc
{
    private static final long serialVersionUID = 1L;
    /**
     * JSON key under which both converters nest the children's JSON.
     */
    public static final String JSON_PROPERTIES = "properties";

    /**
     * Create a new PropertyGroup
     * @param parent the parent of the property.
     * @param element the element
     * @param site the live site
     * @param file the live site file system
     */
    public PropertyGroup(PropertyParentIfc parent, Element element, EndUserSite site, FileDal file)
    {
        super(parent, element);
        mSite = site;
        mFile = file;
    }
    /**
     * Create a new PropertyGroup given by the replication
     * <code>Replicant</code>
     * @param r the replication group property
     */
    public PropertyGroup(Replicant r)
    {
        super(r);
    }
    
    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.PropertyParentIfc#getProperties()
     */
    public List<BaseProperty> getProperties()
    {
        // Only the last list entry is checked for merging, so consecutive optimized children with
        // the same clone group ID share one group. Example: A and B optimized with clone ID X,
        // then C not optimized, gives [OptimizedGroup{A,B}, C]; an X child after C would start a
        // second group.
        LinkedList<BaseProperty> props = new LinkedList<BaseProperty>();
        Iterator<Element> it = mElement.elements("Datum").iterator();
        while (it.hasNext())
        {
            Element datum = it.next();
            PropertyFactory.addToOptimizedGroup(props, PropertyFactory.getProperty(this, datum, mSite, mFile));
        }
        return props;
    }
    public List<BaseProperty> getPropertiesAsOptimizedGroup()
    {
    	// Keeps the order of getProperties; ungrouped children are wrapped in a one-member
    	// OptimizedGroup only when they are optimizable, not replicatable, and this group is in
    	// page editor mode.
    	List<BaseProperty> properties = this.getProperties();
    	List<BaseProperty> propertiesAsOptimizedGroup = new LinkedList<BaseProperty>();
    	Iterator<BaseProperty> iter = properties.iterator();    	
    	while(iter.hasNext())
    	{
	    	BaseProperty property = iter.next();
	    	if (property instanceof OptimizedGroup)
	    	{    	    		
	    		propertiesAsOptimizedGroup.add(property);
	    	}
	    	else
	    	{
	    		if(!property.isReplicatable() && property.isOptimizable() && this.isPageEditor())
	    		{
	    			OptimizedGroup optimizedGroup = new OptimizedGroup(property);
	    			propertiesAsOptimizedGroup.add(optimizedGroup);	    			
	    		}	    		
	    		else
	    		{
	    			propertiesAsOptimizedGroup.add(property);
	    		}
	    	}
    	}
    	
    	return propertiesAsOptimizedGroup;
    }
    
    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.PropertyParentIfc#getHiddenProperties()
     */
    public List<BaseProperty> getHiddenProperties()
    {
        LinkedList<BaseProperty> props = new LinkedList<BaseProperty>();
        // A Datum without an Exposed attribute is hidden when this group sits directly under a
        // Constants element and exposed otherwise.
        boolean defaultVisibility = !mElement.getParent().getName().equals("Constants");
        Iterator<Element> it = mElement.elements("Datum").iterator();
        while (it.hasNext())
        {
            Element datum = it.next();
            String isVisible = datum.attributeValue("Exposed");
            // Hidden means Exposed is present but not Constants.TRUE, or absent while the default
            // is hidden. Results skip addToOptimizedGroup, so this list holds no OptimizedGroup
            // entries.
            if ((null != isVisible && !isVisible.equals(Constants.TRUE)) || (null == isVisible && !defaultVisibility))
            {
                props.add(PropertyFactory.getProperty(this, datum, mSite, mFile));
            }
        }
        return props;
    }
    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.PropertyParentIfc#getExposedProperties()
     */
    public List<BaseProperty> getExposedProperties()
    {
        LinkedList<BaseProperty> props = new LinkedList<BaseProperty>();
        String groupVisibility = mElement.attributeValue("Exposed");
        // A group whose own Exposed attribute is present and not Constants.TRUE exposes none of
        // its children; a missing attribute lets the per-child test decide.
        if (null != groupVisibility && !groupVisibility.equals(Constants.TRUE))
        {
            return props;
        }
        boolean defaultVisibility = !mElement.getParent().getName().equals("Constants");
        Iterator<Element> it = mElement.elements("Datum").iterator();
        while (it.hasNext())
        {
            Element datum = it.next();
            String isVisible = datum.attributeValue("Exposed");
            // Exact complement of the hidden test, so each Datum lands in exactly one of the two
            // lists.
            if ((null == isVisible && defaultVisibility) || (null != isVisible && isVisible.equals(Constants.TRUE)))
            {
            	PropertyFactory.addToOptimizedGroup(props, PropertyFactory.getProperty(this, datum, mSite, mFile)); 
            }
        }
        return props;
    }
    
    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.PropertyParentIfc#getProperty(java.lang.String)
     */
    public Property getProperty(String id)
    {
        Property prop = null;
        // Rebuilds the children and returns the first match: plain entries are compared by ID and
        // cast to Property, grouped entries are searched through OptimizedGroup.getProperty.
        // Returns null when nothing matches.
        Iterator<BaseProperty> i = this.getProperties().iterator();
        while (i.hasNext() && prop == null)
        {
        	BaseProperty property = i.next();
        	if(!(property instanceof OptimizedGroup))
        	{
        		if(property.getID().equals(id))
        		{
        			prop = (Property) property;
        			break;
        		}
        		else
        			continue;
        	}
        	prop = ((OptimizedGroup)property).getProperty(id);
        	if(prop!=null)
        		break;
        }
        
        return prop;
    }
    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.PropertyParentIfc#getNextSibling(java.lang.String)
     */
    public BaseProperty getNextSibling(String id)
    {
        // Siblings are resolved by the parent, not among this group's own children.
        return mParent.getNextSibling(id);
    }
    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.PropertyParentIfc#getPrevSibling(java.lang.String)
     */
    public BaseProperty getPrevSibling(String id)
    {
        return mParent.getPrevSibling(id);
    }
    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.PropertyParentIfc#getElement()
     */
    public Element getElement()
    {
        return mElement;
    }
    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.PropertyParentIfc#hasDependentProperties(java.lang.String)
     */
    public boolean hasDependentProperties(String id)
    {
        // With no parent, no property is reported as dependent.
        return null == mParent ? false : mParent.hasDependentProperties(id);
    }

    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.property.BaseProperty#getType()
     */
    @Override
    public String getType()
    {
        // Matches the Group branch in PropertyFactory.replicate.
        return "Group";
    }

    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.page.DependantURIHolderIfc#getDependantURIs(com.melvaza.livesite.model.EndUserSite)
     */
    public Set<DependentURI> getDependantURIs(EndUserSite site)
    {
        // Union of every child's URIs; the set drops duplicates. Each entry, OptimizedGroup
        // included, is cast to DependantURIHolderIfc.
        Set<DependentURI> dependantURIs = new HashSet<DependentURI>();
        Iterator i = getProperties().iterator();
        while (i.hasNext())
        {
            DependantURIHolderIfc uriHolder = (DependantURIHolderIfc) i.next();
            dependantURIs.addAll(uriHolder.getDependantURIs(site));
        }
        return dependantURIs;
    }

    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.page.DependantURIHolderIfc#updateReferences(com.melvaza.livesite.model.EndUserSite, java.util.Map)
     */
    public boolean updateReferences(EndUserSite site, Map<String, String> paths)
    {
        // The loop does not stop at the first change, so every child gets to update its
        // references; the result is true if any child reported a change.
        boolean update = false;
        Iterator i = getProperties().iterator();
        while (i.hasNext())
        {
            DependantURIHolderIfc duh = (DependantURIHolderIfc) i.next();
            if (duh.updateReferences(site, paths) && !update)
            {
            	update = true;
            }
        }
        return update;
    }
    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.property.BaseProperty#getIsExposed()
     */
    @Override
    public boolean getIsExposed()
    {
        // The group's Exposed attribute defaults to "true" and is parsed case-insensitively. Any
        // child whose Exposed equals Constants.TRUE returns true at once; otherwise the group is
        // exposed only if some child lacks the attribute and the group is not under Constants.
        // Example: under Constants with children Exposed="false" and one with no attribute, the
        // count is 1 but isVisible is false, so the result is false.
        if (!Boolean.valueOf(mElement.attributeValue("Exposed", "true")))
        {
            return false;
        }
        else
        {
            int defaultExposure = 0;
            Iterator<Element> it = mElement.elements("Datum").iterator();
            while (it.hasNext())
            {
                Element datum = it.next();
                String isExposed = datum.attributeValue("Exposed");
                if (null != isExposed)
                {
                    if (isExposed.equals(Constants.TRUE))
                    {
                        return true;
                    }
                }
                else
                {
                    ++defaultExposure;
                }
            }
            boolean isVisible = !mElement.getParent().getName().equals("Constants");
            return isVisible && defaultExposure > 0;
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.property.BaseProperty#canBeOptimized()
     */
    @Override
    public boolean canBeOptimized()
    {
        // A property group can be optimized if it is optimizable, not replicatable,
        // and none of its children is optimized or explicitly optimizable.
    	if(this.isReplicatable())
    		return false;

    	if (this.isOptimizable())
        {
    		// The loop stops at the first child that fails the test.
    		boolean canbe = true;
            Iterator<BaseProperty> iter = this.getProperties().iterator();

            //Check each item contained in the property group.
            while (iter.hasNext() && canbe)
            {
                BaseProperty property = iter.next();
                boolean isChildOptimized = property.isOptimized();
                // The flag starts true and is cleared only for children that are not
                // OptimizedGroup entries, so any OptimizedGroup child alone makes the result
                // false.
                boolean isChildExplictlyOptimizable = true;
                //Ignore optimized group children for explicitly optimizable check, 
                if (!(property.getType().equals("OptimizedGroup")))
                {
                	// Only an Optimizable value parsing to true blocks optimization; a missing
                	// attribute or "false" does not.
                	isChildExplictlyOptimizable = (property.mElement.attributeValue("Optimizable") != null &&
		                							(Boolean.valueOf(property.mElement.attributeValue("Optimizable"))));
                }
                canbe = canbe && !isChildOptimized && !isChildExplictlyOptimizable;
            }
            return canbe;
        }
        else
        {
            return false;
        }
    }
    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.property.BaseProperty#validate(java.util.List)
     */
    @Override
    public void validate(List l)
    {
    	// The two group-level checks are exclusive: both Replicatable and Optimizable true reports
    	// replotpi, and otherwise a non-replicatable group with a non-empty clone group ID reports
    	// clonegroup. Both attributes default to false.
    	boolean isRep = Boolean.valueOf(mElement.attributeValue("Replicatable", Constants.FALSE)).booleanValue();
        boolean isOpt = Boolean.valueOf(mElement.attributeValue("Optimizable", Constants.FALSE)).booleanValue();
        if (isRep && isOpt)
        {
            l.add(new PropertyError(new String[]{getID()}, "ComponentProperties.Error.Validation.replotpi"));
        }
        else if (!isRep && this.getCloneGroupID().length() > 0)
        {
        	l.add(new PropertyError(new String[]{getID()}, "ComponentProperties.Error.Validation.clonegroup"));
        }    	
        
        List<BaseProperty> props = this.getProperties();
        boolean isopti = Boolean.valueOf(mElement.attributeValue("Optimizable", Constants.FALSE)).booleanValue();
        Iterator<BaseProperty> i = props.iterator();
        // Every error carries the group's ID, not the child's. For each child, the nested
        // optimizable error is added before the child's own errors and the rule error after them,
        // so error order follows child order.
        while (i.hasNext())
        {
            BaseProperty bp = i.next();
            if (isopti && Boolean.valueOf(bp.mElement.attributeValue("Optimizable", Constants.FALSE)).booleanValue())
            {
                l.add(new PropertyError(new String[]{getID()}, "ComponentProperties.Error.Validation.nestedopti"));
            }
            bp.validate(l);
            if ((isopti || isRep) && (bp instanceof RuleProperty))
            {
                l.add(new PropertyError(new String[]{getID()}, "ComponentProperties.Error.Validation.reploptigroupwithrule"));
            }
        }
    }
    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.property.BaseProperty#calculatePageAttributes(com.melvaza.livesite.model.page.PageAttributes)
     */
    @Override
    public void calculatePageAttributes(PageAttributes attributes)
    {
        // Page attributes accumulate in child order through one shared attributes object.
        Iterator<BaseProperty> it = getProperties().iterator();
        while (it.hasNext())
        {
            BaseProperty prop = it.next();
            prop.calculatePageAttributes(attributes);
        }
    }
    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.PropertyParentIfc#getCloneGroupSuffix()
     */
    public String getCloneGroupSuffix()
    {
        // The suffix always comes from the parent; this group adds nothing of its own.
        return mParent.getCloneGroupSuffix();
    }
    
    
    public static void main(String[] args)
    {
        // Sample group under a Constants root; G03-D03 has no Exposed attribute, so the Constants
        // default puts it in the hidden list and not the exposed one.
        String xml = "<Constants><Group Exposed=\"true\" ID=\"G03\" Name=\"Login Box Border\"><Datum Exposed=\"true\" ID=\"G03-D01\" Name=\"Thickness\" Type=\"Number\">3</Datum><Datum Exposed=\"false\" ID=\"G03-D02\" Name=\"Color\" Type=\"Color\">#000000</Datum><Datum ID=\"G03-D03\" Name=\"Font\" Type=\"String\">Arial</Datum></Group></Constants>";
        Document doc = Dom4jUtils.newDocument(xml);
        Element g = doc.getRootElement().element("Group");
        // Parent, site and file handle are all null here and are passed on to every child built by
        // PropertyFactory.getProperty.
        PropertyGroup pg = new PropertyGroup(null, g, null, null);
        
        System.out.println("------------------ALL-----------------------------");
        Iterator<BaseProperty> it = pg.getProperties().iterator();
        while (it.hasNext())
        {
            System.out.println(it.next().getID());
        }
        System.out.println("------------------EXPOSED-------------------------");
        Iterator<BaseProperty> it1 = pg.getExposedProperties().iterator();
        while (it1.hasNext())
        {
            System.out.println(it1.next().getID());
        }
        System.out.println("------------------HIDDEN--------------------------");
        Iterator<BaseProperty> it2 = pg.getHiddenProperties().iterator();
        while (it2.hasNext())
        {
            System.out.println(it2.next().getID());
        }
        
        

    }
    
    /**
     * Converts a JSON Property group to an in memory representation.  
     * @param jsonProperty The json format of the property
     */
    public static Element convertToDatum(JSONObject jsonProperty) throws JsonConversionException{
    	// Reuses the base conversion, renames the element to Group and drops Type because a group
    	// is recognized by element name. The children are then converted from the properties array
    	// and appended in array order.
    	Element group = BaseProperty.convertToDatum(jsonProperty);
    	group.setName("Group");
    	group.remove(group.attribute("Type"));
    	
    	try{
	    	// A missing properties key raises JSONException, which is rethrown as
	    	// JsonConversionException.
	    	JSONArray childProps = jsonProperty.getJSONArray(JSON_PROPERTIES);
	    	List<Element> childElems = PropertyDatumConverter.convert(childProps);
	    	for(Element childElem : childElems){
	    		group.add(childElem);
	    	}
	    	
	    	return group;
	    }catch(JSONException e){
	    	throw new JsonConversionException(jsonProperty, "There was an error parsing the font property keys", e);
	    }
    }
    
    /**
     * Converts the given element to json
     * @param datum the group element
     * @return the json representation of the group
     * @throws JsonConversionException 
     */
    public static JSONObject convertToJson(Element datum) throws JsonConversionException{
    	JSONObject jsonObject = BaseProperty.convertToJson(datum);
    	try{
    		// Every child element, not only Datum elements, is handed to PropertyDatumConverter,
    		// and the result is nested under JSON_PROPERTIES.
    		JSONObject propsJson = PropertyDatumConverter.convert(datum.elements());
    		jsonObject.put(JSON_PROPERTIES, propsJson);
    	}catch(JSONException e){
    		throw new JsonConversionException("There was an error converting the element to json", e);
    	}
    	return jsonObject;
    }

}
