package com.melvaza.livesite.web.site.form;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Component properties form bean
 */
public class ComponentPropertiesForm extends BasePropertiesForm {

  /**
   * The serialVersionUID stays fixed so that serialized instances of this form stay compatible
   * while its fields are unchanged.
   */
  private static final long serialVersionUID = 1L;

  public static final String COMPONENT_PROPERTIES = "componentProperties";
  public static final String DATA_PROPERTIES = "dataProperties";

  // Tab constants
  public static final String APPEARANCE = "appearance";

  /**
   * Empty by default. The COMPONENT_PROPERTIES and DATA_PROPERTIES constants above are the named
   * values this class defines for this field.
   */
  private String mTypeOfProperties = "";

  // content controls for changing the skin of the component
  private String mSelectedSkin = "";
  private String mSelectedSkinPath = "";
  private String mSelectedSkinPathRenderingEngine = "";//Path used for rendering on Rendering(invocation) Engine
  private String mSelectedDcrSkinPathRenderingEngine = ""; //Dcr Path used for rendering on Rendering(invocation) Engine
  /**
   * Skin type starts as "embedded" rather than empty, so callers that never set it still see a
   * concrete type.
   */
  private String mSelectedSkinType = "embedded";
  private boolean mIsComponentPreview = false;
  private boolean mIsTemplate = false;
  private boolean mCloseAfterUpdate = false;
  private String mDefaultTab = "content";
  private boolean mIsInContextEdit = false;
  private String mPropertyIdList = "";
  private String mPropertyIdForJsonRepresentation = "";

  /** Indicates whether component is in an eStudio environment */
  private boolean mIsEstudio = false;
  private String mExternalApp = "";

  //Child Component properties
  private boolean mIsDynamicDCRComponent = false;
  /**
   * Unlike the other string fields this one starts as null, so readers must handle null as well as
   * empty.
   */
  private String mPresentaionTemplatePaths = null;
  
  private boolean mIsBrowseSelected = false;

  /** Constructor */
  public ComponentPropertiesForm() {
    super();
  }

  /**
   * Constructor
   *
   * @param form
   */
  @SuppressWarnings("unchecked")
  public ComponentPropertiesForm(Map form) {
    super(form);
  }

  /**
   * @return mSelectedSkin
   */
  public String getSelectedSkin() {
    return mSelectedSkin;
  }

  public void setSelectedSkin(String selectedSkin) {
    mSelectedSkin = selectedSkin;
  }

  /**
   * @return mTypeOfProperties
   */
  public String getTypeOfProperties() {
    return mTypeOfProperties;
  }

  public void setTypeOfProperties(String typeOfProperties) {
    mTypeOfProperties = typeOfProperties;
  }

  /** @return Returns the isPreview. */
  public boolean getIsComponentPreview() {
    return mIsComponentPreview;
  }

  /**
   * need to check if the request is coming from form or template view
   */
  public void setIsTemplate(boolean isTemplate) {
    mIsTemplate = isTemplate;
  }

  public boolean getIsTemplate() {
    return mIsTemplate;
  }

  /**
   * @param isPreview The isPreview to set.
   */
  public void setIsComponentPreview(boolean isPreview) {
    mIsComponentPreview = isPreview;
  }

  /** @return Returns the isInContextEdit. */
  public boolean getIsInContextEdit() {
    return mIsInContextEdit;
  }

  /**
   * @param isInContextEdit The isInContextEdit to set.
   */
  public void setIsInContextEdit(boolean isInContextEdit) {
    mIsInContextEdit = isInContextEdit;
  }

  public String getPropertyIdList() {
    return mPropertyIdList;
  }

  public void setPropertyIdList(String propertyIdList) {
    mPropertyIdList = propertyIdList;
  }

  public String getPropertyIdForJsonRepresentation() {
      return mPropertyIdForJsonRepresentation;
}

  public void setPropertyIdForJsonRepresentation(String propertyIdForJsonRepresentation) {
      mPropertyIdForJsonRepresentation = propertyIdForJsonRepresentation;
  }

  /**
   * This method used to check whether properties page must be close or not.
   * 
   * @return true if the properties page should be closed after update
   */
  public boolean getCloseAfterUpdate() {
    return mCloseAfterUpdate;
  }

  /**
   * @param closeAfterUpdate true if the properties page should be closed after update
   */
  public void setCloseAfterUpdate(boolean closeAfterUpdate) {
    mCloseAfterUpdate = closeAfterUpdate;
  }

  /**
   * Returns the default tab to display most recent visited tab in properties window
   *
   * @return Last visited tab
   */
  public String getDefaultTab() {
    return mDefaultTab;
  }

  /**
   * Sets the default tab to last visited tab for properties window
   *
   * @param defaultTab-
   *          Tab needs to be set as default
   */
  public void setDefaultTab(String defaultTab) {
    mDefaultTab = defaultTab;
  }

  /**
   * Returns true if component is in an eStudio environment
   *
   * @return true if component is in an eStudio environment
   */
  public boolean getIsEstudio() {
    return mIsEstudio;
  }

  /**
   * Sets the flag indicating whether component is in an eStudio environment
   *
   *  @param isEstudio - true if component is in an eStudio environment
   */
  public void setIsEstudio(boolean isEstudio) {
    mIsEstudio = isEstudio;
  }

  /** @return Returns the curExternalApp. */
  public String getExternalApp() {
    return mExternalApp;
  }
  /**
   * @param curExternalApp -
   *          Represents the external application that calls the rendering
   */
  public void setExternalApp(String curExternalApp) {
      mExternalApp = curExternalApp;
  }

  /** @return mSelectedSkinType */
  public String getSelectedSkinType() {
    return mSelectedSkinType;
  }

  /**
   * @param selectedSkinType -
   *          type of the skin, e.g. embedded
   */
  public void setSelectedSkinType(String selectedSkinType) {
    mSelectedSkinType = selectedSkinType;
  }

  /** @return mSelectedSkinPath */
  public String getSelectedSkinPath() {
    return mSelectedSkinPath;
  }

  public void setSelectedSkinPath(String selectedSkinPath) {
    mSelectedSkinPath = selectedSkinPath;
  }

  /**
   * @return mSelectedSkinPathRenderingEngine
   */
  public String getSelectedSkinPathRenderingEngine() {
    return mSelectedSkinPathRenderingEngine;
  }

  public void setSelectedSkinPathRenderingEngine(String selectedSkinPathRenderingEngine) {
    mSelectedSkinPathRenderingEngine = selectedSkinPathRenderingEngine;
  }

  public void setSelectedDcrSkinPathRenderingEngine(String selectedDcrSkinPathRenderingEngine) {
    mSelectedDcrSkinPathRenderingEngine = selectedDcrSkinPathRenderingEngine;
  }

  /**
   * @return mSelectedDcrSkinPathRenderingEngine
   */
  public String getSelectedDcrSkinPathRenderingEngine() {
    return mSelectedDcrSkinPathRenderingEngine;
  }

  /** See base class for details */
  @Override
  public void reset(HttpServletRequest request) {

    // Only the base class state is reset here. The fields of this class keep their values across a
    // reset.
    super.reset(request);

  }

  /**
   * Finds every replicant of a property in the submitted form, where a replicant id is a base id
   * plus an optional "-N" suffix. The result is a sorted set of the ids inside the brackets, with
   * duplicates collapsed. A null argument throws a NullPointerException.
   */
  public SortedSet getReplicantPropertyIds(String instancePropertyId) {

    SortedSet<String> replicantIds = new TreeSet<String>();
    // The greedy group strips only the last numeric suffix. For example, "title-3" becomes "title"
    // and "a-1-2" becomes "a-1". An id without a suffix is used unchanged.
    String baseId = instancePropertyId.replaceFirst("(.*)\\-[0-9]+$", "$1");

    // Matches keys such as "$PROPERTY_ID[title]" and "$PROPERTY_ID[TITLE-12]", ignoring case. The
    // suffix group is optional, so the base property itself is included.
    Pattern mPattern = Pattern.compile(
        "\\$PROPERTY_ID\\[" + Pattern.quote(baseId) + "(-[0-9]+)?"
        + "\\]", Pattern.CASE_INSENSITIVE);

    Map<String, String[]> formValues = super.getFormValueArrays(mPattern);

    for (String key : formValues.keySet()) {
      // Keeps only the text between the brackets. The set orders it as plain strings, so
      // "title-10" sorts before "title-2".
      replicantIds.add(key.replaceFirst(
          "\\$PROPERTY_ID\\[" + "(.*)" + "\\]"
          , "$1"));
    }

    return replicantIds;

  }

  //	Child Component related Methods
  public void setIsDynamicDCRComponent(boolean isDynamicDcrComponent) {
    mIsDynamicDCRComponent = isDynamicDcrComponent;
  }

  public boolean isDynamicDcrComponent() {
    return mIsDynamicDCRComponent;
  }
  
  public void setIsBrowseSelected(boolean isBrowseSelected) {
    mIsBrowseSelected = isBrowseSelected;
  }

  public boolean isBrowseSelected() {
    return mIsBrowseSelected;
  }
  
  public void setPresentaionTemplatePaths(String presentationMap) {
    mPresentaionTemplatePaths = presentationMap;
  }

  public String getPresentaionTemplatePaths() {
    return mPresentaionTemplatePaths;
  }

  public String getVariantId() {
    // Returns the first submitted value of the "variantId" form field.
    return super.getFirstFormValue("variantId");
  }


  /**
   * Override toString to display member variables
   * @return formated string displaying content form content of the bean
   */
  @Override
  public String toString() {
    // Lists the base class output followed by a subset of this form's fields. The DCR skin path,
    // template, in-context, property-id and child-component fields are not included.
    StringBuffer buff = new StringBuffer();
    buff.append(super.toString());
    buff.append("mTypeOfProperties[" + mTypeOfProperties + "]\n");
    buff.append("mSelectedSkinType[" + mSelectedSkinType + "]\n");
    buff.append("mSelectedSkin[" + mSelectedSkin + "]\n");
    buff.append("mSelectedSkinPath[" + mSelectedSkinPath + "]\n");
    buff.append("mSelectedSkinPathRenderingEngine[" + mSelectedSkinPathRenderingEngine + "]\n");
    buff.append("mIsComponentPreview[" + mIsComponentPreview + "]\n");
    buff.append("mCloseAfterUpdate[" + mCloseAfterUpdate + "]\n");
    buff.append("mDefaultTab[" + mDefaultTab + "]\n");
    buff.append("mIsEstudio[" + mIsEstudio + "]\n");
    buff.append("mExternalApp[" + mExternalApp + "]\n");

    return buff.toString();
  }
}
