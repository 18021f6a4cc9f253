/*
 * Reads and writes an image value kept in an Image child of the property element. The path and
 * description are stored as child element text, and width and height as attributes. The path
 * doubles as the property's value, so setValue, the change checks and the reference handling all
 * act on it. getDependantURIs and updateReferences treat only a path that starts with the URL
 * prefix token as a file dependency. They strip the token to look the path up and put it back when
 * rewriting.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.web.site.form.RuntimePropertiesForm;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.dom4j.Element;

public class ImageProperty extends Property
{
   private static final long serialVersionUID = 1L;
   
   private static final String ELEMENT_IMAGE = "Image";

   private static final String ELEMENT_PATH = "Path";
   private static final String ELEMENT_DESCRIPTION = "Description";
   
   private static final String ATTRIBUTE_WIDTH = "Width";
   private static final String ATTRIBUTE_HEIGHT = "Height";

   //----------------------
   // Instance Variables
   private Element mImageElement = null;
   
   /**
    * Caches the Image child once. It stays null when the element has none; validate reports that
    * case, and every accessor here dereferences it without a check.
    */
   public ImageProperty(PropertyParentIfc parent, Element element)
   {
      super(parent, element);
      mImageElement = mElement.element(ELEMENT_IMAGE);
   }
   
   public ImageProperty(Replicant replicant)
   {
      super(replicant);
      mImageElement = mElement.element(ELEMENT_IMAGE);
   }

   public String getPath()
   {
      // Needs a Path child under Image; unlike the width and height attributes, there is no
      // empty-string fallback.
      return mImageElement.element(ELEMENT_PATH).getText();
   }

   public void setPath(String path)
   {
      mImageElement.element(ELEMENT_PATH).setText(path);
   }

   public String getDescription()
   {
      return mImageElement.element(ELEMENT_DESCRIPTION).getText();
   }

   public void setDescription(String description)
   {
      mImageElement.element(ELEMENT_DESCRIPTION).setText(description);
   }

   public String getWidth()
   {
      return mImageElement.attributeValue(ATTRIBUTE_WIDTH, "");
   }

   public void setWidth(String width)
   {
      mImageElement.addAttribute(ATTRIBUTE_WIDTH, width);
   }

   public String getHeight()
   {
      return mImageElement.attributeValue(ATTRIBUTE_HEIGHT, "");
   }

   public void setHeight(String height)
   {
      mImageElement.addAttribute(ATTRIBUTE_HEIGHT, height);
   }

   public String getValue()
   {
      return getPath();
   }
   
   public boolean setValue(String value)
   {
      // Compares with the current path, so an unchanged value leaves the element untouched and
      // returns false.
      String nodeValue = getValue();
      if (!nodeValue.equals(value))
      {
         setPath(value);
         return true;
      }
      return false;
   }

   public boolean setValues(RuntimePropertiesForm form, String propertyID)
   {
      // Takes the path from the form's property field and the description from its image
      // description field for the same ID.
      return setValues(form.getProperty(propertyID), form.getImageDescription(propertyID));
   }

   /**
    * Sets the values for an image property.
    */
   public boolean setValues(String path, String description)
   {
      // A null argument leaves that part as it is. Example: with the path unchanged and
      // description "Logo" replacing "", the result is true and only the description is written.
      boolean isChanged = false;
      if ((path != null) && (!path.equals(getPath())))
      {
         isChanged = true;
         setPath(path);
      }
      if ((description != null) && !(description.equals(getDescription())))
      {
         isChanged = true;
         setDescription(description);
      }
      return isChanged;
   }

   public boolean setValues(ImageProperty image)
   {
      return setValues(image.getPath(), image.getDescription());
   }

   public Set<DependentURI> getDependantURIs(EndUserSite site)
   {
      String value = getValue();
      Matcher m = DEPENDANT_URI_PATTERN.matcher(value);
      if (m.matches())
      {
         String uri = m.group();
         // matches() needs the whole value to begin with the prefix token, so group() is the full
         // value; "$URL_PREFIX/img/a.png" becomes "img/a.png".
         uri = stripUrlPrefix(uri);

         Set<DependentURI> uris = new HashSet<DependentURI>();
         uris.add(DependentURI.createFileURI(uri));
         return uris;
      }
      return Collections.EMPTY_SET;
   }
   
   public boolean updateReferences(EndUserSite site, Map<String, String> paths)
   {
      String value = getValue();
      Matcher m = DEPENDANT_URI_PATTERN.matcher(value);
      
      if (m.matches())
      {
         String uri = m.group();
         uri = stripUrlPrefix(uri);
         
         // The map is keyed by prefix-free paths. With "img/a.png" mapped to "img/b.png", the
         // value becomes "$URL_PREFIX/img/b.png". True is returned even when that equals the old
         // value.
         String newPath = (String)paths.get(uri);
         if (newPath != null)
         {
            setValue(appendUrlPrefix(newPath));
            return true;
         }
         
         if (mLogger.isDebugEnabled())
         {
            mLogger.debug("skipping asset " + uri);
         }
      }
      return false;
   }
   
   public void validate(List errors)
   {
      super.validate(errors);

      // Runs after the base checks, so base errors come first in the list.
      if ((null == mElement) || (null == mElement.element( ELEMENT_IMAGE )))
      {
         errors.add(new PropertyError(new String[]{getID()}, "ComponentProperties.Error.Validation.image"));
      }
   }

}
