/*
 * Base for properties stored as a dom4j element, where the element's text is the value and
 * attributes hold type, layout, change and exposure flags. An external property carries Generator,
 * PropertyPrefix or External children. getExternalValue copies those into a Data element, adding
 * one Datum per DatumParameter filled from the sibling property its SourceID names, then runs the
 * component's generator over it. DatumParameter children also supply the dependency IDs and stored
 * values. validate checks that external classes and methods resolve and that the replication,
 * optimization and clone group settings agree.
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

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * All Datum types
 */
public abstract class Property extends BaseProperty
{
   private static final long serialVersionUID = 1L;

   public static final String ATTRIBUTE_SOURCEID = "SourceID";
   
   /**
    * Used with matches(), so a value counts only if it starts with the literal $URL_PREFIX token.
    */
   protected static final Pattern DEPENDANT_URI_PATTERN = Pattern.compile("\\$URL_PREFIX.*");

   protected static final String ATTRIBUTE_CHANGED = "Changed";

   protected static final String ATTRIBUTE_LAYOUT = "Layout";

   protected Property(Property property)
   {
      super(property.mParent, property.mElement);
   }
   
   protected Property(PropertyParentIfc parent, Element element)
   {
      super(parent, element);
   }
   
   protected Property(Replicant replicant)
   {
      super(replicant);
   }

   public String getValue()
   {
      // An element with no content yields an empty string, never null, so callers can compare with
      // equals directly.
      return mElement.hasContent() ? mElement.getText() : "";
   }
   
   public boolean setValue(String value)
   {
      String nodeValue = getValue();
      // The return value reports a real change; setting the same text again returns false and
      // leaves the element alone.
      if (!nodeValue.equals(value))
      {
         mElement.setText(value);
         return true;
      }
      return false;
   }
   
   public String getChanged()
   {
      return mElement.attributeValue(ATTRIBUTE_CHANGED, "");
   }
   
   public void setChanged(String changed)
   {
      mElement.addAttribute(ATTRIBUTE_CHANGED, changed);
   }

   public String getType()
   {
      return mElement.attributeValue("Type", "");
   }
   
   public void setType(String type)
   {
      mElement.addAttribute("Type", type);
   }

   public String getLayout()
   {
      return mElement.attributeValue(ATTRIBUTE_LAYOUT, "");
   }
   
   public void setLayout(String layout)
   {
      mElement.addAttribute(ATTRIBUTE_LAYOUT, layout);
   }
   
   /**
    * This property has other properties that are dependent on it.
    */
   public boolean getHasDependentProperties()
   {
      // Delegates to the parent, which decides using this property's ID.
      return mParent.hasDependentProperties(getID());
   }
   
   public boolean getIsExposed()
   {
      String propertyExposed = mElement.attributeValue("Exposed", "");
      // Precedence runs as follows. An explicit false wins first. Next, a hidden parent group
      // hides this property. Inside a Constants element (this one or an ancestor), only an
      // explicit true exposes it. In every other case the property is exposed.
      if (Constants.FALSE.equals(propertyExposed))
      {
         return false;
      }
      
      PropertyGroup group = getPropertyParentGroup();
      if ((null != group) && (!group.getIsExposed()))
      {
         return false;
      }
      
      if (!mElement.selectNodes("ancestor-or-self::Constants").isEmpty())
      {
         return (Constants.TRUE.equals(propertyExposed));
      }
      
      return true;
   }
   
   /**
    * Is this property determined from Java ?
    */
   public boolean getIsExternal()
   {
      return (null != getExternalElement());
   } 
   
   protected Element getExternalElement()
   {
      // A union path, so the first of these children in document order is returned, or null when
      // there are none.
      return (Element)mElement.selectSingleNode("Generator | PropertyPrefix | External");
   }

   /**
    * Returns the parent group if parent element is not the component
    */
   public PropertyGroup getPropertyParentGroup()
   {
      if (mParent instanceof PropertyGroup)
      {
         return (PropertyGroup)mParent;
      }
      return null;
   }

   /**
    * Calls the generator and returns the value in an element
    */
    protected void getExternalValue(Element data)
    {
       try
       {
          // Two formats are handled. Without an External child, each Generator and PropertyPrefix
          // child is copied into its own Datum. With one, the External element is copied whole and
          // parameters go under its Parameters child.
          Element external = (Element)mElement.selectSingleNode("External");
          if (null==external) {
             // New external style
             formatExternalProperty(data, "Generator", "Parameters");
             formatExternalProperty(data, "PropertyPrefix", "Parameters");
          }else {
             external = external.createCopy();
             data.add(external);
             Element parameters = external.element("Parameters");
             if (parameters == null)
             {
                // When the copied External has no Parameters, a second External with a fresh
                // Parameters element is added to data and receives the datums.
                parameters = data.addElement("External").addElement("Parameters");
             }
             List datumParameters = mElement.selectNodes("DatumParameter");
             for (Iterator it = datumParameters.iterator(); it.hasNext();)
             {
                Element datumParameter = (Element)it.next();
                // The source property is looked up by SourceID in the parent; addDepValue needs it
                // to be found.
                Property property = (Property)mParent.getProperty(datumParameter.attributeValue(ATTRIBUTE_SOURCEID, ""));
                Element datum = parameters.addElement("Datum");
                datum.addAttribute("Name", datumParameter.getText());
                datum.addAttribute("Type", "String");
                addDepValue(datum,property);
             }
             
          }

          ComponentData cd = new ComponentData(data);
          cd.setSite(mSite);
          cd.setFileDal(mFile);
          ComponentXML parent = null;
          // The component comes from the owning ComponentXML, which is one level up when this
          // property sits in a group.
          if (mParent instanceof PropertyGroup)
          {
              parent = (ComponentXML)((PropertyGroup)mParent).mParent;
          }
          else
          {
             parent = (ComponentXML)mParent;
          }
          cd.setComponent(parent.getComponent());
          cd.executeGenerator();

       } catch (Exception e)
       {
          // Any failure, including one in the generator, is rethrown wrapped; validateExternal
          // relies on this when reporting causes.
          throw new RuntimeException("Failed to get external value", e);
       }
    }
    
    
    /**
     * For each child named externalName, adds a Datum holding a copy of its attributes and content
     * and makes sure it has a paramName child. It then appends one Datum per DatumParameter of
     * this property, so every copied external gets the full set.
     */
    private void formatExternalProperty(Element data, String externalName, String paramName) {
       Iterator externals =  mElement.elementIterator(externalName);
       while (externals.hasNext()) {
          Element nextElt = (Element)externals.next();
          Element newExternal = data.addElement("Datum").addElement(externalName);
          for (Iterator i = nextElt.attributes().iterator(); i.hasNext();) 
          {
             Attribute attrib = (Attribute) i.next();
             newExternal.add((Node)attrib.clone());
          }
          for (Iterator it = nextElt.content().iterator(); it.hasNext();)
          {
              Node node = (Node)it.next();
              newExternal.add((Node)node.clone());
          }

          Element parameters = newExternal.element(paramName);
          if (null==parameters) parameters = newExternal.addElement(paramName);

          List datumParameters = mElement.selectNodes("DatumParameter");
          for (Iterator it = datumParameters.iterator(); it.hasNext();)
          {
             Element datumParameter = (Element)it.next();
             Property property = (Property)mParent.getProperty(datumParameter.attributeValue(ATTRIBUTE_SOURCEID, ""));
             Element datum = parameters.addElement("Datum");
             datum.addAttribute("Name", datumParameter.getText());
             datum.addAttribute("Type", "String");
             addDepValue(datum,property);
          }
          
       }
    }
    
    private void addDepValue(Element base, Property property) {
       //For font, we don't do anything.
       if (property.getType().equals("Font")) {
          return;
       }
       
       //For select multiple, pass the values as a list of Value elements
       if (property.getType().equals("SelectMultiple")){
          String[] values = ((SelectMultipleProperty)property).getValues();
          Element vals = base.addElement("Values");
          for (int cnt=0;cnt<values.length;cnt++) {
             Element val = vals.addElement("Value");
             val.addCDATA(values[cnt]);
          }
          return;
       }

       base.addCDATA(property.getValue());
    }
    

    public static void processDatum(Hashtable h, Element e)
   {
      // Adds the element's name, as given by getName, and its text to the table.
      String name = getName(e);
      String value = e.getText();
      h.append(name,value);
   }
    
   /**
    * Returns the propertyIDs of the properties that this
    * property depends on.  This is used to determine if 
    * the property needs to be reset.
    */
   public String[] getDependencyPropertyIDs()
   {
      // get a list of the depedency nodes and
      // load the ids into an array
      List datumParamters = mElement.selectNodes("DatumParameter");  
      int nodeCount = datumParamters.size();
      String ids[] = new String[nodeCount];
      int i = 0;
      for (Iterator it = datumParamters.iterator(); it.hasNext();)
      {
         Element e = (Element)it.next();
         // Array order follows the DatumParameter children in document order, and a missing
         // SourceID gives an empty string. getDependencyPropertyValues fills the same indexes.
         ids[i] = e.attributeValue(ATTRIBUTE_SOURCEID, "");
         i++;
      }
      return ids;
   }
   
   public String[] getDependencyPropertyValues()
   {
      List datumParamters = mElement.selectNodes("DatumParameter");
      
      int nodeCount = datumParamters.size();
      String values[] = new String[nodeCount];
      
      int i =0;
      for (Iterator it = datumParamters.iterator(); it.hasNext();)
      {
         Element e = (Element)it.next();
         // Missing text is stored as an empty string.
         values[i] = StringUtils.defaultString(e.getText());
         i++;
         
      }
      return values;
   }
   
   public void validate(List errors)
   {
      if (getIsExternal())
      {
         validateExternalClassMethod(errors);
      }
      
      // Boolean.valueOf is true only for a case-insensitive "true", so absent or other values
      // count as false.
      boolean isRep = Boolean.valueOf(mElement.attributeValue("Replicatable", Constants.FALSE)).booleanValue();
      boolean isOpt = Boolean.valueOf(mElement.attributeValue("Optimizable", Constants.FALSE)).booleanValue();
      // A property may not be both replicatable and optimizable, and only replicatable ones may
      // belong to a clone group.
      if (isRep && isOpt)
      {
         errors.add(new PropertyError(new String[]{getID()}, "ComponentProperties.Error.Validation.replotpi"));
      }
      else if (!isRep && getCloneGroupID().length() > 0)
      {
         errors.add(new PropertyError(new String[]{getID()}, "ComponentProperties.Error.Validation.clonegroup"));
      }
   }
   
   /*
    * getExternalValue outputs an element, but that value is thrown away and otherwise unused.
    * All we learn is whether or not an exception is thrown
    */
   protected boolean validateExternal(List errors)
   {
       // Returns true when the property is not external or the generator ran; otherwise it adds
       // one external error.
       boolean isValid = false;
       
       try
       {
         // If the property is not external, then this is a valid.
         if (this.getIsExternal())
         {
            Element data = DocumentHelper.createElement("Data");
            getExternalValue(data);
         }
         isValid = true;
         
      } catch (Exception e)
      {
         /*
          * getExternalValue wraps the failure in a RuntimeException; report the innermost
          * cause available.
          */
         Throwable t = e.getCause().getCause();
         // Prefers the cause two levels below the wrapper, falling back to the wrapper's direct
         // cause.
         if (null == t)
         {
            t = e.getCause();
         }
         errors.add(new PropertyError(new String[]{getID(), t.getMessage()}, "ComponentProperties.Error.Validation.external"));
         
      }
      return isValid;
       
   }
   
   protected boolean validateExternalClassMethod(List errors)
   {
      boolean valid = false;
      
      try
      {
         List elements = mElement.selectNodes("External|Generator|PropertyPrefix");
         int count = elements.size();
         if (mLogger.isDebugEnabled())
         {
            mLogger.debug("validateExternalClassMethod: found " + count + " External / PropertyPrefix / Generator elements.");
         }
         // Each External, Generator and PropertyPrefix child is checked on its own; failures are
         // logged and the loop carries on.
         Class methodParameters[] = null;
         for (Iterator i = elements.iterator(); i.hasNext(); )
         {
            String className = null;
            String methodName = null;
            
            Element e = (Element)i.next();

            // External reads the class and method from Object and Method child elements, while the
            // other two read them from attributes. Parameter types are chosen by kind.
            if (e.getName().equals("External"))
            {
               methodParameters = ExternalCall.EXTERNAL_PARAMETER_TYPES;
               
               Element obj = (Element)e.selectSingleNode("Object");
               className = (obj == null) ? null : obj.getText();
               
               Element meth = (Element)e.selectSingleNode("Method");
               methodName = (meth == null) ? null :meth.getText();
            }
            else
            {
               if (e.getName().equals("PropertyPrefix"))
               {
                  methodParameters = ExternalPropertyPrefixCall.PREFIX_PARAMETER_TYPES;
               }
               else
               {
                  methodParameters = ExternalGeneratorCall.GENERATOR_PARAMETER_TYPES;
               }
               className = e.attributeValue("Object");
               methodName = e.attributeValue("Method");
            }
            
            if (mLogger.isDebugEnabled())
            {
               mLogger.debug("validateExternalClassMethod: validating " + e.getName() + ", for datum: " + getName() + ", classname: " + className + ", methodName: " +methodName);
            }
            
            if (StringUtils.isNotEmpty(className))
            {
               try
               {
                  Object clazz = ClassUtils.newInstance(className);
                  if (mLogger.isDebugEnabled())
                  {
                     mLogger.debug("validateExternalClassMethod: successfully validated class: " + className);
                  }

                  if (StringUtils.isNotEmpty(methodName))
                  {
                     try
                     {

                        // Every kind is checked against the generator return type.
                        ClassUtils.getMethod(clazz, methodName, methodParameters, ExternalGeneratorCall.GENERATOR_RETURN_TYPE);
                        if (mLogger.isDebugEnabled())
                        {
                           mLogger.debug("validateExternalClassMethod: successfully validated method: " + methodName + ", class: " + className);
                        }
                        // One resolvable method anywhere is enough to make the result true. It
                        // stays false when none resolves, including when no class name is given.
                        valid = true;
                     }
                     catch (RuntimeException re)
                     {
                        if (mLogger.isWarnEnabled())
                        {
                           mLogger.warn("validateExternalClassMethod: could not validate method: " + methodName + ", class: " + className + ", this must be a valid method with the correct signature for successful component execution.");
                        }
                     }
                  }
               }
               catch(RuntimeException re)
               {
                  mLogger.error( "validateExternalClassMethod: could not instantiate class: " + className + ", this class must be in the classpath for successful component execution.");
               }
            }
         }
      }
      catch (Exception e)
      {
         throw new RuntimeException("Failed to validate external.", e);
      }
      return valid;
   }
   
   public static String stripUrlPrefix(String path)
   {
      // Removes the first $URL_PREFIX and one following slash if present: "$URL_PREFIX/img/a.png"
      // becomes "img/a.png".
      return path.replaceFirst("\\$URL_PREFIX/?", "");      
   }
   
   public static String appendUrlPrefix(String path)
   {
      // Adds a slash only when it is absent, so "img/a.png" and "/img/a.png" both become
      // "$URL_PREFIX/img/a.png".
      return "$URL_PREFIX" + (path.startsWith("/") ? "" : "/") + path;
   }
   
   public String toString()
   {
      StringBuffer buff = new StringBuffer();
      buff.append(super.toString() + "\n");
      buff.append("getValue [" + getValue() + "]\n");
      buff.append("getType [" + getType() + "]\n");
      buff.append("getChanged [" + getChanged() + "]\n");
      // Queries the parent, so toString needs mParent set.
      buff.append("getHasDependentProperties [" + getHasDependentProperties() + "]\n");
      buff.append("getIsExternal [" + getIsExternal() + "]\n");
      return buff.toString();
   }
   
}
