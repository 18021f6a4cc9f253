package com.melvaza.livesite.model;

import com.melvaza.livesite.common.codec.URLUTF8Codec;
import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;
import com.melvaza.livesite.model.page.PageProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Resources registered in the site configuration and on individual pages 
 */
public class Resource implements Serializable,XmlEmittable,XmlParseable
{
	/**
	 * Only this single value is declared, so any change to the fields below must stay compatible
	 * with resources serialized earlier.
	 */
	private static final long serialVersionUID = 1L;

   /**
    * These type codes are stored in mType and written as the Type attribute. Any other value, such
    * as the -1 that parse uses when Type is absent, matches none of the getIsType checks.
    */
   public static final long TYPE_CSS = 0;
   public static final long TYPE_JAVASCRIPT = 1;
   public static final long TYPE_FAVICON = 2;
   public static final String MIME_CSS = "text/css";
   public static final String MIME_JAVASCRIPT = "text/javascript";
   public static final String MIME_GIF = "image/gif";
   public static final String MIME_JPG = "image/jpeg";
   public static final String MIME_PNG = "image/png";
   public static final String MIME_ICO = "image/x-icon";
   public static final String ELEMENT_RESOURCES = "Resources";
   public static final String ELEMENT_RESOURCE = "Resource";

   /**
    * Equality and hashing use this field together with mPath and mIsSiteResource. mEnabled and
    * mMimeType play no part in them.
    */
   private long mType;    // TYPE_CSS, TYPE_JAVASCRIPT, TYPE_FAVICON
   private boolean mEnabled;
   private String mPath;
   /**
    * getMimeType derives this lazily and then caches it. It is never read back from XML.
    */
   private String mMimeType;
   private boolean mIsSiteResource = false;

   
   /**
    * Constructor
    */
   public Resource()
   {
      super();
      mPath = "";
      mType = TYPE_CSS;
      mEnabled = false;
   }

   
   /**
    * Constructor
    * 
    * @param resourcePath  The file path.
    * @param type The resource command specification.
    * @param enabled  Whether or not the resource registration is enabled.
    * @param isSiteResource
    */
   public Resource(String resourcePath, long type, boolean enabled,
                   boolean isSiteResource)
   {
      super();
      mPath = resourcePath;
      mType = type;
      mEnabled = enabled;
      mIsSiteResource = isSiteResource;
   }

   
   /**
    * Constructor
    * 
    * @param resource
    */
   public Resource(Element resource)
   {
      // All state comes from parse, so the element must have a Path child.
      parse(resource);
   }


   /**
    * Map the supplied DOM4J {@link Element}'s contents to a {@link List} of {@link Resource}
    * 
    * @param resources
    * @return List
    */
   public static List<Resource> getResources(Element resources)
   {
      // A Resources element counts as site-level only when its parent is named Site. A detached
      // element has no parent, so its resources are treated as page-level.
      Element parent = resources.getParent();
      return getResources(resources, null == parent ? false : (parent.getName().equals("Site")));
   }


   /**
    * Map the supplied DOM4J {@link Element}'s contents to a {@link List} of {@link Resource}
    * 
    * @param resources
    * @param isSiteResource
    * @return List
    */
   public static List<Resource> getResources(Element resources,
                                             boolean isSiteResource)
   {
      List<Resource> list = new ArrayList<Resource>();
      Resource resource;
      Iterator<Element> it = resources.elementIterator(ELEMENT_RESOURCE);
      while (it.hasNext())
      {
          resource = new Resource(it.next());
          
          // The flag is only ever raised here, never cleared. An IsSiteResource="true" attribute
          // on a page-level element therefore survives.
          if (isSiteResource)
          {
        	  resource.setIsSiteResource(true);
          }
          list.add(resource);
      }

      return list;
   }


   /**
    * Create a {@link Resource} element from the supplied {@link List} of {@link Resource}
    * 
    * @param list  The {@link List} of {@link Resource} to convert.
    * @return Element  The converted {@link Resource} XML element.
    */
   public static Element toElement(List<Resource> list)
   {
      Element resources = DocumentHelper.createElement(ELEMENT_RESOURCES);
      
      Iterator<Resource> it = list.iterator();
      while (it.hasNext())
      {
         resources.add(it.next().toElement());
      }

      return resources;
   }

   
   /**
    * Create a default {@link Resource} element
    *  
    * @return Element  The converted {@link Resource} XML element.
    */
   public Element toElement()
   {
     return toElement(ELEMENT_RESOURCE);
   }

   
   /**
    * Create a {@link Resource} XML element
    * 
    * @param name The element name.
    * @return Element  The converted {@link Resource} XML element.
    */
   public Element toElement(String name)
   {
      Element resource = DocumentHelper.createElement(name);

      resource.addAttribute("Type", Long.toString(mType));
      resource.addAttribute("Enabled", Boolean.toString(mEnabled));
      resource.addAttribute("IsSiteResource", Boolean.toString(mIsSiteResource));
      // Calling getMimeType here also fills its cache as a side effect.
      resource.addAttribute("MimeType", getMimeType());
      resource.addElement("Path").addText(mPath);

      return resource;
   }

  
   /**
    * Initialize this Resource with its state from the supplied XML element
    * 
    * @param root The {@link XmlEmittable} XML element to parse
    */
   public void parse(Element root)
   {
      // A missing Path child throws NullPointerException. A missing Type attribute becomes -1, and
      // a non-numeric one throws NumberFormatException. Missing Enabled or IsSiteResource
      // attributes read as false. MimeType is not read, so it is recomputed from type and path.
      mPath = root.element("Path").getText();
      mType = Long.parseLong(root.attributeValue("Type", "-1"));
      mEnabled = Boolean.valueOf(root.attributeValue("Enabled"));
      mIsSiteResource = Boolean.valueOf(root.attributeValue("IsSiteResource"));
   }

   /**
    * Build a comma separated list of the URLs of the enabled, encoded CSS resources
    * of the site and the page
    * 
    * @param site
    * @param pageProperties
    * @param resourcePathFolder
    * @return String
    */
   @SuppressWarnings("unchecked")
   public static String getEncodedCSSResources(EndUserSite site, PageProperties pageProperties, String resourcePathFolder)
   {
	    // getEncodedResources has already URL-encoded these paths and dropped the disabled
	    // entries.
	    List<Resource> r = getEncodedResources(site, pageProperties);
	   
		if(r.isEmpty())
			return "";
		
		Resource resourceEle = null;
		ListIterator<Resource> iter = (r.listIterator());
		// Use a combine URL string seperated by commas
		ArrayList<String> sbCombinedResource= new ArrayList<>();
		
		while (iter.hasNext())
		{
			resourceEle=iter.next();
			// JavaScript and favicon entries are skipped here. A non-empty list with no CSS
			// therefore still yields an empty string.
			if(resourceEle.getIsTypeCss())
			{
				sbCombinedResource.add(resourcePathFolder + "/" + resourceEle.getPath());

			}
		}
		 	
		// Example: folder "/res" with CSS paths "a.css" and "b.css" gives "/res/a.css,/res/b.css".
		return StringUtils.join(sbCombinedResource.iterator(),",");

	}
   
   /**
    * Get the isSiteResource
    * 
    * @return boolean
    */
   public boolean getIsSiteResource()
   {
      return mIsSiteResource;
   }
   
   
   /**
    * Set the isSiteResource
    * 
    * @param isSiteResource
    */
   public void setIsSiteResource(boolean isSiteResource)
   {
      mIsSiteResource = isSiteResource;
   }

   
   /**
    * Get the isTypeJavascript
    * 
    * @return boolean
    */
   public boolean getIsTypeJavascript()
   {
      return (mType == TYPE_JAVASCRIPT);
   }


   /**
    * Get the isTypeCss
    * 
    * @return boolean
    */
   public boolean getIsTypeCss()
   {
      return (mType == TYPE_CSS);
   }


   /**
    * Get the isFavicon
    * 
    * @return boolean
    */
   public boolean getIsTypeFavicon()
   {
      return (mType == TYPE_FAVICON);
   }


   /**
    * Get the enabled flag
    * 
    * @return boolean
    */
   public boolean getIsEnabled()
   {
      return mEnabled;
   }

   
   /**
    * Set this Resource's enabled flag
    * 
    * @param enabled
    */
   public void setIsEnabled(boolean enabled)
   {
      mEnabled = enabled;
   }

   
   /**
    * Get this Resource's path
    * 
    * @return String
    */
   public String getPath()
   {
      return mPath;
   }

   
   /**
    * Set this Resource's path
    *  
    * @param path
    */
   public void setPath(String path)
   {
      mPath = path;
      mMimeType = null;
   }


   /**
    * Get this Resource's mime type
    * 
    * @return String
    */
   public String getMimeType()
   {
      // This is computed once and cached until setType or setPath clears it.
      if (mMimeType == null)
      {
         if (mType == TYPE_CSS)
         {
            mMimeType = MIME_CSS;
         }
         else if (mType == TYPE_JAVASCRIPT)
         {
            mMimeType = MIME_JAVASCRIPT;
         }
         else
         {
            // This takes the text after the last dot, so "img/Logo.PNG" gives "png". A path with
            // no dot gives an empty string and falls through to JPEG. A null path throws here.
            String type = StringUtils.substringAfterLast(mPath, ".").toLowerCase();  // get extension
            if (type.equals("gif"))
            {
               mMimeType = MIME_GIF;
            }
            else if (type.equals("png"))
            {
               mMimeType = MIME_PNG;
            }
            else if (type.equals("ico"))
            {
               mMimeType = MIME_ICO;
            }
            else // default is jpeg
            {
               mMimeType = MIME_JPG;
            }
         }
      }

      return mMimeType;
   }

   
   /**
    * Get this Resource's type
    * 
    * @return long
    */
   public long getType()
   {
      return mType;
   }

   
   /**
    * Set this Resource's type
    * 
    * @param type
    */
   public void setType(long type)
   {
      mType = type;
      mMimeType = null;
   }


   /**
    * Compare this {@link Resource} to the specified object.
    * 
    * @param other The object to compare the current resource object against.
    * @return boolean  True if they are equal, false otherwise.
    */
   @Override
   public boolean equals(Object other)
   {
      if (other == this)
      {
        return true;
      }
      if (!(other instanceof Resource))
      {
        return false;
      }

      Resource resource = (Resource)other;

      // mPath must be non-null here and in hashCode.
      return mPath.equals(resource.mPath) &&
             mType == resource.mType &&
             mIsSiteResource == resource.mIsSiteResource;
   }


   /**
    * Calculate a hash code for this object
    *  
    * @return int  The calculated hash code.
    */
   @Override
   public int hashCode()
   {
      // The hash uses the same three fields as equals, so equal resources hash alike.
      int result = 17;

      result = 37 * result + mPath.hashCode();
      result = 37 * result + (int)(mType ^ (mType >>> 32));
      result = 37 * result + (mIsSiteResource ? 0 : 1);

      return result;
   }

   
   /**
    * Compare this Resource to the Resource supplied for sorting order
    * 
    * @param other  The object to compare the current resource object against.
    * @return int   <0 if this occurs before the given resource, 0 if they are equal, >0 if this occurs after the given resource.
    */
   public int compareTo(Object other)
   {
      // This orders by path only, so two resources that equals treats as different can compare as
      // 0. A non-Resource argument throws ClassCastException.
      return mPath.compareTo(((Resource)other).mPath);
   }


   /**
    * Convert this object to a String
    * 
    * @return String
 */
   @Override
   public String toString()
   {
      StringBuffer buff = new StringBuffer();

      buff.append("mType [" + mType + "]\n");  
      buff.append("mPath [" + mPath + "]\n");
      buff.append("mEnabled [" + mEnabled + "]\n");
      // Printing goes through getMimeType, so it also fills the MIME type cache.
      buff.append("mMimeType [" + getMimeType() + "]\n");
      buff.append("mIsSiteResource [" + mIsSiteResource + "]\n");

      return buff.toString();
   }


@SuppressWarnings("unchecked")
public static List<Resource> getEncodedResources(EndUserSite site, PageProperties pageProperties)
   {
      List<Resource> r = getEnabledResources(site, pageProperties);

      // The path is rewritten on each Resource object in the list itself, not on a copy.
      for (int cnt = 0; cnt < r.size(); cnt++)
      {
         Resource res = r.get(cnt);
         res.setPath(URLUTF8Codec.encodeString(res.getPath()));
      }

      return r;
   }

@SuppressWarnings("unchecked")
public static List<Resource> getEnabledResources(EndUserSite site, PageProperties pageProperties)
   {
      // Site resources come first, then page resources, each group in its original order.
      List<Resource> resources = new ArrayList<Resource>();

      // add all the enabled site resources that aren't overriden by the page
      List<Resource> siteResources = site.getResources();
      List<Resource> pageResources = pageProperties.getResources();

      Resource r;

      Iterator<Resource> iter = siteResources.iterator();
      while (iter.hasNext())
      {
         r = iter.next();
         // contains relies on equals, which ignores the enabled flag. A disabled page entry with
         // the same path, type and site flag still hides the site entry, and is itself left out
         // below.
         if (r.getIsEnabled() && !pageResources.contains(r))
         {
            resources.add(r);
         }
      }

      // add all the enabled page resources
      iter = pageResources.iterator();
      while(iter.hasNext())
      {
         r = iter.next();
         if (r.getIsEnabled()) 
         {
            resources.add(r);
         }
      }

      return resources;
   }

@SuppressWarnings("unchecked")
public static List<Resource> getCombinedResources(EndUserSite site, PageProperties pageProperties)
   {
      List<Resource> resources = new ArrayList<Resource>();

      // add all the site resources that aren't overriden by the page
      List<Resource> siteResources = site.getResources();
      List<Resource> pageResources = pageProperties.getResources();

      Resource r;

      Iterator<Resource> iter = siteResources.iterator();
      while (iter.hasNext())
      {
         r = iter.next();
         // The override rule is the same as in getEnabledResources, but enabled flags are not
         // checked here.
         if (!pageResources.contains(r))
         {
            resources.add(r);
         }
      }

      // add all the page resources
      resources.addAll(pageResources);

      return resources;
   }

}
