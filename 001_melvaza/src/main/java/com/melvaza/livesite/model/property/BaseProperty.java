/*
 * Models one component property whose state lives almost entirely in a dom4j Element: most getters
 * read an attribute of mElement, with an empty string when it is absent, and most setters write
 * one back. Properties nest through mParent, which is either another BaseProperty or a
 * non-property holder; getPageComponent and isDataProperty climb that chain until they leave the
 * properties. Replicated copies share a CloneGroupID with their source, and isFirstReplicant and
 * isLastReplicant compare adjacent siblings to find where a run of copies starts and ends.
 * Subclasses supply the type, validation and exposure, and the static converters map a Datum
 * element to and from JSON.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.json.JsonConversionException;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseProperty implements Serializable, DependantURIHolderIfc
{
   private static final long serialVersionUID = 1L;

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
   /**
    * Most JSON keys are the XML names in lower case, so "ID" becomes "id" and "Value" becomes
    * "value"; JSON_TYPE_GROUP keeps its capital letter.
    */
   public static final String JSON_ID = ATTRIBUTE_ID.toLowerCase();
   public static final String JSON_NAME = ATTRIBUTE_NAME.toLowerCase();
   public static final String JSON_TYPE = ATTRIBUTE_TYPE.toLowerCase();
   public static final String JSON_TYPE_GROUP = "Group";
   public static final String JSON_EXPOSED = ATTRIBUTE_EXPOSED.toLowerCase();
   public static final String JSON_REPLICATABLE = ATTRIBUTE_REPLICATABLE.toLowerCase();
   public static final String JSON_VALUE = ELEMENT_VALUE.toLowerCase();
   public static final String JSON_OPTION = ELEMENT_OPTION.toLowerCase();
   public static final String JSON_DISPLAY = ELEMENT_DISPLAY.toLowerCase();
   public static final String JSON_ORDER = ATTRIBUTE_ORDER.toLowerCase();
   public static final String JSON_MIN = ATTRIBUTE_MIN.toLowerCase();
   public static final String JSON_MAX = ATTRIBUTE_MAX.toLowerCase();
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
   public static final String TYPE_IMAGE_CROP = "ImageCrop";
   public static final String TYPE_NUMBER = "Number";
   public static final String TYPE_PAGE_LINK = "PageLink";
   public static final String TYPE_LIVESITE_PAGE = "LiveSitePage";
   public static final String TYPE_RADIO_GROUP = "RadioGroup";
   public static final String TYPE_SELECT_MULTIPLE = "SelectMultiple";
   public static final String TYPE_SELECT_SINGLE = "SelectSingle";
   public static final String TYPE_STRING = "String";
   public static final String TYPE_SUMMARY = "Summary";
   public static final String TYPE_TEXTAREA = "Textarea";
   public static final String TYPE_OPTIMIZED_GROUP = "OptimizedGroup";
   public static final String IN_CONTEXT_EDIT_TYPE_DATUM = "datum";
   public static final String IN_CONTEXT_EDIT_TYPE_VPATH = "vpath";

   /**
    * Both patterns capture the text between the delimiters greedily, so "$PROPERTY_ID[abc]" yields
    * "abc", and "$PROPERTY_ID[a]b]" yields "a]b"; the bracket form is the one getFormID builds.
    */
   public static final String REQUEST_PROP_ID_REGEX = "\\$PROPERTY_ID\\{(.*)\\}";
   public static final String PROP_ID_REGEX = "\\$PROPERTY_ID\\[(.*)\\]";
   public static final String PROP_ID_PREFIX = "$PROPERTY_ID[";
   public static final String PROP_ID_SUFFIX = "]";
   
   /**
    * Nearly every accessor dereferences mElement, so it must be set before use; the no-argument
    * constructor leaves it null.
    */
   protected Element mElement = null;
   protected PropertyParentIfc mParent = null;
   protected boolean mIsAutoUpdated = false;
   protected EndUserSite mSite = null;
   protected FileDal mFile = null;
   private boolean mIsPageEditor = true;

   /**
    * getClass() is the runtime class, so log output is named after the concrete subclass.
    */
   protected final Log mLogger = LogFactory.getLog(getClass());

   protected BaseProperty()
   {}

   protected BaseProperty(PropertyParentIfc parent, Element element)
   {
      mElement = element;
      mParent = parent;
   }

   /**
    * Builds a copy from a replica descriptor: parent, site and file are shared with the source,
    * the element is copied, and only the ID and, if replicatable, the clone group are overwritten
    * on the copy.
    */
   protected BaseProperty(Replicant r)
   {
      BaseProperty orig = r.getSource();
      mParent = orig.mParent;
      mSite = orig.mSite;
      mFile = orig.mFile;
      mElement = orig.mElement.createCopy();
      mElement.addAttribute(ATTRIBUTE_ID, r.getId());
      if (isReplicatable())
      {
         mElement.addAttribute(ATTRIBUTE_CLONE_GROUP_ID, r.getCloneGroupID());
      }

      // If the source has no clone group yet, it takes the replicant's one, so source and copies
      // end up in the same group; a source's group equals its own ID, which isReplicantSource
      // tests.
      BaseProperty source = r.getSource();
      if (source.getCloneGroupID().length() == 0 && !r.getCloneGroupID().equals(""))
      {
         source.setCloneGroupID(r.getCloneGroupID());
      }
   }

   /**
    * Builds a standalone Datum element with no parent; a null isExposed is written as the text
    * "null".
    */
   protected BaseProperty(String name, String id, String type, Boolean isExposed)
   {
      mElement = DocumentHelper.createElement(ELEMENT_DATUM);

      mElement.addAttribute(ATTRIBUTE_ID, id);
      mElement.addAttribute(ATTRIBUTE_TYPE, type);
      mElement.addAttribute(ATTRIBUTE_NAME, name);
      mElement.addAttribute(ATTRIBUTE_EXPOSED, String.valueOf(isExposed));
   }

   public void setSite(EndUserSite site)
   {
      mSite = site;
   }

   public void setFileDAL(FileDal file)
   {
      mFile = file;
   }

   public abstract String getType();

   public abstract void validate(List l);

   /**
    * An empty mask always passes; otherwise any non-null result from validateJSRegEx is taken as
    * the error text, recorded with the ID, and false is returned.
    */
   protected boolean validateMask(List l)
   {
      String mask = getMask();
      if (mask.length() > 0)
      {
         String message = JavascriptUtil.validateJSRegEx(mask);
         if (message != null)
         {
            l.add(new PropertyError(new String[] { getID(), message },
                  "ComponentProperties.Error.Validation.mask"));
            return false;
         }
      }
      return true;
   }

   /**
    * Runs only when both bounds are set and compares them as floats, so min "10" and max "2.5" add
    * a maxmin error; a non-numeric bound throws NumberFormatException to the caller.
    */
   protected void validateMinMax(List l)
   {
      String min = getMin();
      String max = getMax();

      if (min.length() > 0 && max.length() > 0)
      {
         float minf = Float.parseFloat(min);
         float maxf = Float.parseFloat(max);

         if (minf > maxf)
         {
            l.add(new PropertyError(new String[] { getID() },
                  "ComponentProperties.Error.Validation.maxmin"));
         }
      }
   }

   /**
    * Adds at most one error: a mask error when the mask itself is rejected, else a match error
    * carrying the mask when value fails it; an empty mask checks nothing.
    */
   protected void maskValue(String value, List l)
   {
      String mask = getMask();
      if (mask.length() > 0)
      {
         if (JavascriptUtil.validateJSRegEx(mask) != null)
         {
            l.add(new PropertyError(new String[] { getID() },
                  "ComponentProperties.Error.Validation.mask"));
         }
         else if (!JavascriptUtil.jsTest(mask, value))
         {
            l.add(new PropertyError(new String[] { getID(), mask },
                  "ComponentProperties.Error.Validation.match"));
         }
      }
   }

   public PropertyParentIfc getParent()
   {
      return mParent;
   }

   protected void setParent(PropertyParentIfc parent)
   {
      mParent = parent;
   }

   /**
    * The first ancestor that is not a BaseProperty is cast to ComponentXML, so the chain must end
    * in one.
    */
   public RuntimePageComponent getPageComponent()
   {
      PropertyParentIfc parent = mParent;

      while (parent instanceof BaseProperty)
      {
         parent = ((BaseProperty) parent).getParent();
      }
      return ((ComponentXML) parent).getComponent();
   }

   /**
    * Same climb as getPageComponent; a null at the end of the chain gives false.
    */
   public boolean isDataProperty()
   {
      PropertyParentIfc parent = mParent;

      while (parent instanceof BaseProperty)
      {
         parent = ((BaseProperty) parent).getParent();
      }
      return parent instanceof ComponentData;
   }

   /**
    * An absent or empty Label falls back to the Name, which is itself "" when absent.
    */
   public String getLabel()
   {
      String label = mElement.attributeValue(ATTRIBUTE_LABEL);

      if (null != label && label.length() > 0)
      {
         return label;
      }
      return getName();
   }

   public String getName()
   {
      return mElement.attributeValue(ATTRIBUTE_NAME, "");

   }

   /**
    * Static form of the same label rule, for elements not wrapped in a property.
    */
   public static String getLabel(Element e)
   {
      String label = e.attributeValue(ATTRIBUTE_LABEL);

      if (null != label && label.length() > 0)
      {
         return label;
      }
      return e.attributeValue(ATTRIBUTE_NAME, "");

   }

   public static String getName(Element e)
   {
      return e.attributeValue(ATTRIBUTE_NAME, "");

   }

   public void setName(String name)
   {
      mElement.addAttribute(ATTRIBUTE_NAME, name);
   }

   public void setLabel(String label)
   {
      mElement.addAttribute(ATTRIBUTE_LABEL, label);
   }

   public String getID()
   {
      return mElement.attributeValue(ATTRIBUTE_ID, "");
   }

   /**
    * ID "abc" gives "$PROPERTY_ID[abc]", which PROP_ID_REGEX matches back with group "abc".
    */
   public String getFormID()
   {
      return PROP_ID_PREFIX + getID() + PROP_ID_SUFFIX;
   }

   public void setID(String id)
   {
      mElement.addAttribute(ATTRIBUTE_ID, id);
   }

   /**
    * A source is marked by its clone group equaling its own ID; since a source's group is then
    * non-empty, a source with an ID also satisfies isReplicantCopy.
    */
   public boolean isReplicantSource()
   {
      return isReplicatable() && getCloneGroupID().equals(getID());
   }

   public boolean isReplicantCopy()
   {
      return isReplicatable() && !getCloneGroupID().equals("");
   }

   public String getCloneGroupID()
   {
      return mElement.attributeValue(ATTRIBUTE_CLONE_GROUP_ID, "");
   }

   public void setCloneGroupID(String id)
   {
      mElement.addAttribute(ATTRIBUTE_CLONE_GROUP_ID, id);
   }

   public String getMin()
   {
      return mElement.attributeValue(ATTRIBUTE_MIN, "");
   }

   public String getMax()
   {
      return mElement.attributeValue(ATTRIBUTE_MAX, "");
   }

   public void setMin(String min)
   {
      mElement.addAttribute(ATTRIBUTE_MIN, min);
   }

   public void setMax(String max)
   {
      mElement.addAttribute(ATTRIBUTE_MAX, max);
   }

   public void setMask(String mask)
   {
      mElement.addAttribute(ATTRIBUTE_MASK, mask);
   }

   public String getMask()
   {
      return mElement.attributeValue(ATTRIBUTE_MASK, "");
   }

   public boolean getIsAutoUpdated()
   {
      return mIsAutoUpdated;
   }

   /**
    * Both checks go by the name of the containing element, so mElement must be attached to a
    * parent.
    */
   public boolean isConstant()
   {
      return mElement.getParent().getName().equals(ELEMENT_CONSTANTS);
   }

   public boolean isParameter()
   {
      return mElement.getParent().getName().equals(ELEMENT_PARAMETERS);
   }

   /**
    * A missing Replicatable attribute means false; any case of "true" means true.
    */
   public boolean isReplicatable()
   {
      return Boolean.valueOf(mElement.attributeValue(ATTRIBUTE_REPLICATABLE,
            Constants.FALSE));
   }

   /**
    * The previous sibling cannot be in the same run when it is absent, an OptimizedGroup, neither
    * replicatable nor optimizable, or of another type; otherwise group membership decides, using a
    * source's own ID as its group. Example: this source has ID "p1" and prev has CloneGroupID
    * "p1", so prev belongs here and isFirst is false.
    */
   public boolean isFirstReplicant()
   {
      boolean isFirst = false;
      BaseProperty prev = mParent.getPrevSibling(getID());

      if (prev instanceof OptimizedGroup || prev == null
            || (!prev.isReplicatable() && !prev.isOptimizable())
            || !prev.getType().equals(getType()))
      {
         isFirst = true;
      }
      else
      {
         if (isReplicantSource())
         {
            isFirst = !getID().equals(prev.getCloneGroupID());
         }
         else
         {
            if (prev.isReplicantSource())
            {
               isFirst = !prev.getID().equals(getCloneGroupID());
            }
            else
            {
               isFirst = !prev.getCloneGroupID().equals(getCloneGroupID());
            }
         }
      }
      return isFirst;
   }

   /**
    * Mirror of isFirstReplicant, checking the next sibling instead of the previous one.
    */
   public boolean isLastReplicant()
   {
      boolean isLast = false;
      BaseProperty next = mParent.getNextSibling(getID());

      if (next instanceof OptimizedGroup || next == null
            || (!next.isReplicatable() && !next.isOptimizable())
            || !next.getType().equals(getType()))
      {
         isLast = true;
      }
      else
      {
         if (isReplicantSource())
         {
            isLast = !getID().equals(next.getCloneGroupID());
         }
         else
         {
            if (next.isReplicantSource())
            {
               isLast = !next.getID().equals(getCloneGroupID());
            }
            else
            {
               isLast = !next.getCloneGroupID().equals(getCloneGroupID());
            }
         }
      }
      return isLast;
   }

   /**
    * Unlike Replicatable, a missing Optimizable attribute defaults to true here.
    */
   public boolean isOptimizable()
   {
      boolean optimizable = Boolean.valueOf(mElement.attributeValue(
            ATTRIBUTE_OPTIMIZABLE, Constants.TRUE));
      PropertyParentIfc ppi = this.getParent();

      // A parent group whose own Optimizable attribute is true makes this member not optimizable;
      // a group without the attribute has no effect because that read defaults to false.
      if (ppi instanceof PropertyGroup)
      {
         PropertyGroup pg = (PropertyGroup) ppi;
         if (Boolean.valueOf(pg.mElement.attributeValue(
               ATTRIBUTE_OPTIMIZABLE, Constants.FALSE)))
         {
            optimizable = false;
         }
      }
      else
      {
         // Outside a group, parameters whose grandparent element is named "Controller" are never
         // optimizable.
         if (isParameter())
         {
            if (mElement.getParent().getParent().getName().equals("Controller"))
            {
               optimizable = false;
            }
         }
      }
      return optimizable;
   }

   /**
    * False for replicatable or non-optimizable properties, and also under a group marked
    * Optimizable or already optimized.
    */
   public boolean canBeOptimized()
   {
      PropertyParentIfc ppi = this.getParent();
      boolean canbe = true;

      if (isReplicatable() ||  !isOptimizable())
      {
         canbe = false;
      }
      else
      {
         if (ppi instanceof PropertyGroup)
         {
            PropertyGroup pg = (PropertyGroup) ppi;
            if (Boolean.valueOf(pg.mElement.attributeValue(
                  ATTRIBUTE_OPTIMIZABLE, Constants.FALSE))
                  || pg.isOptimized())
            {
               canbe = false;
            }
         }
      }
      return canbe;
   }

   public boolean isOptimized()
   {
      return isOptimized(mElement);
   }

   /**
    * True only for a non-replicatable element whose clone group is shared by more than one
    * same-named sibling; the XPath counts the element itself, so two Datum siblings with
    * CloneGroupID "g" give size 2 and true.
    */
   public static boolean isOptimized(Element element)
   {
      boolean isOptimized = false;
      if (!Boolean.valueOf(element.attributeValue(
            ATTRIBUTE_REPLICATABLE, Constants.FALSE)))
      {
         String cloneGroup = element.attributeValue(
               ATTRIBUTE_CLONE_GROUP_ID, "");
         
         if (cloneGroup.length() > 0)
         {
            isOptimized = element.selectNodes("../" + element.getName() + "[@" + 
               ATTRIBUTE_CLONE_GROUP_ID + "='" + cloneGroup + "']").size() > 1;
         }
      }
      return isOptimized;
   }

   public void setShortName(String shortName)
   {
      mElement.addAttribute(ATTRIBUTE_SHORT_NAME, shortName);
   }

   public String getShortName()
   {
      return mElement.attributeValue(ATTRIBUTE_SHORT_NAME, "");
   }

   public Element getElement()
   {
      return mElement;
   }

   public void setElement(Element element)
   {
      mElement = element;
   }

   /**
    * Prints the runtime class name and then the element's XML.
    */
   public String toString()
   {
      StringBuffer buff = new StringBuffer();

      buff.append(getClass().getName() + "\n");
      buff.append(mElement.asXML() + "\n");
      return buff.toString();
   }

   /**
    * Base defaults: no dependent URIs, and updateReferences reports that nothing changed;
    * subclasses with references override both.
    */
   public Set<DependentURI> getDependantURIs(EndUserSite site)
   {
      return Collections.emptySet();
   }

   public boolean updateReferences(EndUserSite site, Map<String, String> paths)
   {
      return false;
   }

   // intentionally empty method to be overridden by sub classes
   public void calculatePageAttributes(PageAttributes attributes)
   {}

   public boolean isPageEditor()
   {
      return mIsPageEditor;
   }

   public void setPageEditor(boolean isPageEditor)
   {
      mIsPageEditor = isPageEditor;
   }

   public abstract boolean getIsExposed();

   /**
    * dom4j unique path of the containing element; both this and getPosition need a parent element.
    */
   public String getParentPath()
   {
      return mElement.getParent().getUniquePath();
   }

   public int getPosition()
   {
      // Index among all child elements of the parent, not only Datum siblings, and -1 if absent.
      return mElement.getParent().elements().indexOf(mElement);
   }

   /**
    * id, type and name are required, since getString throws when a key is missing, and the failure
    * is rethrown with the input object; exposed, replicatable and value are copied only when
    * present, value as element text.
    */
   public static Element convertToDatum(JSONObject jsonProperty) throws JsonConversionException
   {
      Element datum = DocumentHelper.createElement(BaseProperty.ELEMENT_DATUM);
      try {
         datum.addAttribute(BaseProperty.ATTRIBUTE_ID, jsonProperty.getString(BaseProperty.JSON_ID));
         datum.addAttribute(BaseProperty.ATTRIBUTE_TYPE, jsonProperty.getString(BaseProperty.JSON_TYPE));
         datum.addAttribute(BaseProperty.ATTRIBUTE_NAME, jsonProperty.getString(BaseProperty.JSON_NAME));
         if (jsonProperty.has(BaseProperty.JSON_EXPOSED)) {
            datum.addAttribute(BaseProperty.ATTRIBUTE_EXPOSED, jsonProperty.getString(BaseProperty.JSON_EXPOSED));
         }
         if (jsonProperty.has(BaseProperty.JSON_REPLICATABLE)) {
            datum.addAttribute(BaseProperty.ATTRIBUTE_REPLICATABLE, jsonProperty.getString(BaseProperty.JSON_REPLICATABLE));
         }
         if (jsonProperty.has(BaseProperty.JSON_VALUE)) {
            datum.setText(jsonProperty.getString(BaseProperty.JSON_VALUE));
         }
      } catch (JSONException e) {
         throw new JsonConversionException(jsonProperty, "There was an error parsing the base property keys", e);
      }
      return datum;
   }

   /**
    * When the Type attribute is absent the element name stands in, so a bare Group element yields
    * type "Group"; blank text adds no value key.
    */
   public static JSONObject convertToJson(Element datum) throws JsonConversionException
   {
      JSONObject jsonObject = new JSONObject();
      try {

         jsonObject.put(JSON_ID, datum.attributeValue(ATTRIBUTE_ID));
         if (null != datum.attributeValue(ATTRIBUTE_TYPE)) {
            jsonObject.put(JSON_TYPE, datum.attributeValue(ATTRIBUTE_TYPE));
         } else {
            jsonObject.put(JSON_TYPE, datum.getName());
         }
         jsonObject.put(JSON_NAME, datum.attributeValue(ATTRIBUTE_NAME));
         if (null != datum.attribute(ATTRIBUTE_EXPOSED)) {
            jsonObject.put(JSON_EXPOSED, datum.attributeValue(ATTRIBUTE_EXPOSED));
         }
         if (null != datum.attribute(ATTRIBUTE_REPLICATABLE)) {
            jsonObject.put(JSON_REPLICATABLE, datum.attributeValue(ATTRIBUTE_REPLICATABLE));
         }
         if (StringUtils.isNotBlank(datum.getText())) {
            jsonObject.put(JSON_VALUE, datum.getText());
         }
      } catch (JSONException e) {
         throw new JsonConversionException("There was an error converting the element to json", e);
      }
      return jsonObject;
   }
}
