package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.BaseObject;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.InternalProperties;
import com.melvaza.livesite.model.property.OptimizedGroup;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.runtime.model.component.Component;
import com.melvaza.livesite.util.VPathHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** <p>Representation of a page component in the context of a page with all
 * of its local customizations.</p>
 * <p>The PageComponent represents the local contents of a page component.
 * It extends the BaseObject.</p>
 * @see com.melvaza.livesite.model.BaseObject
 */
public class PageComponent extends BaseObject implements DependantURIHolderIfc, RuntimePageComponent
{
   //
   // Constants
   //   
   static final long serialVersionUID = -3613848935655680144L;
   /**
    * The comparators keep no state, so a single shared instance serves all sorts.
    */
   public static final Comparator<PageComponent> Z_INDEX_ORDER = new ZindexComparator();
   public static final Comparator<PageComponent> FIXED_LAYOUT_INDEX_ORDER = new FixedLayoutAreaIndexComparator();
   public static final String ELEMENT =  "Component";
   //
   // Private members
   //
   private Page mParent = null;
   private String mPageID = "0"; // <-- any value other than "0" implies a template component.
   protected Map<String,Stylesheet> mStylesheets = new HashMap<String,Stylesheet>();
   protected TreeSet<String> mSkinNames = new TreeSet<String>();
   private boolean mCanBeActive = true;
   private String mDisplayName = "";
   private String mSelectedSkin = "";
   ///This is set to true if the selected skin was set by the user,
   ///so that when rolling in changes we can make a determination on if the SelectedSkin should change.
   protected boolean mSelectedSkinChanged = false;
   private Stylesheet mDefaultStylesheet = null;
   /**
    * Keyed by segment ID, and "0" is the default segment. mData uses the same keys.
    */
   protected Map<String, ComponentProperties> mProperties = new HashMap<String, ComponentProperties>();
   protected Map<String, ComponentData> mData = new HashMap<String, ComponentData>();
   protected String mTemplateComponentID = "0";
   protected ContainerProperties mContainerProperties = null;
   private boolean mIsContainerPropertiesLocked = false;
   private boolean mIsContainerPropertiesLockedChanged = false;
   private boolean mIsPropertiesLocked = false;
   private boolean mIsPropertiesLockedChanged = false;
   private boolean mIsDataLocked = false;
   private boolean mIsDataLockedChanged = false;
   
   /**
    * Internal properties of the container.
    */
   protected InternalProperties mInternalProperties;
   
   /** Serializable constructor. Does nothing. */
   protected PageComponent()
   {
   }

   /** Construct a new PageComponent.
    * @param parent The page that this page component appears on.
    */
   public PageComponent(Page parent)
   {
      // Only the page is set. The property and data maps stay empty until setProperties, setData
      // or parse fills them.
      setPage(parent);
   }

   /**
    * Copy constructor to create a new PageComponent from another one.
    * @param pageComponent - The PageComponent to copy.
    */
   public PageComponent(PageComponent pageComponent)
   {
      super(pageComponent);
      this.mCanBeActive = pageComponent.mCanBeActive;
      this.mDisplayName = pageComponent.mDisplayName;
      this.mSelectedSkin = pageComponent.mSelectedSkin;
      this.mSelectedSkinChanged = pageComponent.mSelectedSkinChanged;
      this.mIsContainerPropertiesLocked = pageComponent.mIsContainerPropertiesLocked;
      this.mIsContainerPropertiesLockedChanged = pageComponent.mIsContainerPropertiesLockedChanged;
      this.mIsPropertiesLocked = pageComponent.mIsPropertiesLocked;
      this.mIsPropertiesLockedChanged = pageComponent.mIsPropertiesLockedChanged;
      this.mIsDataLocked = pageComponent.mIsDataLocked;
      this.mIsDataLockedChanged = pageComponent.mIsDataLockedChanged;

      // Set the internal properties and then the default properties. 
      mInternalProperties = new InternalProperties(pageComponent.getInternalProperties());
      // Only the default segment "0" is copied. The page, page ID and template component ID are
      // not taken from the source, so they keep their defaults.
      ComponentProperties cp = new ComponentProperties(pageComponent.getProperties());
      cp.setComponent(this);
      mProperties.put("0", cp);

      // Set the data properties for the PageComponent
      ComponentData cd = new ComponentData(pageComponent.getData());
      cd.setComponent(this);
      mData.put("0", cd);
      
      // Set the container properties for the PageComponent
      mContainerProperties = new ContainerProperties(pageComponent.getContainerProperties());
      
      // Clone the stylesheets from the original page component.
      Iterator<Stylesheet> i = pageComponent.stylesheets();
      while(i.hasNext())
      {
         Stylesheet stylesheet = new Stylesheet(i.next());
         stylesheet.setComponent(this);
         // The default becomes the copy whose skin matches the source's selected skin. If none
         // matches, mDefaultStylesheet stays null.
         if(pageComponent.getSelectedSkin().equals(stylesheet.getSkinName()))
         {
            mDefaultStylesheet = stylesheet;             
         }
         stylesheet.setComponent(this); // ensure it is set to this object.
         mSkinNames.add(stylesheet.getSkinName());
         mStylesheets.put(stylesheet.getSkinName(),stylesheet);
      }
      
   }
   
   /** Get the page that this Page component appears on.
    * @return The page.
    */
   public Page getPage()
   {
      return mParent;
   
   }

   /**
    * The page that this page component appears on.
    * @param parent The page.
    */
   public void setPage(Page parent)
   {
      mParent = parent;
   
   }

   /** True if it is managed by template resources such as components and pages.
    * @return True if it is managed by template resources.
    */   
   public boolean isTemplateComponent()
   {
      // Only the value "0" marks a page component; any other page ID marks a template component.
      return !"0".equals(mPageID);//checking against String object, you should not use == for this
   }

   /**
    * The identifier of the page that the page component appears on.  If this value
    * is not <code>"0"</code> then the component is a template component.
    * @return The page ID.
    */
   public String getPageID()
   {
      return mPageID;
   
   }

   /**
    * The page ID of the page that the page component appears on. 
    * @param id The page ID.
    */
   public void setPageID(String id)
   {
      mPageID = id;
   
   }

   /** 
    * Set whether the component can be active.
    * @param canBeActive True if the component can be active.
    */
   public void setCanBeActive(boolean canBeActive)
   {
      mCanBeActive = canBeActive;
   
   }

   /** 
    * Whether the component can be active.
    * @return mCanBeActive True if the component can be active.
    */
   public boolean getCanBeActive()
   {
      return mCanBeActive;
   
   }

   /** 
    * Set the user specified display name for the page component.
    * @param displayName The display name.
    */
   public void setDisplayName(String displayName)
   {
      mDisplayName = displayName;
   
   }

   /**
    * The user specified display name for the component. This defaults
    * to the name of the component if not specified.
    * @return The component name if no display name was
    * specified otherwise the user specified name.
    */
   public String getDisplayName()
   {
      // An empty display name falls back to the component name. A null display name is returned as
      // null.
      return ("".equals(mDisplayName)) ? mName : mDisplayName; 
   
   }

   /**
    * The id of the template component for this page component (only on page based components).
    * @return The template component ID.
    */
   public String getTemplateComponentID()
   {
      return mTemplateComponentID;
   
   }

   /**
    * Set the template component ID (on page based components)
    * @param templateComponentID The template component ID.
    */
   public void setTemplateComponentID(String templateComponentID)
   {
      mTemplateComponentID = templateComponentID;
   
   }

   /**
    * Convenience method for getting cache time from the container properties.
    * @return The cache time of the component.
    */
   public long getCacheTime()
   {
      return getContainerProperties().getCacheTime();
   
   }

   public InternalProperties getInternalProperties()
   {
      // Created on first access, so this never returns null.
      if (null == mInternalProperties)
      {
         mInternalProperties = new InternalProperties();
      }
      return mInternalProperties;
      
   }

   /**
    * Set the internal properties of this component.
    * @param props the object to store all these properties.
    */
   public void setInternalProperties(InternalProperties props)
   {
      mInternalProperties = props;
      
   }
   
   public ContainerProperties getContainerProperties()
   {
      // Null until set, parsed or copied; getCacheTime() and clearChanged() need it to be present.
      return mContainerProperties;
   
   }

   /**
    * Set the container properties of this component.
    * @param containerProperties The object that contains all the container properties for this component.
    */
   public void setContainerProperties(ContainerProperties containerProperties)
   {
      mContainerProperties = containerProperties;
   
   }

   /**
    * @param cp The properties for the default segment.
    */
   public void setProperties(ComponentProperties cp)
   {
      cp.setComponent(this);
      // "0" is the default segment. Setting it replaces any earlier default-segment properties and
      // points them back at this component.
      mProperties.put("0", cp);      
   
   }

   public ComponentProperties getProperties()
   {
      // Returns null until a default segment has been set, for example on an object built with the
      // Page constructor.
      return mProperties.get("0");
   
   }


   /**
    * @param cd The data for the default segment.
    */
   public void setData(ComponentData cd)
   {
      cd.setComponent(this);
      // Replaces any earlier default-segment data and points it back at this component.
      mData.put("0", cd);
   
   }

   public ComponentData getData()
   {
      return mData.get("0");
   
   }


   /**
    * @param selectedSkin The skin name associated with the selected skin.
    */
   public void setSelectedSkin(String selectedSkin)
   {
      mSelectedSkin = selectedSkin;
   
   }

   /**
    * @return The selectedSkin.
    */
   public String getSelectedSkin()
   {
      return mSelectedSkin;
   
   }

   /**
    * This is set to true if the selected skin was set by the user,
    * so that when rolling in changes we can make a determination on if the SelectedSkin should change.
    * @return If the selected skin changed.
    */
   public boolean isSelectedSkinChanged()
   {
      return mSelectedSkinChanged;
   }

   /**
    * This is set to true if the selected skin was set by the user,
    * so that when rolling in changes we can make a determination on if the SelectedSkin should change.
    * @param selectedSkinChanged
    */
   public void setSelectedSkinChanged(boolean selectedSkinChanged)
   {
      this.mSelectedSkinChanged = selectedSkinChanged;
   }

   /**
    * @param stylesheet The default stylesheet for this component.
    */
   public void setDefaultStylesheet(Stylesheet stylesheet)
   {
      mDefaultStylesheet = stylesheet;
   
   }

   /**
    * The default stylesheet used to generated output for this
    * component.
    * @return The Stylesheet.
    */
   public Stylesheet getDefaultStylesheet()
   {
      return mDefaultStylesheet;
   
   }

   /**
    * Put a new Stylesheet into this <code>PageComponent</code>.
    * @param stylesheet The stylesheet to add to this component.
    */
   public void putStylesheet(Stylesheet stylesheet)
   {
      stylesheet.setComponent(this);
      mSkinNames.add(stylesheet.getSkinName());
      // A stylesheet whose skin name is already present replaces the earlier one; the skin name
      // set keeps a single entry.
      mStylesheets.put(stylesheet.getSkinName(), stylesheet);
   
   }

   /** 
    * @return An iterator of the stylesheets matching the selected skin.
    */
   public Iterator<Stylesheet> getSelectedStylesheets()
   {
      List<Stylesheet> l = new ArrayList<Stylesheet>();

      // The map is keyed by skin name, so the result holds at most one stylesheet.
      for(Iterator<Stylesheet> i = mStylesheets.values().iterator(); i.hasNext();)
      {
         Stylesheet s = i.next();
         if(s.getSkinName().equals(mSelectedSkin))
         {
            l.add(s);
         }
      }
      
      return l.iterator();
   
   }

   public Stylesheet getSelectedStylesheet()
   {
      return getStylesheet(mSelectedSkin);
   
   }

   /**
    * @param skinName The skinName of the Stylesheet to return.
    * @return The stylesheet with the supplied skin name, or the default stylesheet.
    */
   public Stylesheet getStylesheet(String skinName)
   {
      // An unknown skin falls back to the default stylesheet, which may be null.
      if(mStylesheets.containsKey(skinName))
         return mStylesheets.get(skinName);
      else
         return mDefaultStylesheet;
   
   }

   /**
    * @return An iterator for all of the skins associated with
    * this PageComponent.
    */
   public Iterator<String> getSkinNames()
   {
      // Names come out in sorted order, because mSkinNames is a TreeSet.
      return mSkinNames.iterator();
   
   }

   /** 
    * Return an iterator for all of the stylesheets for this page 
    * component.
    * @return An iterator for stylesheets.
    */
   public Iterator<Stylesheet> stylesheets()
   {
      return mStylesheets.values().iterator();
   
   }

   /**
    * Set the id of this Page Component.
    *
    * @see com.melvaza.livesite.model.BaseObject#setId(java.lang.String)
    */
   @Override
   public void setId(String id)
   {
      // Only the default segment's properties have their ID kept in step with the component ID.
      super.setId(id);
      ComponentProperties cp = mProperties.get("0");
      if(cp != null)
         cp.setID(id);
   
   }

   public boolean isContainerPropertiesLocked()
   {
      return mIsContainerPropertiesLocked;
   }

   public boolean getIsContainerPropertiesLocked()
   {
      return mIsContainerPropertiesLocked;
   }

   /**
    * @param isContainerPropertiesLocked
    */
   public void setContainerPropertiesLocked(boolean isContainerPropertiesLocked)
   {
      mIsContainerPropertiesLocked = isContainerPropertiesLocked;
   }

   public boolean isContainerPropertiesLockedChanged()
   {
      return mIsContainerPropertiesLockedChanged;
   }

   /**
    * @param isContainerPropertiesLockedChanged
    */
   public void setContainerPropertiesLockedChanged(boolean isContainerPropertiesLockedChanged)
   {
      mIsContainerPropertiesLockedChanged = isContainerPropertiesLockedChanged;
   }
   
   public boolean getIsDataLocked()
   {
      return mIsDataLocked;
   }

   public void setDataLocked(boolean isDataLocked)
   {
      mIsDataLocked = isDataLocked;
   }

   public boolean isDataLockedChanged()
   {
      return mIsDataLockedChanged;
   }

   public void setDataLockedChanged(boolean isDataLockedChanged)
   {
      mIsDataLockedChanged = isDataLockedChanged;
   }

   public boolean isPropertiesLocked()
   {
      return mIsPropertiesLocked;
   }

   public void setPropertiesLocked(boolean isPropertiesLocked)
   {
      mIsPropertiesLocked = isPropertiesLocked;
   }

   public boolean isPropertiesLockedChanged()
   {
      return mIsPropertiesLockedChanged;
   }

   public void setPropertiesLockedChanged(boolean isPropertiesLockedChanged)
   {
      mIsPropertiesLockedChanged = isPropertiesLockedChanged;
   }
   
   /**
    * Clear as new.
    */
   public void clearChanged()
   {
      Iterator <ComponentProperties> iter = mProperties.values().iterator();
      while (iter.hasNext())
      {
         iter.next().clearChanged();
      }
      
      Iterator <ComponentData> iter1 = mData.values().iterator();
      while (iter1.hasNext())
      {
         iter1.next().clearChanged();
      }
      // The lock change flags are not reset here.
      mContainerProperties.clearChanged();
      mSelectedSkinChanged = false;
   }
   
   /** 
    * Dump the contents of this PageComponent.
    * @param deferXML Defer XML versions of the component contents.
    * @return A string representation of the PageComponent.
    */
   public String toString(boolean deferXML)
   {
      StringBuffer buff = new StringBuffer();
      buff.append(super.toString());
      buff.append("mCanBeActive=[").append(mCanBeActive).append("]\r\n");
      buff.append("mDisplayName=[").append(mDisplayName).append("]\r\n");
      buff.append("mSelectedSkin=[").append(mSelectedSkin).append("]\r\n");
      buff.append("mSelectedSkinChanged=[").append(mSelectedSkinChanged).append("]\r\n");
      buff.append("mInternalProperties=[").append(null!=mInternalProperties?mInternalProperties:"null").append("]\r\n");
      buff.append("mContainerProperties=[").append(mContainerProperties).append("]\r\n");
      buff.append("mDefaultStylesheet id=[");
       buff.append("mIsContainerPropertiesLocked {"+mIsContainerPropertiesLocked+"}\n");
      buff.append("mIsContainerPropertiesLockedChanged {"+mIsContainerPropertiesLockedChanged+"}\n");
      buff.append("mIsDataLocked {"+mIsDataLocked+"}\n");
      buff.append("mIsDataLockedChanged {"+mIsDataLockedChanged+"}\n");
      buff.append("mIsPropertiesLocked {"+mIsPropertiesLocked+"}\n");
      buff.append("mIsPropertiesLockedChanged {"+mIsPropertiesLockedChanged+"}\n");
      buff.append((mDefaultStylesheet != null) ? mDefaultStylesheet.getSkinName() : "<null>");
      buff.append("]\r\n");
      if(!deferXML)
      {
         buff.append("******************************************************************\r\n");
         buff.append("******************************************************************\r\n");
         buff.append("mProperties\n").append(mProperties).append("\r\n");
         buff.append("******************************************************************\r\n");
         buff.append("******************************************************************\r\n");
         buff.append("mData\n").append(mData).append("\r\n");
         buff.append("******************************************************************\r\n");
         buff.append("******************************************************************\r\n");
      }
      buff.append("*************************STYLESHEETS******************************\r\n");
      buff.append("*************************COUNT:" + mStylesheets.size() + "*******************************\r\n");
      for(Iterator <Stylesheet> i = mStylesheets.values().iterator(); i.hasNext();)
      {
         Stylesheet ss = i.next();
         buff.append("\r\n").append(ss.toString(deferXML)).append("\r\n");
      }
      buff.append("******************************************************************\r\n");
      buff.append("******************************************************************\r\n");
      buff.append("*************************SKIN NAMES******************************\r\n");
      buff.append("*************************COUNT:" + mSkinNames.size() + "*******************************\r\n");
      for(Iterator <String> i = mSkinNames.iterator(); i.hasNext();)
      {
         String skinName = i.next();
         buff.append("\r\n").append(skinName).append("\r\n");
      }
      buff.append("******************************************************************\r\n");
      buff.append("******************************************************************\r\n");
      return buff.toString();
   
   }

   @Override
   protected void finalize() throws Throwable
   {
      try
      {
         mStylesheets.clear();
         mSkinNames.clear();
      }
      finally
      {
         super.finalize();
      }
   }
   
   @Override
   public String toString()
   {
      return toString(false);
   }

   /* @see com.melvaza.livesite.model.page.DependantURIHolderIfc#getDependantURIs(com.melvaza.livesite.model.EndUserSite)
    */
   @Override
   public Set<DependentURI> getDependantURIs(EndUserSite site)
   {
      Set <DependentURI> dependantURIs = new HashSet<DependentURI>();
      // Both the default data and the default properties must be set. Duplicate URIs from the two
      // are merged by the set.
      dependantURIs.addAll(getData().getDependantURIs(site));
      dependantURIs.addAll(getProperties().getDependantURIs(site));
      return dependantURIs;
      
   }

   /**
    * @param latest The latest component that might need to be used.
    * @return <code>true</code> if this component needs to be updated.
    *    
    */
   public boolean needsUpdate(BaseComponent latest)
   {
      // A null latest never needs an update. Otherwise any difference in version (say 4 against 5)
      // or in VPath does. Except for modules, the VPath also matches in the component-relative
      // form that update stores.
      return (latest != null) && ((latest.getVersion() != getVersion()) || (!latest.getVPath().equals(getVPath())
         && (VPathHelper.getInstance().isModule(latest.getVPath())
            || !VPathHelper.getInstance().toComponentRelative(latest.getVPath()).equals(getVPath()))));
      
   }

   /**
    * Update a page components attributes
    * @param latest base component of this component
    * @param overwrite, overwrite all attributes.
    * @param isLocalized does the resource data support locals or not.
    * @return true if this component needed an update.
    */
   public boolean updateFromBase(BaseComponent latest, boolean overwrite, boolean isLocalized)
   {
      // Computed before update() runs, because update() copies the version and VPath from latest
      // and would make needsUpdate() return false afterwards.
      boolean needsUpdate = needsUpdate(latest);
      update(latest, overwrite, isLocalized);
      return needsUpdate;
   }

   /**
    * Update the references in a page component
    * @param site the site.
    * @param paths list of paths.
    * @return true if any reference was updated.
    */
   @Override
   public boolean updateReferences(EndUserSite site, Map <String, String> paths)
   {
      boolean update = false;
      // The accumulated flag goes on the right of ||, so both parts always have their references
      // updated. Putting it first would skip the properties once the data had reported a change.
      update = getData().updateReferences(site, paths) || update;
      update = getProperties().updateReferences(site, paths) || update; 
      return update;
   }
   
   /**
    * @param latest The template component to update from.
    * @return <code>true</code>.
    */
   public boolean updateFromTemplate(PageComponent latest, boolean overwrite, boolean isLocalized)
   {
      // Always true, because update() always returns true.
      boolean needsUpdate = update(latest, overwrite, isLocalized);
      return needsUpdate;
   }


   /**
    * Update this component with the values from a different version of the
    * component.
    *
    * @param latest The component with a more correct definition.
    * @return <code>true</code>.
    */
   protected boolean update(PageComponent latest, boolean overwrite, boolean isLocalized)
   {
      //Each part is updated unconditionally so that no update is skipped by short-circuiting.
      getInternalProperties().setElement(latest.getInternalProperties().getElement().createCopy());
      // Properties always pass false for the localized flag; only the data is given isLocalized.
      getProperties().updateFromBase(latest.getProperties(), overwrite, false);
      getData().updateFromBase(latest.getData(), overwrite, isLocalized);
      getContainerProperties().updateFromBase(latest.getContainerProperties(), overwrite);
      updateStylesheet(latest, overwrite);
      setDescription(latest.getDescription());
      setVersion(latest.getVersion());
      //Module paths are kept as they are; other paths are made component-relative.
      String latestVPath = latest.getVPath();
      
      if(VPathHelper.getInstance().isModule(latestVPath))
      {
         setVPath(latestVPath);
      }
      else
      {
         setVPath(VPathHelper.getInstance().toComponentRelative(latest.getVPath()));
      }
      //Take the new display name when overwriting, or when the user has not
      //changed the display name away from the name.
      if(overwrite || (this.mName.equals(this.mDisplayName)))
      {
         setDisplayName(latest.getDisplayName());
      }

      // The name is replaced only after the display-name check above, which compares against the
      // old name; moving this earlier would compare against the new one.
      setName(latest.getName());      
      updateLocks(latest, overwrite);
      return true;        
   }

   /**
    * Update this components stylesheet information with the values from a
    * different version of the component.  
    *
    * @param latest The component with a more correct definition.
    * @param overwrite Reset the selected skin regardless of user changes.
    */
   protected void updateStylesheet(PageComponent latest, boolean overwrite)
   {
      //Remove all skins for the component.
      mSkinNames.clear();
      mStylesheets.clear();

      //Reset the selected skin if it does not exist in the latest component,
      //if it was not changed by the user, or if we are in overwrite mode.
      if (!latest.mSkinNames.contains(mSelectedSkin) || !isSelectedSkinChanged() || overwrite)
      {
         // Template components follow latest's selected skin. Page components take latest's
         // default stylesheet, which must then be non-null.
         setSelectedSkin(isTemplateComponent() ? 
               latest.getSelectedSkin() :
               latest.getDefaultStylesheet().getSkinName());
         setSelectedSkinChanged(false);
      }
      // This is latest's own stylesheet object, not one of the copies put below.
      mDefaultStylesheet = latest.getDefaultStylesheet();
      //Copy over all of the stylesheets from the latest component for this component.
      for (Iterator <Stylesheet> i = latest.stylesheets(); i.hasNext();)
      {
         Stylesheet stylesheet = new Stylesheet(i.next());
         putStylesheet(stylesheet);
      }

      // These checks run only when assertions are enabled. After an update, the selected skin is
      // expected to match the default stylesheet's skin name.
      assert mSelectedSkin != null: "Must have a selected skin.";
      assert mDefaultStylesheet != null: "Must have a default stylesheet.";
      assert mSelectedSkin.equals(mDefaultStylesheet.getSkinName()): "Selected skin must equal default stylesheet.";
   
   }

   /** 
    * Update the locks of the page component.
    * @param latest The latest component to get updates from.
    * @param overwrite Overwrite the locks.
    * @return true.
    */
   protected boolean updateLocks(PageComponent latest, boolean overwrite)
   {
      if(overwrite)
      {
         // With overwrite, locks are taken from latest and the change flags are reset, so later
         // non-overwrite updates follow latest again.
         mIsContainerPropertiesLocked = latest.mIsContainerPropertiesLocked;
         mIsContainerPropertiesLockedChanged = false;
         mIsDataLocked = latest.mIsDataLocked;
         mIsDataLockedChanged = false;
         mIsPropertiesLocked = latest.mIsPropertiesLocked;
         mIsPropertiesLockedChanged = false;
      }
      else
      {
         // Without overwrite, a lock the user changed is kept and every other lock follows latest.
         if(!mIsContainerPropertiesLockedChanged)
            mIsContainerPropertiesLocked = latest.mIsContainerPropertiesLocked;
         if(!mIsDataLockedChanged)
            mIsDataLocked = latest.mIsDataLocked;
         if(!mIsPropertiesLockedChanged)
            mIsPropertiesLocked = latest.mIsPropertiesLocked;
      }    
     return true; 
   }
   
   /**
    * Comparator used for sorting page component z-index.
    */
   protected static class ZindexComparator implements Comparator<PageComponent>
   {
      @Override
      public int compare(PageComponent c1, PageComponent c2)
      {
         // Ascending z-index order. For example, z-indexes 3 and 5 give -2, so the 3 sorts first.
         return (int)(c1.getContainerProperties().getZIndex() - c2.getContainerProperties().getZIndex());
      
      }

   }

   /**
    * Comparator used for sorting page component Fixed Layout Area index.
    */
   protected static class FixedLayoutAreaIndexComparator implements Comparator<PageComponent>
   {
      @Override
      public int compare(PageComponent c1, PageComponent c2)
      {
         // Ascending fixed layout area index. For example, indexes 2 and 1 give 1, so the 1 sorts
         // first.
         return c1.getContainerProperties().getFixedLayoutAreaIndex() - c2.getContainerProperties().getFixedLayoutAreaIndex();
      
      }
}

   /**
    * Get the important attributes of the component that are to have page attributes.
    * @param attributes PageAttributes object.
    */
   public void calculatePageAttributes(PageAttributes attributes)
   {
      // Only the default segment feeds the page attributes, and its data must be present.
      ComponentData cd = mData.get("0");
      attributes.setExternal(cd.getIsExternal());

      //Only the default segment is used for the page attributes.
      mProperties.get("0").calculatePageAttributes(attributes);
      cd.calculatePageAttributes(attributes);
   }
   
   @Override
   public Element toElement()
   {
      return toElement(ELEMENT); 
   }
   public Element toElement(String elementName)
   {
      Element component = DocumentHelper.createElement(elementName);
      component.addAttribute("ID", getId());
      // A fixed format version for the element, separate from the base component version written
      // under BaseComponent.
      component.addAttribute("Version", "3.1.1.0");
      component.addElement("Description").addText(getDescription());
      
      Element selectedSkin = component.addElement("SelectedSkin");
      selectedSkin.addText(getSelectedSkin());
      // A null value leaves the attribute out when the skin is unchanged. parse() reads a missing
      // attribute as false through Boolean.parseBoolean.
      selectedSkin.addAttribute("Changed", (isSelectedSkinChanged()?Boolean.toString(true):null));
      
      component.addAttribute("PageID", getPageID());
      component.addAttribute("TemplateComponentID", getTemplateComponentID());
      component.addAttribute("CanBeActive", String.valueOf(getCanBeActive()));
      
      component.addElement("DisplayName").addText(getDisplayName());
      component.addElement("Name").addText(getName());
      Element baseComponent = component.addElement("BaseComponent");
      baseComponent.addCDATA(getVPath());
      baseComponent.addAttribute("Version", String.valueOf(getVersion()));
      component.add(getContainerProperties().toElement());
      component.add(getInternalProperties().toElement());
      Element locks = component.addElement("Locks");
      Element contPropLock = locks.addElement("ContainerProperties");
      contPropLock.addAttribute("locked", Boolean.toString(isContainerPropertiesLocked()));
      contPropLock.addAttribute("Changed", Boolean.toString(isContainerPropertiesLockedChanged()));
      
      Element propLock = locks.addElement("Properties");
      propLock.addAttribute("locked", Boolean.toString(isPropertiesLocked()));
      propLock.addAttribute("Changed", Boolean.toString(isPropertiesLockedChanged()));
      
      Element dataLock = locks.addElement("Data");
      dataLock.addAttribute("locked", Boolean.toString(getIsDataLocked()));
      dataLock.addAttribute("Changed", Boolean.toString(isDataLockedChanged()));

      Element segments = component.addElement("Segments");

      // Every segment ID in mProperties needs a matching entry in mData, since the data element is
      // taken from the same ID below.
      for (Iterator<String> iter = mProperties.keySet().iterator(); iter.hasNext();)
      {
         String segmentID = iter.next();
         Element segment = segments.addElement("Segment");
         segment.addAttribute("ID", segmentID);
         ComponentProperties cp = mProperties.get(segmentID);
         Element properties = cp.toElement();
         // add the component ID to the properties object
         properties.addAttribute("ComponentID", getId());
         segment.add(properties);
         ComponentData cd = mData.get(segmentID);
         // A copy is added, because dom4j will not add an element that already has a parent, and
         // the data keeps its own element.
         segment.add(cd.getElement().createCopy());
      }
      
      Iterator <Stylesheet> stylesheets = stylesheets();
      while(stylesheets.hasNext())
      {
         Stylesheet stylesheet = stylesheets.next();
         Element xmlStylesheet = component.addElement("Stylesheet");
         xmlStylesheet.addAttribute("Default", String.valueOf(stylesheet.getIsDefault()));
         xmlStylesheet.addAttribute("PageType", stylesheet.getSkinPageType());
         xmlStylesheet.addAttribute("RequiredPageLayout", stylesheet.getSkinRequiredPageLayout());
         xmlStylesheet.addAttribute("ContentType", stylesheet.getSkinContentType());
         xmlStylesheet.addAttribute("RenderingEngine", stylesheet.getSkinRenderingEngine());
         xmlStylesheet.addElement("Name").addText(stylesheet.getSkinName());
         xmlStylesheet.addElement("XSL").addText(stylesheet.getXSL());
      }

      // Computed only after every segment has been added to the Segments element, so it has to
      // stay after the loop above.
      String componentPropertiesChecksum = Component.calculatePropertiesChecksum(segments);
      component.addAttribute("Checksum", componentPropertiesChecksum);

      return component;
   
   }

   public static String readDesciption(String xml)
   {
      try
      {
         Document doc = Dom4jUtils.newDocument(xml);
         Element desc = doc.getRootElement().element("Description");
         // Returns null when the root has no Description element.
         return null == desc ? null : desc.getText();
      }
      catch(Exception e)
      {
         Log logger = LogFactory.getLog(PageComponent.class);
         logger.error("Failed to get description", e);
      }
      return null;
   }

   @Override
   public void parse(Element root)
   {
      // A missing ID reads as "0".
      setId(root.attributeValue("ID", "0"));
      Element defensive = root.element("Description");
      setDescription(null == defensive ? "" : defensive.getText());
      // SelectedSkin and Locks, with all three lock children, must be present, unlike Description,
      // DisplayName, Name and BaseComponent, which have fallbacks.
      setSelectedSkin(root.element("SelectedSkin").getText());
      setSelectedSkinChanged(Boolean.parseBoolean(root.element("SelectedSkin").attributeValue("Changed")));
      setPageID(root.attributeValue("PageID", "0"));
      setTemplateComponentID(root.attributeValue("TemplateComponentID", "0"));
      defensive = root.element("DisplayName");
      setDisplayName(null == defensive ? "" : defensive.getText());
      defensive = root.element("Name");
      setName(null == defensive ? "" : defensive.getText());
      defensive = root.element("BaseComponent");
      if (null == defensive)
      {
         setVPath("");
         setVersion(-1L);         
      }
      else
      {
         setVPath(defensive.getText());
         // A BaseComponent without a Version attribute gets -1, the same value used when there is
         // no BaseComponent at all.
         setVersion(Long.parseLong(defensive.attributeValue("Version", "-1")));
      }
      
      // CanBeActive defaults to true when absent. Any value other than "true", ignoring case,
      // reads as false.
      setCanBeActive(Boolean.valueOf(root.attributeValue("CanBeActive", "true")));
      Element locks = root.element("Locks");
      // A missing locked or Changed attribute reads as false.
      setContainerPropertiesLocked(Boolean.valueOf(locks.element("ContainerProperties").attributeValue("locked")));
      setContainerPropertiesLockedChanged(Boolean.valueOf(locks.element("ContainerProperties").attributeValue("Changed")));
      setPropertiesLocked(Boolean.valueOf(locks.element("Properties").attributeValue("locked")));
      setPropertiesLockedChanged(Boolean.valueOf(locks.element("Properties").attributeValue("Changed")));
      setDataLocked(Boolean.valueOf(locks.element("Data").attributeValue("locked")));
      setDataLockedChanged(Boolean.valueOf(locks.element("Data").attributeValue("Changed")));
      // We only support the default segment ... 
      setProperties(new ComponentProperties(root.element("Segments").element("Segment").element("Properties")));
      setData(new ComponentData(root.element("Segments").element("Segment").element("Data")));
      setInternalProperties(new InternalProperties(root.element("InternalProperties")));
      setContainerProperties(new ContainerProperties(root.element("ContainerProperties")) );
      
      for (Iterator<Element> it = root.elementIterator("Stylesheet"); it.hasNext();)
      {
         Element xmlStylesheet = it.next();
         Stylesheet stylesheet = new Stylesheet();
         stylesheet.setComponent(this);
         stylesheet.setSkinName(xmlStylesheet.element("Name").getText());
         stylesheet.setSkinPageType(xmlStylesheet.attributeValue("PageType", ""));
         // The rendering engine defaults to "xsl"; the other skin attributes default to the empty
         // string.
         stylesheet.setSkinRenderingEngine(xmlStylesheet.attributeValue("RenderingEngine", "xsl"));
         stylesheet.setSkinRequiredPageLayout(xmlStylesheet.attributeValue("RequiredPageLayout", ""));
         stylesheet.setSkinContentType(xmlStylesheet.attributeValue("ContentType", ""));

         String s = xmlStylesheet.element("XSL").getText();
         stylesheet.setXSL(s);
         // A stylesheet marked Default becomes the default. If several are marked, the last one
         // read wins; if none is, the earlier default is kept.
         if (Boolean.valueOf(xmlStylesheet.attributeValue("Default")))
         {
            stylesheet.setIsDefault(true);
            setDefaultStylesheet(stylesheet);
         }
         putStylesheet(stylesheet);
      }

   }
   
   public void reId(ReIdHelper helper)
   {
      // The component always gets a fresh ID. The template component ID is remapped only when the
      // helper knows a new ID and that ID is not this component's own.
      helper.applyNewId(this, UniqueIDGenerator.newStringID10());
      String newTemplateComponentId = helper.getNewId(getTemplateComponentID());
      if (newTemplateComponentId != null && !getId().equals(newTemplateComponentId)) {
         setTemplateComponentID(newTemplateComponentId);
      }
   }
   
   public boolean isOptimized()
   {
      // Only the default segment is checked; either its properties or its data being optimized is
      // enough.
      return mProperties.get("0").isOptimized() || mData.get("0").isOptimized();
   }
   
   public List<OptimizedGroup> getOptimizedGroups()
   {
      List<OptimizedGroup> properties = new ArrayList<OptimizedGroup>();
      // Properties groups come first in the list, followed by data groups.
      mProperties.get("0").getOptimizedProperties(properties);
      mData.get("0").getOptimizedProperties(properties);
      return properties;
   }

   @Override
   public boolean equals(Object obj)
   {
      // Equality needs both VPath and ID to match. hashCode uses only VPath, so equal objects
      // always share a hash.
      if (!(obj instanceof PageComponent))
      {
         return false;
      }
      return this.mVPath.equals(((PageComponent)obj).mVPath) && this.mID.equals(((PageComponent)obj).mID);
   }

   @Override
   public int hashCode()
   {
      return this.mVPath.hashCode();
   }
}
