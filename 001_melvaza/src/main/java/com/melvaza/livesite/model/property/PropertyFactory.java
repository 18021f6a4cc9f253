package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * This class is responsible for returning a Property based on the Type of the Datum.
 */
public final class PropertyFactory
{
    /**
     * Private ctor to prevent instantiation
     */
    private PropertyFactory()
    {
        super();
    }

    /**
     * Build the appropriate Property type based on the element's Type attribute.
     * @param parent the parent of the property
     * @param element the element
     * @param site the live site
     * @param file the live site file system
     * @return <code>Property</code> object built from the element
     */
    public static Property getProperty(PropertyParentIfc parent, Element element, EndUserSite site, FileDal file)
    {
        // The Type attribute is matched exactly and case-sensitively against the names below.
        // "Group" is not among them, so a Group element passed here fails as an unknown type.
        Property property;

        // get the type
        String type = element.attributeValue("Type");
        // A Datum without a Type attribute is an error, not a default type. The whole element's
        // XML goes into the message so the bad entry can be found.
        if (null == type)
        {
            throw new RuntimeException("Element missing required attribute Type: " + element.asXML());
        }
        if (type.equals("Boolean"))
        {
            property = new BooleanProperty(parent, element);
        }
        else if (type.equals("CheckboxGroup"))
        {
            property = new CheckboxGroupProperty(parent, element);
        }
        else if (type.equals("Color"))
        {
            property = new ColorProperty(parent, element);
        }
        else if (type.equals("Date"))
        {
            property = new DateProperty(parent, element);
        }
        else if (type.equals("DCR"))
        {
            property = new DCRProperty(parent, element);
        }
        else if (type.equals("File"))
        {
            property = new FileProperty(parent, element);
        }
        else if (type.equals("Font"))
        {
            property = new FontProperty(parent, element);
        }
        else if (type.equals("Image"))
        {
            property = new ImageProperty(parent, element);
        }
        else if (type.equals("ImageCrop"))
        {
            property = new ImageCropProperty(parent, element);
        }       
        else if (type.equals("Number"))
        {
            property = new NumberProperty(parent, element);
        }
        else if (type.equals("PageLink"))
        {
            property = new PageLinkProperty(parent, element);
        }
        else if (type.equals("LiveSitePage"))
        {
            property = new LiveSitePageProperty(parent, element);
        }
        else if (type.equals("RadioGroup"))
        {
            property = new RadioGroupProperty(parent, element);
        }
        else if (type.equals("Rule"))
        {
            property = new RuleProperty(parent, element);
        }
        else if (type.equals("SelectMultiple"))
        {
            property = new SelectMultipleProperty(parent, element);
        }
        else if (type.equals("SelectSingle"))
        {
            property = new SelectSingleProperty(parent, element);
        }
        else if (type.equals("String"))
        {
            property = new StringProperty(parent, element);
        }
        else if (type.equals("Summary"))
        {
            property = new SummaryProperty(parent, element);
        }
        else if (type.equals("Textarea"))
        {
            property = new TextareaProperty(parent, element);
        }
        else
        {
            throw new RuntimeException("Unknown property type [" + type + "]\n" + parent.getElement().asXML());
        }

        // Site and file DAL are set only after construction, so property constructors cannot rely
        // on either being available.
        property.setSite(site);
        property.setFileDAL(file);

        return property;
    }
    
    /**
     * Replicate the appropriate Property type based on source Property Type attribute
     * @param r wrapper around the source Property to be replicated
     * @return the replication of the source Property
     */
    public static BaseProperty replicate(Replicant r)
    {
        // Dispatch is on the source's getType() rather than an XML attribute. Unlike getProperty,
        // this also accepts "Group", which PropertyGroup.getType() returns. Site and file DAL are
        // not set here.
        BaseProperty property  = null;
        BaseProperty orig = r.getSource();
        if (orig.getType().equals("Boolean"))
        {
            property = new BooleanProperty(r);
        }
        else if (orig.getType().equals("CheckboxGroup"))
        {
            property = new CheckboxGroupProperty(r);
        }
        else if (orig.getType().equals("Color"))
        {
            property = new ColorProperty(r);
        }
        else if (orig.getType().equals("Rule"))
        {
            property = new RuleProperty(r);
        }
        else if (orig.getType().equals("Date"))
        {
            property = new DateProperty(r);
        }
        else if (orig.getType().equals("DCR"))
        {
            property = new DCRProperty(r);
        }
        else if (orig.getType().equals("File"))
        {
            property = new FileProperty(r);
        }
        else if (orig.getType().equals("Font"))
        {
            property = new FontProperty(r);
        }
        else if (orig.getType().equals("Image"))
        {
            property = new ImageProperty(r);
        }
        else if (orig.getType().equals("ImageCrop"))
        {
            property = new ImageCropProperty(r);
        }        
        else if (orig.getType().equals("Number"))
        {
            property = new NumberProperty(r);
        }
        else if (orig.getType().equals("PageLink"))
        {
            property = new PageLinkProperty(r);
        }
        else if (orig.getType().equals("LiveSitePage"))
        {
            property = new LiveSitePageProperty(r);
        }        
        else if (orig.getType().equals("RadioGroup"))
        {
            property = new RadioGroupProperty(r);
        }
        else if (orig.getType().equals("String"))
        {
            property = new StringProperty(r);
        }
        else if (orig.getType().equals("Summary"))
        {
            property = new SummaryProperty(r);
        }
        else if (orig.getType().equals("Textarea"))
        {
            property = new TextareaProperty(r);
        }
        else if (orig.getType().equals("SelectSingle"))
        {
            property = new SelectSingleProperty(r);
        }
        else if (orig.getType().equals("SelectMultiple"))
        {
            property = new SelectMultipleProperty(r);
        }

        else if (orig.getType().equals("Group"))
        {
            property = new PropertyGroup(r);
        }
        else
        {
            throw new RuntimeException("Unknown property type [" + orig.getType() + "]");
        }

        return property;
    }
    /**
     * Process a list of datums from a page and place their values in a hash table.
     * @param nodes the list of datums
     * @return <code>Hashtable</code> containing values of the datums
     */
    @SuppressWarnings("unchecked")
    public static Hashtable processDatums(List nodes)
    {
        // Each datum's Type chooses the routine that writes its entries into h. Types not listed,
        // such as Boolean, String or Number, fall through to Property.processDatum.
        Hashtable h = new Hashtable();
        Iterator it = nodes.iterator();
        while (it.hasNext())
        {
            Element e = (Element)it.next();

            // get the type
            String type = e.attributeValue("Type");
            // One datum without a Type aborts the whole list. Entries already appended are lost
            // with h, because h is never returned.
            if (null == type)
            {
                throw new RuntimeException("Element missing required attribute Type: " + e.asXML());
            }

            if(type.equals("CheckboxGroup"))
            {
                CheckboxGroupProperty.processDatum(h, e);
            }
            else if(type.equals("Rule"))
            {
                RuleProperty.processDatum(h, e);
            }
            else if(type.equals("Date"))
            {
                DateProperty.processDatum(h, e);
            }
            else if (type.equals("DCR"))
            {
                DCRProperty.processDatum(h, e);
            }
            else if (type.equals("File"))
            {
                FileProperty.processDatum(h, e);
            }
            else if (type.equals("RadioGroup"))
            {
                RadioGroupProperty.processDatum(h, e);
            }
            else if (type.equals("SelectSingle"))
            {
                SelectSingleProperty.processDatum(h, e);
            }
            else if (type.equals("SelectMultiple"))
            {
                SelectMultipleProperty.processDatum(h, e);
            }
            else if (type.equals("Summary"))
            {
            	SummaryProperty.processDatum(h, e);
            }
            else
            {
                Property.processDatum(h, e);
            }
        } // end items loop

        return h;
    }
    /**
     * Add the passed BaseProperty to the passed group of properties. If that 
     * BaseProperty is optimized and its optimized property group exists as the
     * last entry of the passed list, add the BaseProperty to that optimized property group
     * @param props the group of properties
     * @param prop the individual property to be added
     */
    public static void addToOptimizedGroup(List props, BaseProperty prop)
    {
        // Only the last entry of props is inspected, so only adjacent optimized properties with
        // the same clone group ID share a group. For example, optimized A1, A2, B1, A3 (clone
        // groups A and B) become [Opt(A1,A2), Opt(B1), Opt(A3)]. A non-optimized property in
        // between also breaks the run.
        if (prop.isOptimized())
        {
            OptimizedGroup optGroup = null;
            if (!props.isEmpty())
            {
                BaseProperty existingProp = (BaseProperty) props.get(props.size() - 1);
                if (existingProp instanceof OptimizedGroup)
                {
                    OptimizedGroup existingOptGroup = (OptimizedGroup) existingProp;
                    //need to be sure the it is same property that needs be optimized
                    BaseProperty control = existingOptGroup.getControl();
                    // The control's clone group ID must be non-null, because equals is called on
                    // it.
                    if (control.getCloneGroupID().equals(prop.getCloneGroupID()))
                    {
                        optGroup = existingOptGroup;
                    }
                }
            }
            if (optGroup == null)
            {
                // A new group is started from prop and appended. Later adjacent matches are then
                // added to it rather than to props.
                optGroup = new OptimizedGroup(prop);
                props.add(optGroup);
            }
            else
            {
                optGroup.addProperty(prop);
            }
        }
        else
        {
            props.add(prop);
        }

    }
}
