package com.melvaza.livesite.model.page;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.BaseObject;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.InternalProperties;
import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.model.property.DCRProperty;
import com.melvaza.livesite.model.property.FileProperty;
import com.melvaza.livesite.model.property.OptimizedGroup;
import com.melvaza.livesite.model.property.SummaryProperty;
import com.melvaza.livesite.model.rendering.RenderingEngine;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
* The <code>PageComponent</code> represents a component on the page.
*/

public class PageComponent extends BaseObject  implements DependantURIHolderIfc, RuntimePageComponent {
    static final long serialVersionUID = -3613848935655680144L;

    /**
     * Element name used by toElement() without an argument.
     */
    public final static String ELEMENT = "Component";
    public final static String EXTERNAL_URL = "ExternalURL";
    /**
     * Attribute marking user changes on the SelectedSkin and lock elements.
     */
    public final static String ATTR_CHANGED = "Changed";
    /**
     * Attribute holding the ID of Segment and Variant elements.
     */
    public final static String ATTR_ID = "ID";
    public final static String SOURCE = "source";
    public final static String SUMMARY = "summary";

    /**
     * The parent page
     */

    private Page mParent = null;

    /**
     * The template id for this component, "0" if the component is not part of as template
     */
    private String mPageID = "0";

    /**
     * Contains the stylesheet for each skin.  The key is the skin name, value is stylesheet.
     */
    protected Map<String,Stylesheet> mStylesheets = new HashMap<String,Stylesheet>();

    /**
     * Contains the names of the stylesheet skins tacked to this component.
     */
    protected TreeSet<String> mSkinNames = new TreeSet<String>();

    /**
     * Flag to determine whether this component can be active.
     */
    private boolean mCanBeActive = true;

    /**
     * Stores the display name for this component
     */
    private String mDisplayName = "";

    /**
     * Stores the selected skin
     */
    private String mSelectedSkin = "";

    /**
     * True if the selected skin has changed.
     */
    protected boolean mSelectedSkinChanged = false;

    /**
     * Stores the default stylesheet of this component.
     */
    private Stylesheet mDefaultStylesheet = null;

    /**
     * Contains the component properties for the page component.  The key is the string ID.
     */
    protected Map<String,ComponentProperties> mProperties = new HashMap<String,ComponentProperties>();

    /**
     * Contains ComponentData for the page component.  The key is the string ID.
     */
    protected Map<String,ComponentData> mData = new HashMap<String,ComponentData>();

    /**
     * Contains the component properties for the Variants.  The key is the string ID.
     */
    protected Map<String,ComponentProperties> variantProperties = new HashMap<String,ComponentProperties>();

    /**
     * Contains the component data for the Variant.  The key is the string ID.
     * Note:  unlike mData, there is only ever one instance
     * of data for a variant, it does not have multiple segments
     */
    protected Map<String,ComponentData> variantData = new HashMap<String,ComponentData>();

    /**
     * Template component ID
     * (used with a template is used).
     */
    protected String mTemplateComponentID = "0";

    /**
     * Placement style.
     */
    protected ContainerProperties mContainerProperties = null;


    /**
     * Indicates if this component can be changed.
     */
    private boolean mIsContainerPropertiesLocked = false;

    /**
     * Indicates if the is.Locked property has changed.
     */
    private boolean mIsContainerPropertiesLockedChanged = false;


    /**
     * Indicates if this component can be changed.
     */
    private boolean mIsPropertiesLocked = false;

    /**
     * Indicates if the is.Locked property has changed.
     */
    private boolean mIsPropertiesLockedChanged = false;

    /**
     * Indicates if this component can be changed.
     */
    private boolean mIsDataLocked = false;

    /**
     * Indicates if the is.Locked property has changed.
     */
    private boolean mIsDataLockedChanged = false;

    /**
     * The internal properties of this component.
     */
     protected InternalProperties mInternalProperties;

    /**
     * Stores the state of the component summary component at prerender time.
     */
    protected long mPrerenderSummaryState;

    /**
     * Stores the state of the source document for the component summary component at prerender time.
     */
    protected long mPrerenderSourceState;

    /**
     * Protected constructor.
     *
     */

    protected PageComponent(){}

    /**
     * Standard form constructor
     */

    public PageComponent(Page parent){
        setPage(parent);
    }


    /**
     * Copy constructor
     *
     * @param pageComponent The component to copy
     */

    public PageComponent(PageComponent pageComponent){
        // Only the default segment "0" of properties and data is copied. Other segments, variants,
        // the parent page, the page ID, the template component ID and the prerender states keep
        // their defaults.
        super(pageComponent);

        mCanBeActive = pageComponent.mCanBeActive;
        mDisplayName = pageComponent.mDisplayName;
        mSelectedSkin = pageComponent.mSelectedSkin;
        mSelectedSkinChanged = pageComponent.mSelectedSkinChanged;

        mIsContainerPropertiesLocked = pageComponent.mIsContainerPropertiesLocked;
        mIsContainerPropertiesLockedChanged = pageComponent.mIsContainerPropertiesLockedChanged;
        mIsPropertiesLocked = pageComponent.mIsPropertiesLocked;
        mIsPropertiesLockedChanged = pageComponent.mIsPropertiesLockedChanged;
        mIsDataLocked = pageComponent.mIsDataLocked;
        mIsDataLockedChanged = pageComponent.mIsDataLockedChanged;

        mInternalProperties = new InternalProperties(pageComponent.getInternalProperties());

        ComponentProperties cp = new ComponentProperties(pageComponent.getProperties());
        cp.setComponent(this);
        mProperties.put("0", cp);

        ComponentData cd = new ComponentData(pageComponent.getData());
        cd.setComponent(this);
        mData.put("0", cd);

        mContainerProperties = new ContainerProperties(pageComponent.getContainerProperties());

        // Set the stylesheets on the component.
        for (Iterator<Stylesheet> i = pageComponent.stylesheets(); i.hasNext(); ){
            Stylesheet stylesheet = new Stylesheet(i.next());
            stylesheet.setComponent(this);
            // The default stylesheet becomes the copy whose skin matches the source's selected
            // skin, not the source's default stylesheet.
            if (pageComponent.getSelectedSkin().equals(stylesheet.getSkinName()))
                mDefaultStylesheet = stylesheet;
            stylesheet.setComponent(this);
            mSkinNames.add(stylesheet.getSkinName());
            mStylesheets.put(stylesheet.getSkinName(), stylesheet);
        }
    }

    /**
     * Returns the current page for the component.
     *
     * @return the parent page
     */

    public Page getPage(){
        return mParent;
    }

    public void setPage(Page parent){
        mParent = parent;
    }

    /**
     * returns whether this is a temlate component
     * based on it's page id
     */

     public boolean isTemplateComponent(){
         // Page ID "0" marks a component that does not come from a template.
         return (! "0".equals(mPageID));
     }
    /**
     * Returns the page ID.
     *
     * @return the page ID
     */

    public String getPageID(){
        return mPageID;
    }

    public void setPageID(String id){
        mPageID = id;
    }


     /**
     * Sets the flag whether this component can be active.
     *
     * @param canBeActive the flag
     */

    public void setCanBeActive(boolean canBeActive){
        mCanBeActive = canBeActive;
    }

    /**
     * Returns the flag whether this component can be active, ie shown on the page.
     *
     */

    public boolean getCanBeActive(){
        return mCanBeActive;
    }

    /**
     * Set the component display name
     *
     * @param displayName the display name
     */

    public void setDisplayName(String displayName){
        mDisplayName = displayName;
    }

    /**
     * Returns the component display name
     *
     * @return the display name, or the name if no display name is set
     */

    public String getDisplayName(){
        // An empty display name falls back to the name.
        return ("".equals(mDisplayName) ? mName : mDisplayName);
    }

    public String getTemplateComponentID(){
        return mTemplateComponentID;
    }

    public void setTemplateComponentID(String templateComponentID){
        mTemplateComponentID = templateComponentID;
    }

    public long getCacheTime(){
        // Requires the container properties to be set.
        return getContainerProperties().getCacheTime();
    }

    /**
     * Returns the InternalProperties container for this component.
     */

    public InternalProperties getInternalProperties(){
        // Created on first access, so this never returns null.
        if ( null == mInternalProperties ){
            mInternalProperties = new InternalProperties();
        }
        return ( mInternalProperties );
    }

    /**
     * Sets the InternalProperties container for this component.
     * @param props the internal properties of this component that are to be set
     */

    public void setInternalProperties( InternalProperties props ){
        mInternalProperties = props;
    }

    /**
     * Returns the ContainerProperties container for this component.
     */

    public ContainerProperties getContainerProperties(){
        return mContainerProperties;
    }

    /**
     * Sets the ContainerProperties container for this component.
     * @param containerProperties
     */

    public void setContainerProperties( ContainerProperties containerProperties ){
        mContainerProperties = containerProperties;
    }


    /**
     * Sets the mProperties for this component.
     */

    public void setProperties(ComponentProperties cp){
        cp.setComponent(this);
        // The default segment is stored under ID "0", which getProperties() and getData() read.
        mProperties.put("0", cp);
    }

    /**
     * Sets the mProperties for this component by segment id
     * @param id   segment id
     * @param cp   Component Properties
     */

    public void setProperties(String id, ComponentProperties cp){
    	if (mLogger.isDebugEnabled()) { mLogger.debug("saving ComponentProperties for segment ID "+id+" : "+cp); }
        cp.setComponent(this);
        mProperties.put(id, cp);
    }
     /**
     * returns the default ComponentProperties container for this component.
     */

    public ComponentProperties getProperties(){
        return mProperties.get("0");
    }

    /**
     * returns the ComponentProperties container for this component for a given segment id.
     * @param id    segment id
     */

    public ComponentProperties getProperties(String id){
        return mProperties.get(id);
    }


    /**
     * Removes the variant Properties and Data when there are no longer any datums that
     * require that Variant.
     *
     * @param variantId The variant ID to be removed.
     */

     public void removeVariant(String variantId){
         // Removes both the data and the properties of the variant; an unknown ID leaves both maps
         // unchanged.
         removeVariantData(variantId);
         removeVariantProperties(variantId);
     }


    /**
     * Sets the Component Properties for this Variant ID
     * if there is any.
     *
     */

    public void setVariantProperties(String id, ComponentProperties cp){
      	if (mLogger.isDebugEnabled()) { mLogger.debug("saving ComponentProperties for variant ID "+id+" : "+cp); }
        cp.setComponent(this);
        variantProperties.put(id, cp);
    }

     /**
     * returns the ComponentProperties container for the Variant Id.
     */

    public ComponentProperties getVariantProperties(String id){
        return variantProperties.get(id);
    }

    /**
     * Removes a Component Properties for a Variant Id
     */

    public void removeVariantProperties(String id){
      	if (mLogger.isDebugEnabled()) { mLogger.debug("removing ComponentProperties for variant ID "+id); }
        variantProperties.remove(id);
    }


    /**
     * Sets the mData for component Data.
     */

    public void setData(ComponentData cd){
        cd.setComponent(this);
        mData.put("0", cd);
    }

    /**
     * Sets a specific segment data (by id) for this component
     * @param id    segment id
     * @param cd    component data
     */

    public void setData(String id, ComponentData cd){
        if (mLogger.isDebugEnabled()) { mLogger.debug("saving ComponentData for segment ID "+id+" : "+cd); }
        cd.setComponent(this);
        mData.put(id, cd);
    }

     /**
     * returns the default ComponentData container for this component.
     */

    public ComponentData getData(){
        return mData.get("0");
    }

    /**
     * returns the ComponentData container for a segment id for this component.
     * @param id  segment id
     */

    public ComponentData getData(String id){
        return mData.get(id);
    }
    /**
     * Returns the ComponentData container for the Variant Id.
     */

    public ComponentData getVariantData(String id){
        return variantData.get(id);
    }

    /**
     * Sets the Component Data for this variant Id
     * if there is any.
     */

    public void setVariantData(String id, ComponentData cd){
         if (mLogger.isDebugEnabled()) { mLogger.debug("saving ComponentData for variant ID "+id+" : "+cd);}
        cd.setComponent(this);
        variantData.put(id,cd);
    }

    /**
     * Removes a Component Data for a Variant Id
     * if there is any.
     */

    public void removeVariantData(String id){
         if (mLogger.isDebugEnabled()) { mLogger.debug("removing ComponentData for variant ID "+id);}
        variantData.remove(id);
    }

     /**
     * Sets the current selected skin for this component
     *
     * @param selectedSkin The selected skin
     */

    public void setSelectedSkin(String selectedSkin){
        mSelectedSkin = selectedSkin;
    }

    /**
     * Returns the current selected (skin) stylesheet for this component.
     *
     * @return selected skin
     */

    public String getSelectedSkin(){
        return mSelectedSkin;
    }

    /**
     * Returns the stylesheet changed setting.
     *
     * @return true if the selected skin has changed
     */

    public boolean isSelectedSkinChanged(){
        return mSelectedSkinChanged;
    }

   /**
     * Sets the stylesheet changed setting.
     *
     */

    public void setSelectedSkinChanged(boolean selectedSkinChanged){
        mSelectedSkinChanged = selectedSkinChanged;
    }


   /**
     * Sets the default stylesheet for this component.
     *
     */

    public void setDefaultStylesheet(Stylesheet stylesheet){
        mDefaultStylesheet = stylesheet;
    }


    /**
     * Returns the default stylesheet for this component.
     *
     */

    public Stylesheet getDefaultStylesheet(){
        return mDefaultStylesheet;
    }


    /**
     * Putst the stylesheet into the map.
     *
     * @param stylesheet The stylesheet
     */

    public void putStylesheet(Stylesheet stylesheet){
        // A stylesheet with the same skin name replaces the earlier one; mSkinNames stays sorted
        // and free of duplicates.
        stylesheet.setComponent(this);
        mSkinNames.add(stylesheet.getSkinName());
        mStylesheets.put(stylesheet.getSkinName(), stylesheet);
    }

    /**
     * Returns the selected stylesheets for this component, may return multiple stylesheets.
     *
    */

    public Iterator<Stylesheet> getSelectedStylesheets(){
         List<Stylesheet> l = new ArrayList<Stylesheet>();
         // Stylesheets are keyed by skin name, so the result holds at most one stylesheet.
         for (Iterator<Stylesheet> i = mStylesheets.values().iterator(); i.hasNext(); ){
             Stylesheet s = i.next();
             if (s.getSkinName().equals(mSelectedSkin)){
                 l.add(s);
             }
         }
         return l.iterator();
    }

     /**
     * Returns the first selected stylesheet for this component.
     *
    */

    public Stylesheet getSelectedStylesheet(){
        return getStylesheet(mSelectedSkin);
    }

    /**
     * Returns the stylesheet for this component.
     *
     * @param skinName The name of the skin
    */

    public Stylesheet getStylesheet(String skinName){
        // An unknown skin falls back to the default stylesheet, which may be null.
        if (mStylesheets.containsKey(skinName)){
            return mStylesheets.get(skinName);
        }
        else {
            return mDefaultStylesheet;
        }
    }

    /**
     * Returns the skin stylesheet, if it is a wrapper.
     *
     */

    public Stylesheet getStylesheetFileWrapper(){
        return mStylesheets.get("IW_COMP_SKIN_FILE_WRAPPER");
    }

    /**
     * Returns an iterator over the skin names on the component.
     *
     * @return an iterator of skin names
     */

    public Iterator<String> getSkinNames(){
        return mSkinNames.iterator();
    }


    /**
     * Returns the stylesheets associated with this component.
     *
     */

    public Iterator<Stylesheet> stylesheets(){
        return mStylesheets.values().iterator();
    }

	/**
	 * Overrides {@link BaseObject#setId(String)}, call parent, then set ID on
	 * mProperties = ComponentProperties instance
	 */
    @Override
	public void setId(String id) {
		super.setId(id);
	    // Only the default segment's properties receive the ID; other segments and variant
	    // properties keep theirs. If no default properties exist yet, only the base ID is set.
	    ComponentProperties cp = mProperties.get("0");
	    if (cp != null) {
	        cp.setID(id);
	    }
	}

    /**
     * Indicates whether the Placement Styles locked flag is set.
     *
     * @return true if Placement Styles locked false otherwise
     */

    public boolean isContainerPropertiesLocked(){
        return mIsContainerPropertiesLocked;
    }

    public boolean getIsContainerPropertiesLocked(){
        return mIsContainerPropertiesLocked;
    }
    /**
     * Sets the Placement Styles locked flag.
     *
     *
     */

    public void setContainerPropertiesLocked(boolean isContainerPropertiesLocked){
        mIsContainerPropertiesLocked = isContainerPropertiesLocked;
    }

    /**
     * Indicates whether the is Placement Styles Locked Changed flag is set.
     *
     * @return true if Placement Styles locked changed false otherwise
     */

    public boolean isContainerPropertiesLockedChanged(){
        return mIsContainerPropertiesLockedChanged;
    }

    /**
     * Set the is Placement Styles Locked Changed flag.
     * @param isContainerPropertiesLockedChanged
     */

    public void setContainerPropertiesLockedChanged(boolean isContainerPropertiesLockedChanged){
        mIsContainerPropertiesLockedChanged = isContainerPropertiesLockedChanged;
    }

    /**
     * Indicates whether the is Data locked flag is set.
     *
     * @return true if data locked false otherwise
     */

    public boolean getIsDataLocked(){
        return mIsDataLocked;
    }

    /**
     * Sets the is Data locked flag.
     *
     */

    public void setDataLocked(boolean isDataLocked){
        mIsDataLocked = isDataLocked;
    }

    /**
     * Indicates whether the Data locked changed flag is set.
     *
     * @return true if data locked changed false otherwise
     */

    public boolean isDataLockedChanged(){
        return mIsDataLockedChanged;
    }

    /**
     * Sets the is data locked flag.
     *
     */

    public void setDataLockedChanged(boolean isDataLockedChanged){
        mIsDataLockedChanged = isDataLockedChanged;
    }

    /**
     * Indicates whether the Properties locked flag is set.
     *
     * @return true if  Properties  locked false otherwise
     */

    public boolean isPropertiesLocked(){
        return mIsPropertiesLocked;
    }
    /**
     * Sets the is Properties locked flag.
     *
     */

    public void setPropertiesLocked(boolean isPropertiesLocked){
        mIsPropertiesLocked = isPropertiesLocked;
    }

    /**
     * Indicates whether the Properties locked changed flag is set.
     *
     * @return true if  Properties locked changed false otherwise
     */

    public boolean isPropertiesLockedChanged(){
        return mIsPropertiesLockedChanged;
    }

    /**
     * Sets the is Properties locked flag.
     *
     */

    public void setPropertiesLockedChanged(boolean isPropertiesLockedChanged){
        mIsPropertiesLockedChanged = isPropertiesLockedChanged;
    }

    public void clearChanged(){
        // Clears change tracking on every segment and on the container properties, but not on
        // variants or the lock changed flags. Container properties must be set.
        for (Iterator<ComponentProperties> iter = mProperties.values().iterator(); iter.hasNext(); ){
            ComponentProperties item = iter.next();
            item.clearChanged();
        }
        for (Iterator<ComponentData> iter = mData.values().iterator(); iter.hasNext(); ){
            ComponentData item = iter.next();
            item.clearChanged();
        }
        mContainerProperties.clearChanged();
        mSelectedSkinChanged = false;
     }

    /**
     * Populates any default datum values necessary on the component. Typically the RedirectPage
     * datum.
     *
     * @param pageName the page name
     *
     */

    public void populateDefaultDatumValues(String pageName){
        // Example: for page "home" the value becomes "$PAGE_LINK[home]". Nothing happens when the
        // data has no RedirectPage datum.
        if  (getData().getProperty("RedirectPage") != null) {
            getData().getProperty("RedirectPage").setValue("$PAGE_LINK[" + pageName + "]");
        }
    }

    public String toString(boolean deferXML){
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());

        buff.append("mCanBeActive=[").append(mCanBeActive).append("]\r\n");
        buff.append("mDisplayName=[").append(mDisplayName).append("]\r\n");
        buff.append("mSelectedSkin=[").append(mSelectedSkin).append("]\r\n");
        buff.append("mSelectedSkinChanged=[").append(mSelectedSkinChanged).append("]\r\n");
        buff.append("mInternalProperties=[");
        buff.append( null != mInternalProperties ? mInternalProperties : "null" );
        buff.append("]\r\n");
        buff.append("mContainerProperties=[").append(mContainerProperties).append("]\r\n");
        buff.append("mDefaultStylesheet id=[");
        buff.append("mIsContainerPropertiesLocked {").append(mIsContainerPropertiesLocked).append("}\n");
        buff.append("mIsContainerPropertiesLockedChanged {").append(mIsContainerPropertiesLockedChanged).append("}\n");
        buff.append("mIsDataLocked {").append(mIsDataLocked).append("}\n");
        buff.append("mIsDataLockedChanged {").append(mIsDataLockedChanged).append("}\n");
        buff.append("mIsPropertiesLocked {").append(mIsPropertiesLocked).append("}\n");
        buff.append("mIsPropertiesLockedChanged {").append(mIsPropertiesLockedChanged).append("}\n");
        buff.append((mDefaultStylesheet != null) ? mDefaultStylesheet.getSkinName() : "<null>");
        buff.append("]\r\n");
        // With deferXML the properties and data dumps are left out, and each stylesheet is printed
        // with the same flag.
        if (!deferXML){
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
        for (Iterator<Stylesheet> i = mStylesheets.values().iterator(); i.hasNext(); ){
            Stylesheet ss = i.next();
            buff.append("\r\n").append(ss.toString(deferXML)).append("\r\n");
        }
        buff.append("******************************************************************\r\n");
        buff.append("******************************************************************\r\n");
        buff.append("*************************SKIN NAMES******************************\r\n");
        buff.append("*************************COUNT:" + mSkinNames.size() + "*******************************\r\n");
        for (Iterator<String> i = mSkinNames.iterator(); i.hasNext(); ){
            String skinName = i.next();
            buff.append("\r\n").append(skinName).append("\r\n");
        }
        buff.append("******************************************************************\r\n");
        buff.append("******************************************************************\r\n");
        return buff.toString();
    }

    @Override
    protected void finalize() throws Throwable {
        // The finally block makes sure the superclass finalizer runs even if clearing throws.
        try {
            mStylesheets.clear();
            mSkinNames.clear();
        } finally {
            super.finalize();
        }
    }

    /**
     * The ToString method.
     *
     */

    @Override
    public String toString(){
        return toString(false);
    }

    /**
     * Returns the set of dependent URI's for this Component.
     *
     */

    @Override
    public Set<DependentURI> getDependantURIs(EndUserSite site) {
        Set<DependentURI> dependantURIs = new HashSet<DependentURI>();
        // get the dependencies of the Default data
        if (mLogger.isDebugEnabled()) { mLogger.debug("scanning Component "+this.getId()+" Default Data for dependencies"); }
        // Default data and default properties must exist. Only the default segment and the
        // variants are scanned; other segments in mData and mProperties are not. The set drops
        // URIs found in more than one place.
        dependantURIs.addAll(getData().getDependantURIs(site));
        // get the data dependencies of all the variants
        Iterator<String> iter = variantData.keySet().iterator();
        while (iter.hasNext()) {
            String variantId = iter.next();
            if (mLogger.isDebugEnabled()) { mLogger.debug("scanning  Component "+this.getId()+" Variant Data for variantId="+variantId); }
            ComponentData variantCd = getVariantData(variantId);
            dependantURIs.addAll(variantCd.getDependantURIs(site));
        }
        // get the dependencies of the Default Component Properties
        if (mLogger.isDebugEnabled()) { mLogger.debug(" scanning Component "+this.getId()+" Default Properties for dependencies"); }
        dependantURIs.addAll((getProperties()).getDependantURIs(site));
        // get the dependencies of all the Variants Component Properties
        iter = variantProperties.keySet().iterator();
    	while (iter.hasNext()) {
            String variantId = iter.next();
            if (mLogger.isDebugEnabled()) { mLogger.debug("scanning  Component "+this.getId()+" Variant Properties for variantId="+variantId); }
    	    ComponentProperties cp = getVariantProperties(variantId);
    	    dependantURIs.addAll(cp.getDependantURIs(site));
    	}

        // The selected skin file counts as a dependency only when the selected stylesheet is a
        // skin file wrapper.
        if (getSelectedStylesheet().isSkinFileWrapper())
            dependantURIs.add(DependentURI.createFileURI(getSelectedStylesheet().getSkinPath()));

        return dependantURIs;
    }


    /**
     * Determines if the component needs updating.
     *
     * @param latest the latest component version.
     *
     * @returns boolean
     */

    public boolean needsUpdate(BaseComponent latest){
        // A null latest never needs an update; otherwise any difference in version or vpath does.
        // The vpath matches in either its absolute or, except for modules and end user forms,
        // its component-relative form, as update stores it.
        return (latest != null && ( latest.getVersion() != getVersion()
            || ( ! latest.getVPath().equals(getVPath())
                && ( VPathHelper.getInstance().isModule(latest.getVPath())
                    || VPathHelper.getInstance().isEndUserForm(latest.getVPath())
                    || ! VPathHelper.getInstance().toComponentRelative(latest.getVPath()).equals(getVPath())))));
    }


    /**
     * Determines if the component needs to be pre-rendered.
     *
     * @param client CSClient
     * @param site EndUserSite
     * @returns boolean
     */

    public boolean needsPrerender(CSClient client, EndUserSite site){
        RenderingEngine engine = RenderingEngine.getRenderingEngine(getSelectedStylesheet().getSkinRenderingEngine());
        // Only skins rendered by a pre-rendering engine can need a prerender; all others return
        // false.
        if (engine.isPreRendered()){
            Long calcPrerenderState = calcularPrerenderState(client, site);
            Long prerenderState = getSelectedStylesheet().getPrerenderDataState();
            // A missing stored state (null) always counts as different, because the calculated
            // state is never null.
            boolean calcHasdifferentPrerenderState = !calcPrerenderState.equals(prerenderState);
            return calcHasdifferentPrerenderState;
        }
        else {
            return false;
        }
    }

    /**
     * Determines if the component needs to be pre-rendered because of the summary element.
     *
     * @param client CSClient
     * @returns boolean
     */

    public boolean needsSummaryPrerender(CSClient client) {
        SummaryProperty summaryElement = fetchSummaryElement();
        boolean needsPrerender = false;

        //if the summary is pointing to a time based document/folder
        if (summaryElement != null && !StringUtils.isEmpty(summaryElement.getValue())) {
            try {
       		    // The summary value is a path relative to the page's area. A failed lookup or date
       		    // read leaves the result false.
       		    CSVPath areaVpath = new CSVPath(VPathHelper.getInstance().getAreaVPath(getPage().getVPath()));
                CSFile file = null;
                try {
                file = client.getFile(areaVpath.concat(summaryElement.getValue()));
                } catch(CSException e) {
                    mLogger.error("Unable to get the source document file for the summary element "+ summaryElement.getValue(), e);
                }
                if (file != null) {
                    needsPrerender = (file.getContentModificationDate().getTime() != (getPrerenderSummaryState()));
                }
            } catch (CSException e) {
                mLogger.error("Unable to check if the component needs the summary to be prerendered",e);
            }

        }

        return needsPrerender;
    }

    /**
     * Determines if the component needs to be pre-rendered because of the source summary element.
     *
     * @param client CSClient
     * @returns boolean
     */

    public boolean needsSourcePrerender(CSClient client) {
        SummaryProperty summaryElement = fetchSummaryElement();
        boolean needsPrerender = false;

        //if the summary is pointing to a time based document/folder
        if (summaryElement != null && (!StringUtils.isEmpty(summaryElement.getValue()))) {
            try {
                CSFile file = fetchSourceDocument(summaryElement, client);
                if (file!=null) {
                    needsPrerender = (file.getContentModificationDate().getTime() != (getPrerenderSourceState()));
                }
                else if (getPrerenderSourceState()!=-1) {
                    mLogger.debug("The pre-render source state - "+ mPrerenderSourceState);
                    needsPrerender = true;
                }
            } catch (CSException e) {
                mLogger.error("Unable to check if the component needs the source of the summary component to be prerendered",e);
            }
        }
        return needsPrerender;
    }

    /**
     * Sets the state of the component for pre-rendering
     *
     * @param client CSClient
     */

    public void setPrerenderDataState(CSClient client, EndUserSite site){
        String renderingEngineId = getSelectedStylesheet().getSkinRenderingEngine();
        RenderingEngine engine = RenderingEngine.getRenderingEngine(renderingEngineId);
        // Only pre-rendered engines store a data state; for other engines the stylesheet keeps its
        // previous value.
        if (engine.isPreRendered()){
            getSelectedStylesheet().setPrerenderDataState(calcularPrerenderState(client, site));
        }
    }

    /**
     * Sets the source state of the component summary for pre-rendering
     *
     * @param client CSClient
     */

    public void setPrerenderSourceState(CSClient client) {
        SummaryProperty summaryElement = fetchSummaryElement();

        //if the summary is pointing to a time based document/folder
        if (summaryElement != null && !StringUtils.isEmpty(summaryElement.getValue())) {
            CSFile file = fetchSourceDocument(summaryElement, client);
            try {
                if (file!=null) {
                    mPrerenderSourceState = file.getContentModificationDate().getTime();
                }
                else {
                    // -1 marks "no source document" for needsSourcePrerender.
                    mPrerenderSourceState = -1;
                }
            } catch (CSException e) {
                mLogger.error("Unable to set the summary component's source prerender state",e);
            }
        }
    }

    /**
     * Sets the source state of the component summary for pre-rendering
     *
     * @param value long
     */

    public void setPrerenderSourceState(long value) {
        mPrerenderSourceState = value;
    }

    /**
     * Gets the source of the component summary state of the component for pre-rendering
     *
     * @return long
     */

    public  long getPrerenderSourceState() {
        return mPrerenderSourceState;
    }

    /**
     * Sets the state of the component summary for pre-rendering
     *
     * @param client CSClient
     */

    public void setPrerenderSummaryState(CSClient client) {
        SummaryProperty summaryElement = fetchSummaryElement();

        //if the summary is pointing to a time based document/folder
        if (summaryElement != null && !StringUtils.isEmpty(summaryElement.getValue())) {

     		// On any failure the stored summary state is left unchanged.
     		CSVPath areaVpath = new CSVPath(VPathHelper.getInstance().getAreaVPath(getPage().getVPath()));
            CSFile file = null;
            try {
             file = client.getFile(areaVpath.concat(summaryElement.getValue()));
            } catch(CSException e) {
                mLogger.error("Unable to get the source document file for the summary element "+ summaryElement.getValue(), e);
            }
            try {
                if (file != null) {
                    mPrerenderSummaryState = file.getContentModificationDate().getTime();
                }
            } catch (CSException e) {
                mLogger.error("Unable to set the summary component's prerender state",e);
            }
        }
    }

    /**
     * Sets the state of the component summary for pre-rendering
     *
     * @param value long
     */

    public void setPrerenderSummaryState(long value) {
        mPrerenderSummaryState = value;
    }

    /**
     * Gets the state of the component summary for pre-rendering
     *
     * @return long
     */

    public  long getPrerenderSummaryState() {
        return mPrerenderSummaryState;
    }

    /**
     * Gets the state of the component for pre-rendering - used internally.
     *
     * @return the sum of the modification times of the dependencies
     */


    protected Long calcularPrerenderState(CSClient client, EndUserSite site){
		CSVPath areaVpath = new CSVPath(VPathHelper.getInstance().getAreaVPath(getPage().getVPath()));
        CSFile file = null;
        // The state is the sum of the dependencies' modification times. Example: two dependencies
        // last modified at 1000 and 2500 ms give 3500. A dependency whose lookup throws is left
        // out of the sum, with a warning.
        Long preRenderedDataState = Long.valueOf(0);
        for (DependentURI uri : getDependantURIs(site)){
            try {
                file = client.getFile(areaVpath.concat(uri.getURI()));
                preRenderedDataState += file.getContentModificationDate().getTime();
            } catch(CSException e) {
                mLogger.warn("Cannot set the dependency timestamps for pre-render synching", e);
            }
        }
        return preRenderedDataState;
    }

    /**
     * Performs an update of the component from a base component.
     *
     * @param latest the latest component  base.
     * @param overwrite overwrite the component localizable data.
     * @param isLocalized
     */

    public boolean updateFromBase(BaseComponent latest, boolean overwrite, boolean isLocalized){
        // needsUpdate is taken before update(), because update copies the latest version and vpath
        // onto this component, after which the comparison would always report no change.
        boolean needsUpdate = needsUpdate(latest);
        update(latest, overwrite, isLocalized);
        return needsUpdate;
    }

    /**
     * Update vpaths stored in this Component's data and properties, including variants.
     *
     * @param site EndUserSite
     * @param updateMap Map stores vpath old values as keys and new values as values
     * @return boolean                true if updated
     */

    @Override
    public boolean updateReferences( EndUserSite site, Map<String,String> updateMap ){
    	boolean update = false;
        if (mLogger.isDebugEnabled()) { mLogger.debug("Default Data updateReferences"); }
    	update = getData().updateReferences(site, updateMap);
        Iterator<String> iter = variantData.keySet().iterator();
    	while (iter.hasNext()) {
            String variantId = iter.next();
            if (mLogger.isDebugEnabled()) { mLogger.debug("Variant Data "+variantId+" updateReferences");}
            ComponentData variantCd = getVariantData(variantId);
    	    update |= variantCd.updateReferences(site, updateMap);
    	}

        if (mLogger.isDebugEnabled()) { mLogger.debug("Default Properties updateReferences"); }
    	// The updateReferences call comes first in the condition, so it runs even when update is
    	// already true; the |= forms likewise always make their call. The result is true if any
    	// data or properties set changed.
    	if (getProperties().updateReferences( site, updateMap ) && (! update))
    	    update = true;
        iter = variantProperties.keySet().iterator();
    	while (iter.hasNext()) {
            String variantId = iter.next();
            if (mLogger.isDebugEnabled()) { mLogger.debug("Variant Properties "+variantId+" updateReferences"); }
    	    ComponentProperties variantCp = getVariantProperties(variantId);
    	    update |= variantCp.updateReferences(site, updateMap);
    	}
    	return update;
    }

   /**
     * Performs an update of the component from a template.
     *
     * @param latest the latest .
     * @param overwrite overwrite the component localizable data.
     * @param isLocalized

     */

    public boolean updateFromTemplate(PageComponent latest, boolean overwrite, boolean isLocalized){
        boolean needsUpdate = update(latest, overwrite, isLocalized);
        return needsUpdate;
    }

    /**
     * The update from is the central register for updating the component.  This replicates the
     * latest components state excluding the page id.
     *
     * @param latest the latest component.
     */


    protected boolean update(PageComponent latest, boolean overwrite, boolean isLocalized) {
        // createCopy gives this component its own element tree, so later edits do not reach the
        // latest component's internal properties.
        getInternalProperties().setElement(latest.getInternalProperties().getElement().createCopy());
        // Properties are always updated as not localized; only the data receives the isLocalized
        // flag.
        getProperties().updateFromBase(latest.getProperties(), overwrite, false);
        getData().updateFromBase(latest.getData(), overwrite, isLocalized);
        getContainerProperties().updateFromBase(latest.getContainerProperties(), overwrite);
        updateStylesheet(latest, overwrite);
        setDescription(latest.getDescription());
        setVersion(latest.getVersion());
        // Modules and end user forms keep the absolute vpath; every other component stores it
        // relative through toComponentRelative.
        String latestVPath = latest.getVPath();
        // if product component latest vpath stays absolute
        if (VPathHelper.getInstance().isModule(latestVPath) || VPathHelper.getInstance().isEndUserForm(latestVPath))
            setVPath(latestVPath);
        else // component
            setVPath(VPathHelper.getInstance().toComponentRelative(latest.getVPath()));
        // This check must run before setName below changes mName. A display name equal to the
        // current name counts as not customised, so it follows the latest one; otherwise a display
        // name set by the user survives unless overwrite is true.
        if (overwrite || mName.equals(mDisplayName))
            setDisplayName(latest.getDisplayName());
        setName(latest.getName());

        updateLocks(latest, overwrite);

        // Always returns true, so updateFromTemplate reports an update whether or not anything
        // differed.
        return true;
    }


   /**
     * Updates the stylesheet from the latest component.
     *
     * @param latest The latest component
     * @param overwrite true to reset the selected skin regardless of user changes.
     */

    protected void updateStylesheet(PageComponent latest, boolean overwrite){
        mSkinNames.clear();
        mStylesheets.clear();
         // The selected skin is reset when the latest component no longer offers it, when the user
         // never changed it, or when overwrite is forced; otherwise the user's choice is kept.
         // Template components take the template's selected skin, others the skin name of the
         // latest default stylesheet.
         if (! latest.mSkinNames.contains(mSelectedSkin) || ! isSelectedSkinChanged() || overwrite){
             setSelectedSkin(isTemplateComponent() ? latest.getSelectedSkin() : latest.getDefaultStylesheet().getSkinName());
             setSelectedSkinChanged(false);
         }
         // The default stylesheet is the latest component's own instance, while the map below
         // receives copies, so it is not one of the values held in mStylesheets.
         mDefaultStylesheet = latest.getDefaultStylesheet();
         // Set the stylesheets on the component.
         for (Iterator<Stylesheet> i = latest.stylesheets(); i.hasNext(); ){
            Stylesheet stylesheet = new Stylesheet(i.next());
            putStylesheet(stylesheet);
         }

         // These checks run only when the JVM has assertions enabled.
         assert mSelectedSkin != null: "Must have a selected skin.";
         assert mDefaultStylesheet != null: "Must have a default stylesheet.";
         assert mSelectedSkin.equals(mDefaultStylesheet.getSkinName()): "Selected skin must equal default stylesheet.";
    }

    /**
     * Updates the placement locks from the latest component.
     *
     * @param latest The latest component
     * @param overwrite The overwrite flag
     */

    protected boolean updateLocks(PageComponent latest, boolean overwrite){
        // With overwrite, every lock follows latest and its changed flag is cleared; without it,
        // only the locks not changed locally follow latest.
        if (overwrite) {
            mIsContainerPropertiesLocked = latest.mIsContainerPropertiesLocked;
            mIsContainerPropertiesLockedChanged = false;
            mIsDataLocked = latest.mIsDataLocked;
            mIsDataLockedChanged = false;
            mIsPropertiesLocked = latest.mIsPropertiesLocked;
            mIsPropertiesLockedChanged = false;
        } else {
            if (! mIsContainerPropertiesLockedChanged) mIsContainerPropertiesLocked = latest.mIsContainerPropertiesLocked;
            if (! mIsDataLockedChanged) mIsDataLocked = latest.mIsDataLocked;
            if (! mIsPropertiesLockedChanged) mIsPropertiesLocked = latest.mIsPropertiesLocked;

        }
        return true;
    }

    /**
     * utility method to get SummaryProperty per variant
     * @param varientId     variant Id
     * @return  SummaryProperty
     */

    public SummaryProperty fetchSummaryElement(String varientId) {
        SummaryProperty summaryElement = null;
        ComponentData cd = null;
        // A null or empty variant ID selects the default data. Any other ID must have variant data
        // registered, or reading its properties fails. Only the first SummaryProperty is returned,
        // and null when there is none.
        if (StringUtils.isEmpty(varientId)) {
            if (mLogger.isDebugEnabled()) {mLogger.debug("fetchSummaryElement from Default ComponentData");}
            cd = getData();
        } else {
            if (mLogger.isDebugEnabled()) {mLogger.debug("fetchSummaryElement from ComponentData with variantId "+varientId);}
            cd = getVariantData(varientId);
            if (mLogger.isDebugEnabled()) {mLogger.debug("fetchSummaryElement from ComponentData with variantId "+varientId+" : "+cd);}
        }

        List<BaseProperty> properties = cd.getProperties();
        for (BaseProperty prop : properties) {
            if (prop instanceof SummaryProperty) {
                summaryElement = (SummaryProperty)prop;
                break;
            }
        }
        if (mLogger.isDebugEnabled()) {mLogger.debug("fetchSummaryElement: found SummaryProperty = "+summaryElement);}
        return summaryElement;

    }


    /**
     * utility method to get SummaryProperty
     * @return  SummaryProperty
     */

    public SummaryProperty fetchSummaryElement() {
        // Logs a warning on every call; callers that need a variant's summary use
        // fetchSummaryElement(String).
        mLogger.warn("deprecated form of fetchSummaryElement() used that always return Default Summary datum");
        SummaryProperty summaryElement = null;
        ComponentData cd = getData();

        List<BaseProperty> properties = cd.getProperties();
        for (BaseProperty prop : properties) {
            if (prop instanceof SummaryProperty) {
                summaryElement = (SummaryProperty)prop;
                break;
            }
        }
        return summaryElement;

    }

    /**
     * utility method to get source document of the summary.
     * @param summaryElement SummaryProperty
     * @param client for retrieving source CSFile
     * @return  CSFile
     */

    public CSFile fetchSourceDocument(SummaryProperty summaryElement, CSClient client) {
        // The summarize datum is always read from the default data. If it is neither a DCR nor a
        // file property the path stays empty. A failed lookup is logged and null is returned,
        // which setPrerenderSourceState records as -1.
        Object summarizeDatum = getData().getProperty(summaryElement.getSummarizeDatum());
        DCRProperty sourceDoc = null;
        FileProperty sourceFile = null;
        String sourceDocPath = "";
        if (summarizeDatum instanceof DCRProperty) {
            sourceDoc = (DCRProperty) summarizeDatum;
            sourceDocPath = sourceDoc.getValue();
        } else if (summarizeDatum instanceof FileProperty) {
            sourceFile = (FileProperty) summarizeDatum;
            sourceDocPath = sourceFile.getValue();
        }
        CSVPath areaVpath = new CSVPath(VPathHelper.getInstance().getAreaVPath(getPage().getVPath()));
        CSFile file = null;
        try {
        file = client.getFile(areaVpath.concat(sourceDocPath));
        } catch(CSException e) {
            mLogger.error("Unable to get the source document file for the summary element "+ summaryElement.getValue(), e);
        }
        return file;
    }

    /**
     * Sorts by ascending z-index, lower values first.
     */
    public static final Comparator<PageComponent> Z_INDEX_ORDER = new ZindexComparator();

    /**
     * Sorts by ascending position within the fixed layout area.
     */
    public static final Comparator<PageComponent> FIXED_LAYOUT_INDEX_ORDER = new FixedLayoutAreaIndexComparator();

    /**
    * The ZindexOrderBy comparator performs a comparison between two <code>PageComponent</code> objects on the
    * basis of their z-order indexes.
    */

    protected static class ZindexComparator implements Comparator<PageComponent> {

        /**
         * The compare method.
         *
         * @param c1 the first <code>PageComponent</code>
         * @param c2 the second <code>PageComponent</code>
         *
         * @return the comparison value
         */

        @Override
        public int compare(PageComponent c1, PageComponent c2){
            return (int) (c1.getContainerProperties().getZIndex() - c2.getContainerProperties().getZIndex());
        }
    }

    /**
    * The FixedLayoutAreaIndexColmparator performs a comparison between two <code>PageComponent</code> objects on the
    * basis of the order of the order inside their area.
    */

    protected static class FixedLayoutAreaIndexComparator implements Comparator<PageComponent> {

        /**
         * The compare method.
         *
         * @param c1 the first <code>PageComponent</code>
         * @param c2 the second <code>PageComponent</code>
         *
         * @return the comparison value
         */

        @Override
        public int compare(PageComponent c1, PageComponent c2){
            return c1.getContainerProperties().getFixedLayoutAreaIndex() - c2.getContainerProperties().getFixedLayoutAreaIndex();
        }
    }

    /**
     * Calculates the page attributes for the page component.
     *
     * @param attributes PageAttributes
     */

    public void calculatePageAttributes(PageAttributes attributes) {
        ComponentData cd = mData.get("0");
        // The external flag comes from the default data, before the properties and then the data
        // add their own attributes.
        attributes.setExternal (cd.getIsExternal());
        ComponentProperties cp = mProperties.get("0");
        cp.calculatePageAttributes(attributes);
        cd.calculatePageAttributes(attributes);
    }


     /**
     * {@inheritDoc}
     */
     @Override
     public Element toElement(){
        return toElement(ELEMENT);
    }

    /**
     * {@inheritDoc}
     */
     @Override
     public Element toElement(String elementName){
        Element component = DocumentHelper.createElement(elementName);
        component.addAttribute("ID", getId());
        // Written on every component element; parse does not read it back.
        component.addAttribute("Version", "3.1.1.0");
        component.addElement("Description").addText(getDescription());
        Element selectedSkin = component.addElement("SelectedSkin");
        selectedSkin.addText(getSelectedSkin());
        // dom4j drops an attribute added with a null value, so Changed is written only when the
        // skin was changed; parse reads an absent attribute as false.
        selectedSkin.addAttribute(ATTR_CHANGED, isSelectedSkinChanged() ? Boolean.toString(true) : null);
        component.addAttribute("PageID", getPageID());
        component.addAttribute("TemplateComponentID", getTemplateComponentID());
        component.addAttribute("CanBeActive", String.valueOf(getCanBeActive()));
        component.addElement("DisplayName").addText(getDisplayName());
        component.addElement("Name").addText(getName());
         Element baseComponent = component.addElement("BaseComponent");
        baseComponent.addCDATA(getVPath());
        baseComponent.addAttribute("Version", String.valueOf(getVersion()));
        baseComponent.addAttribute("PrerenderSummaryState", String.valueOf(getPrerenderSummaryState()));
        baseComponent.addAttribute("PrerenderSourceState", String.valueOf(getPrerenderSourceState()));

        component.add(getContainerProperties().toElement());
        component.add(getInternalProperties().toElement());

        Element locks = component.addElement("Locks");

        Element contPropLock = locks.addElement("ContainerProperties");
        contPropLock.addAttribute("locked", Boolean.toString(isContainerPropertiesLocked()));
        contPropLock.addAttribute(ATTR_CHANGED, Boolean.toString(isContainerPropertiesLockedChanged()));
        Element propLock = locks.addElement("Properties");
        propLock.addAttribute("locked", Boolean.toString(isPropertiesLocked()));
        propLock.addAttribute(ATTR_CHANGED, Boolean.toString(isPropertiesLockedChanged()));
        Element dataLock = locks.addElement("Data");
        dataLock.addAttribute("locked", Boolean.toString(getIsDataLocked()));
        dataLock.addAttribute(ATTR_CHANGED, Boolean.toString(isDataLockedChanged()));


        if (mLogger.isDebugEnabled()) { mLogger.debug("udpate variant sections in component "+getId());}
        // updating ComponentChangeInfo and ComponentData for Variants
        Element variants = component.addElement("Variants");
        // Each variant ID in variantProperties must also have an entry in variantData, because its
        // data element is copied without a check.
        for (Iterator<String> iter = variantProperties.keySet().iterator(); iter.hasNext(); ) {
            String variantID = iter.next();
            if (mLogger.isDebugEnabled()) { mLogger.debug("udpate variant "+variantID); }
            Element variant = variants.addElement("Variant");
            variant.addAttribute("ID", variantID);

            ComponentProperties cp = variantProperties.get(variantID);
            Element properties = cp.toElement();
            properties.addAttribute("ComponentID", getId());
            variant.add(properties);

            ComponentData cd = variantData.get(variantID);
            variant.add(cd.getElement().createCopy());
        }

        // updating ComponentChangeInfo and ComponentData for data segments
        Element segments = component.addElement("Segments");
        // Every segment ID in mProperties needs a matching entry in mData for the same reason.
        for (Iterator<String> iter = mProperties.keySet().iterator(); iter.hasNext(); ) {
            String segmentID = iter.next();

            Element segment = segments.addElement("Segment");
            segment.addAttribute("ID", segmentID);

            ComponentProperties cp = mProperties.get(segmentID);
            Element properties = cp.toElement();
            properties.addAttribute("ComponentID", getId());
            segment.add(properties);

            ComponentData cd = mData.get(segmentID);
            segment.add(cd.getElement().createCopy());
        }

        for (Iterator<Stylesheet> stylesheets = stylesheets(); stylesheets.hasNext();){
            Stylesheet stylesheet = stylesheets.next();
            Element xmlStylesheet = component.addElement("Stylesheet");

            xmlStylesheet.addAttribute("Default",String.valueOf(stylesheet.getIsDefault()));
            xmlStylesheet.addAttribute("PageType",stylesheet.getSkinPageType());
            xmlStylesheet.addAttribute("RequiredPageLayout",stylesheet.getSkinRequiredPageLayout());
            xmlStylesheet.addAttribute("ContentType",stylesheet.getSkinContentType());
            xmlStylesheet.addAttribute("RenderingEngine",stylesheet.getSkinRenderingEngine());
            xmlStylesheet.addAttribute("PrerenderState", String.valueOf(stylesheet.getPrerenderDataState()));

            Element defElem = xmlStylesheet.addElement("Name");
            defElem.addText(stylesheet.getSkinName());
            xmlStylesheet.addElement("XSL").addText(stylesheet.getXSL());

            Element precompiledSkin = xmlStylesheet.addElement("PrecompiledSkin");
            precompiledSkin.addCDATA(stylesheet.getPrecompiledSkin());

            if(null != stylesheet.getSkinPath()){
                Element skinPathElem = xmlStylesheet.addElement("SkinPath");
                skinPathElem.addText(stylesheet.getSkinPath());
            }

        }

        // The checksum covers only the finished Segments element, so it must follow the segment
        // loop; variants and stylesheets do not affect it.
        String componentPropertiesChecksum = Component.calculatePropertiesChecksum(segments);
        component.addAttribute("Checksum", componentPropertiesChecksum);

        return component;
    }

    /**
     * Reads the description from the given component XML.
     *
     * @return the description or null
     */

    public static String readDesciption(String xml) {
        try {
            Document doc = Dom4jUtils.newDocument(xml);
            Element desc = doc.getRootElement().element("Description");
            // Any parse error is logged and yields null, the same result as a missing Description.
            return null == desc ? null : desc.getText();
        } catch (Exception e) {
            Log logger = LogFactory.getLog(PageComponent.class);
            logger.error("Failed to get description", e);
            return null;
        }
    }

    @Override
    public void parse(final Element root) {
        setId(root.attributeValue("ID", "0"));

        Element defensive = root.element("Description");
        setDescription(null == defensive ? "" : defensive.getText());

        // The SelectedSkin element is required.
        setSelectedSkin(root.element("SelectedSkin").getText());
        setSelectedSkinChanged(Boolean.parseBoolean(root.element("SelectedSkin").attributeValue(ATTR_CHANGED)));
        setPageID(root.attributeValue("PageID", "0"));
        setTemplateComponentID(root.attributeValue("TemplateComponentID", "0"));
        defensive = root.element("DisplayName");
        setDisplayName(null == defensive ? "" : defensive.getText());
        defensive = root.element("Name");
        setName(null == defensive ? "" : defensive.getText());

        defensive = root.element("BaseComponent");
        // Without a BaseComponent element the vpath is empty, the version is -1 and both prerender
        // states are 0.
        if (null == defensive) { // no BaseComponent element
            setVPath("");
            setVersion(-1L);
            setPrerenderSummaryState(0);
            setPrerenderSourceState(0);
        } else {
            setVPath(defensive.getText());
            // A missing Version reads as -1 and missing prerender states as 0, matching the
            // no-element case.
            setVersion(Long.parseLong(defensive.attributeValue("Version", "-1")));
            setPrerenderSummaryState(Long.parseLong(defensive.attributeValue("PrerenderSummaryState", "0")));
            setPrerenderSourceState(Long.parseLong(defensive.attributeValue("PrerenderSourceState", "0")));
        }

        setCanBeActive(Boolean.valueOf(root.attributeValue("CanBeActive", "true")));

        // Locks and each of its three children must be present, or parsing fails on the null
        // element. Missing locked or Changed attributes read as false.
        Element locks = root.element("Locks");
        setContainerPropertiesLocked(Boolean.valueOf(locks.element("ContainerProperties").attributeValue("locked")));
        setContainerPropertiesLockedChanged(Boolean.valueOf(locks.element("ContainerProperties").attributeValue(ATTR_CHANGED)));
        setPropertiesLocked(Boolean.valueOf(locks.element("Properties").attributeValue("locked")));
        setPropertiesLockedChanged(Boolean.valueOf(locks.element("Properties").attributeValue(ATTR_CHANGED)));
        setDataLocked(Boolean.valueOf(locks.element("Data").attributeValue("locked")));
        setDataLockedChanged(Boolean.valueOf(locks.element("Data").attributeValue(ATTR_CHANGED)));

        if (mLogger.isDebugEnabled()) { mLogger.debug("parse datums from 'Properties' and 'Data'"); }
        // The Segments element is required; Variants below is optional.
        List<Element> segments = root.element("Segments").elements("Segment");
        if (mLogger.isDebugEnabled()) { mLogger.debug("number of segments: "+segments.size()); }
        for (Element segment : segments){
            String segmentId = segment.attributeValue(ATTR_ID);
            mLogger.debug("processsing segment ID " + segmentId);
            setProperties(segmentId, new ComponentProperties(segment.element("Properties")));
            setData(segmentId
                    , new ComponentData(segment.element("Data"))
            );
        }

        Element variantRoot = root.element("Variants");
        if (variantRoot != null) {
            List<Element> variants = variantRoot.elements("Variant");
            if (mLogger.isDebugEnabled()) { mLogger.debug("number of variants: "+variants.size()); }
            for (Element variant : variants){
                String variantID = variant.attributeValue(ATTR_ID);
                if (mLogger.isDebugEnabled()) { mLogger.debug("processsing variant ID " + variantID); }
                setVariantProperties(variantID, new ComponentProperties(variant.element("Properties"))
                );
                setVariantData(variantID, new ComponentData(variant.element("Data")));
            }
        }

        setInternalProperties( new InternalProperties( root.element( "InternalProperties" ) ) );
        setContainerProperties( new ContainerProperties( root.element(  "ContainerProperties"  ) ) );

        Iterator<Element> it = root.elementIterator("Stylesheet");

        while (it.hasNext()) {
            Element xmlStylesheet = it.next();

            Stylesheet stylesheet = new Stylesheet();
            stylesheet.setComponent(this);
            stylesheet.setSkinName(xmlStylesheet.element("Name").getText());
            stylesheet.setSkinPageType(xmlStylesheet.attributeValue("PageType", ""));
            // A stylesheet without a RenderingEngine attribute defaults to "xsl".
            stylesheet.setSkinRenderingEngine(xmlStylesheet.attributeValue("RenderingEngine", "xsl"));
            stylesheet.setSkinRequiredPageLayout(xmlStylesheet.attributeValue("RequiredPageLayout", ""));
            stylesheet.setSkinContentType(xmlStylesheet.attributeValue("ContentType", ""));
            stylesheet.setPrerenderDataState(Long.valueOf(xmlStylesheet.attributeValue("PrerenderState", "0")));
            Element xslElem = xmlStylesheet.element("XSL");
            if (null != xslElem) {
                stylesheet.setXSL(xslElem.getText());
            }
            Element skinPathElem = xmlStylesheet.element("SkinPath");
            if (null != skinPathElem) {
                stylesheet.setSkinPath(skinPathElem.getText());
            }
            // When more than one stylesheet is marked Default, the last one read becomes the
            // default stylesheet.
            if (Boolean.valueOf(xmlStylesheet.attributeValue("Default"))) {
                stylesheet.setIsDefault(true);
                setDefaultStylesheet(stylesheet);
            }
            Element precompiledElem = xmlStylesheet.element("PrecompiledSkin");
            if (null != precompiledElem && StringUtils.isNotEmpty(precompiledElem.getText()) ){
                stylesheet.setPrecompiledSkin(precompiledElem.getText());
            }
            putStylesheet(stylesheet);
        }

    }

    /**
     * Assigns a new ID to this component and remaps its template component ID.
     */
    public void reId(ReIdHelper helper){
        // The template component ID is remapped only when the helper knows a new ID for it and
        // that ID is not this component's own.
        helper.applyNewId(this, UniqueIDGenerator.newStringID10());
        String newTemplateComponentId = helper.getNewId(getTemplateComponentID());
        if((newTemplateComponentId != null) && !getId().equals(newTemplateComponentId)){
            setTemplateComponentID(newTemplateComponentId);
        }
    }

    /**
     * Tests if any of the mProperties or mData are part of an optimised group.
     *
     * @return <code>true</code> if any of the mProperties or mData are part of an optimised group or <code>false</code>.
     */

    public boolean isOptimized() {
        // Only the default segment "0" is checked; other segments and variants are not.
        return( mProperties.get("0").isOptimized() || mData.get("0").isOptimized() );
    }

    /**
     * Returns the mProperties and mData datums part of an optimised group.
     *
     * @return a <code>List</code> instance of mProperties and mData that are part of an optimised group.
     */

    public List<OptimizedGroup> getOptimizedGroups() {
        // Default properties are added first, then default data.
        List<OptimizedGroup> properties = new ArrayList<OptimizedGroup>();
        mProperties.get("0").getOptimizedProperties(properties);
        mData.get("0").getOptimizedProperties(properties);
        return properties;
    }

  @Override
    public boolean equals(Object obj) {
        // Equal components always share a vpath, so hashing on the vpath alone stays consistent
        // with equals; components on the same base component fall into the same hash bucket.
        if (!(obj instanceof PageComponent)) {
            return false;
        }
        return mVPath.equals(((PageComponent) obj).mVPath)
            && mID.equals(((PageComponent) obj).mID);
    }

  @Override
    public int hashCode() {
        return mVPath.hashCode();
    }
}
