package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseDynamicForm;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Page Edit form bean
 */
public class PageEditForm extends BaseDynamicForm {

	/**
	 * The serialVersionUID stays fixed so that serialized instances of this form stay compatible
	 * while its fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Maps a component id to its split packed record. It is filled only by getComponentIDs, and
	 * reset does not clear it.
	 */
	private Map mComponentContainerProperties = new HashMap();


    /**
     * These are field positions in one comma-separated component record: id, width, height, top,
     * left, z-index, width percent. For example, "c1,200,100,10,20,3,50.0".
     */
    private static final short COMPONENT_ID = 0;
    private static final short WIDTH = 1;
    private static final short HEIGHT = 2;
    private static final short TOP = 3;
    private static final short LEFT = 4;
    private static final short Z_INDEX = 5;
    private static final short WIDTHPERCENT = 6;

    private String mName = "";
    private boolean mIsTemplate = false;
    private long mPageWidth = 0;
    protected String mAreaId = null;
    protected int mAreaIndex = 0;
    private boolean mPageLockedState = false;
    private String mComponentUrlPrefix;
    private String mPreviewEditMode;

    protected String mNodeId;
    private boolean mIsOptimostEditWarningSuppressed = false;

    protected String mActiveAreaId;

    protected boolean mIsUndo;
    protected boolean mIsRedo;
    /**
     * Starts as an empty array rather than null.
     */
    protected String[] mTranslationLocales = new String[]{};

    /**
     * Returns the component ids and caches each component's packed data
	 *
     * @return String[]
     */
    public String[] getComponentIDs(){

    	// Each value of the "c" form field is one packed component record.
    	String[] packedData = getFormValueArray("c");

    	String[] ids = new String[packedData.length];

    	for (int i=0; i < packedData.length; i++){
    		// The split drops trailing empty fields, so a short record only fails later, in the
    		// getter that reads a missing position.
    		String[] componentData = packedData[i].split(",");
    		ids[i] = componentData[COMPONENT_ID];
    		// A duplicate id replaces the earlier record in the map, but it still appears twice in
    		// the returned array.
    		mComponentContainerProperties.put(componentData[COMPONENT_ID], componentData);
    	}

    	return ids;
    }

    /**
	 * Returns the width
	 *
	 * @return long
	 */
	public long getWidth(String componentID) {

    	// Works only after getComponentIDs has filled the cache. An unknown id gives null here and
    	// a NullPointerException on the next line.
    	String[] componentData = (String[])mComponentContainerProperties.get(componentID);

		// A non-numeric field throws NumberFormatException, and a missing field throws
		// ArrayIndexOutOfBoundsException.
		return Long.parseLong(componentData[WIDTH]);
	}

	/**
	 * Returns the height
	 *
	 * @return long
	 */
	public long getHeight(String componentID) {

    	String[] componentData = (String[])mComponentContainerProperties.get(componentID);

		return Long.parseLong(componentData[HEIGHT]);
	}

	/**
	 * Returns the top
	 *
	 * @return long
	 */
	public long getTop(String componentID) {

    	String[] componentData = (String[])mComponentContainerProperties.get(componentID);

		return Long.parseLong(componentData[TOP]);
	}

	/**
	 * Returns the left
	 *
	 * @return long
	 */
	public long getLeft(String componentID) {

    	String[] componentData = (String[])mComponentContainerProperties.get(componentID);

		return Long.parseLong(componentData[LEFT]);
	}

	/**
	 * Returns the z-index (layer) of the positioned component
	 *
	 * @return long
	 */
	public long getZIndex(String componentID) {

		String[] componentData = (String[])mComponentContainerProperties.get(componentID);

		return Long.parseLong(componentData[Z_INDEX]);
	}

	/**
	 * Returns the width in percent of page  width
	 *
	 * @return double
	 */
	public double getWidthPercent(String componentID) {

		String[] componentData = (String[])mComponentContainerProperties.get(componentID);

		// Width percent is the last position and is parsed as a double. For example, "50.0"
		// becomes 50.0.
		return Double.parseDouble(componentData[WIDTHPERCENT]);
	}

    public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	/**
     * need to check if the request is coming from form or template view
     */
    public boolean getIsTemplate() {

        return mIsTemplate;
    }
    /**
     * sets if the request is coming from form or template view
     */
    public void setIsTemplate(boolean isTemplate) {

    	mIsTemplate = isTemplate;
    }

    /**
	 * Used to get the width of the page
     */
    public long getPageWidth() {
        return mPageWidth;
    }

    /**
	 * Sets the width of the page
    */
    public void setPageWidth(long pageWidth) {
    	mPageWidth = pageWidth;
    }

    /**
     * Used to get the locked state of page
     */
    public boolean getPageLockedState() {
        return mPageLockedState;
    }

    public void setPageLockedState(boolean pageLockedState) {
    	mPageLockedState = pageLockedState;
    }

    /**
     * @return Returns the componentUrlPrefix.
     */
    public String getComponentUrlPrefix() {
        return mComponentUrlPrefix;
    }
    /**
     * @param componentUrlPrefix The componentUrlPrefix to set.
     */
    public void setComponentUrlPrefix(String componentUrlPrefix) {
        this.mComponentUrlPrefix = componentUrlPrefix;
    }

    /**
     * Returns the areaId. When this properties is not empty the current site request has to point to an area and insert the
     * component only in this area
     */
    public String getAreaId() {
    	return mAreaId;
    }

    /**
     * Sets the areaId.When this properties is not empty the current site request has to point to an area and insert the
     * component only in this area
     *
     * @param  areaId -
     */
    public void setAreaId(String areaId) {
    	mAreaId = areaId;
    }

    /**
     * Returns the areaIndex. When this areaId properties is  not empty the areaIndex value indicate on an insertion area of the jsp
     */
    public int getAreaIndex() {
    	return mAreaIndex;
    }

    /**
     * Sets the areaIndex .When this areaId properties areaIndex value indicate on an insertion area of the jsp
    *
     * @param  areaIndex -
     */
    public void setAreaIndex(int areaIndex) {
    	mAreaIndex = areaIndex;
    }

    /**
     * @return variable specifying which preview mode is selected
     */
    public String getPreviewEditMode() {
        return mPreviewEditMode;
    }

    /**
     * @param mode Sets the current preview mode
     */
    public void setPreviewEditMode(String mode) {
        mPreviewEditMode = mode;
    }

    /**
     * Retrieve id of page being edited
     */
    public String getNodeId() {
      return mNodeId;
    }

    /**
     * Set node id of the page
     * @param nodeId
     */
    public void setNodeId(String nodeId) {
      mNodeId = nodeId;
    }

    /**
     * @return value indicating if OptimostEdit warnings are suppressed <code>true/false</code>
     */
    public boolean isOptimostEditWarningSuppressed() {
      return mIsOptimostEditWarningSuppressed;
    }

    /**
     * Used to control warnings OptimostEdit displays for page.
     */
    public void setIsOptimostEditWarningSuppressed(boolean isOptimostEditWarningSuppressed) {
      mIsOptimostEditWarningSuppressed = isOptimostEditWarningSuppressed;
    }

    /**
     * Returns the activeAreaId
     */
    public String getActiveAreaId() {
    	return mActiveAreaId;
    }

    /**
     * Sets the activeAreaId
     *
     * @param activeAreaId
     */
    public void setActiveAreaId(String activeAreaId) {
    	mActiveAreaId = activeAreaId;
    }

    /**
	 * See base class for details
	 */
	@Override
	public void reset(HttpServletRequest request) {

		// Only name, template flag and lock state are cleared. Area, node, mode and cached
		// component data keep their values.
		super.reset(request);

		mName = "";
		mIsTemplate = false;
		mPageLockedState = false;
	}


	/**
	 * Override toString to display member variables
	 *
	 * @return formated string displaying content form content of the bean
	 */
	@Override
	public String toString(){
		StringBuffer buff = new StringBuffer();
		buff.append(super.toString());

        buff.append("mName [" + mName + "]\n");
        buff.append("mIsTemplate [" + mIsTemplate + "]\n");
        buff.append("mAreaIndex [" + mAreaIndex + "]\n");
        buff.append("mAreaId [" + mAreaId + "]\n");

    	// This refills the component cache from the form, so calling toString has that side
    	// effect. It throws if any record is malformed.
    	String[] ids = getComponentIDs();
    	for (int i=0; i < ids.length; i++){
    		buff.append("\ncomponent: ").append(ids[i]);
    		buff.append("\n    width: ").append(getWidth(ids[i]));
    		buff.append("\n   height: ").append(getHeight(ids[i]));
    		buff.append("\n      top: ").append(getTop(ids[i]));
    		buff.append("\n     left: ").append(getLeft(ids[i]));
    		buff.append("\n");
    	}

		return buff.toString();
	}

    /**
     * getter for mIsUndo
     * @return true if operation processed is undo
     */
    public boolean getIsUndo() {
        return mIsUndo;
    }

    /**
     * setter for mIsUndo
     * @param isUndo indicates if operation processed is undo
     */
    public void setIsUndo(boolean isUndo) {
        this.mIsUndo = isUndo;
    }

    /**
     * getter for mIsRedo
     * @return true if operation processed is redo
     */
    public boolean getIsRedo() {
        return mIsRedo;
    }

    /**
     * setter for mIsRedo
     * @param isRedo indicates if the operation processed is redo
     */
    public void setIsRedo(boolean isRedo) {
        this.mIsRedo = isRedo;
    }

    /**
     * getter for mTranslationLocales
     * @return an array of locale codes
     */
    public String[] getTranslationLocales() {
      return mTranslationLocales;
    }

    /**
     * setter for mTranslationLocales
     * @param locales an array of locale-codes
     */
    public void setTranslationLocales(String[] locales) {
      this.mTranslationLocales = locales;
    }

}
