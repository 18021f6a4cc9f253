/*
 * Struts form bean for editing a component's properties. It carries editor options such as the
 * selected skin, default tab, preview and template flags, while the property values themselves sit
 * in the form-value store inherited from BasePropertiesForm. getReplicantPropertyIds reads that
 * store to collect every submitted id that shares a base id with a given one. Its own reset only
 * delegates to the superclass, so the option fields here keep their values across a reset.
 */
package com.melvaza.livesite.web.site.form;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class ComponentPropertiesForm extends BasePropertiesForm
{
   private static final long serialVersionUID = 1L;
   public static final String COMPONENT_PROPERTIES = "componentProperties";
   public static final String DATA_PROPERTIES = "dataProperties";

   private String mTypeOfProperties = "";
   private String mSelectedSkin = "";
   private boolean mIsComponentPreview = false;
   private boolean mIsTemplate = false;
   private boolean mCloseAfterUpdate = false;
   /**
    * Starts on the tab named "content" until a request or setter stores another.
    */
   private String mDefaultTab = "content";
   private boolean mIsInContextEdit = false;
   private String mPropertyIdList = "";
   private String mPropertyIdForJsonRepresentation = "";
   private boolean mIsEstudio = false;
   private String mExternalApp = "";

   public ComponentPropertiesForm()
   {
      super();
   }
   
   public ComponentPropertiesForm(Map form)
   {
      super(form);
   }
   
   public String getSelectedSkin()
   {
      return mSelectedSkin;
   }

   public void setSelectedSkin(String selectedSkin)
   {
      mSelectedSkin = selectedSkin;
   }
   
   public String getTypeOfProperties()
   {
      return mTypeOfProperties;
   }

   public void setTypeOfProperties(String typeOfProperties)
   {
      mTypeOfProperties = typeOfProperties;
   }
   
   public boolean getIsComponentPreview()
   {
      return mIsComponentPreview;
   }
   
   public void setIsTemplate(boolean isTemplate)
   {
      mIsTemplate = isTemplate;
   }
   
   public boolean getIsTemplate()
   {
      return mIsTemplate;
   }
   
   public void setIsComponentPreview(boolean isComponentPreview)
   {
      mIsComponentPreview = isComponentPreview;
   }
   
   public boolean getIsInContextEdit()
   {
      return mIsInContextEdit;
   }
   
   public void setIsInContextEdit(boolean isInContextEdit)
   {
      mIsInContextEdit = isInContextEdit;
   }

   public String getPropertyIdList()
   {
      return mPropertyIdList;
   }
   
   public void setPropertyIdList(String propertyIdList)
   {
      mPropertyIdList = propertyIdList;
   }
   
   public String getPropertyIdForJsonRepresentation()
   {
      return mPropertyIdForJsonRepresentation;
   }
   
   public void setPropertyIdForJsonRepresentation(
         String propertyIdForJsonRepresentation)
   {
      mPropertyIdForJsonRepresentation = propertyIdForJsonRepresentation;
   }
   
   public boolean getCloseAfterUpdate()
   {
      return mCloseAfterUpdate;
   }
   
   public void setCloseAfterUpdate(boolean closeAfterUpdate)
   {
      mCloseAfterUpdate = closeAfterUpdate;
   }
   
   public String getDefaultTab() {
      return mDefaultTab;
   }

   public void setDefaultTab(String defaultTab) {
      mDefaultTab = defaultTab;
   }

   public boolean getIsEstudio()
   {
      return mIsEstudio;
   }

   public void setIsEstudio(boolean isEstudio)
   {
      mIsEstudio = isEstudio;
   }

   public String getExternalApp()
   {
      return mExternalApp;
   }

   public void setExternalApp(String externalApp)
   {
      mExternalApp = externalApp;
   }

   @Override
   public void reset(ActionMapping mapping, HttpServletRequest request)
   {
      // Nothing declared in this class is restored here; only the inherited state is reset.
      super.reset(mapping, request);
   }

   /**
    * Get all property ids contained in the form values that belong to the same
    * replicant group as the given instance property id.
    * @param instancePropertyId Instance property id for which all replicants are to be found.
    * @return Sorted instance property ids
    */
   public SortedSet getReplicantPropertyIds(String instancePropertyId)
   {
      // A TreeSet orders ids as plain strings, so "text-10" comes before "text-2", and duplicate
      // ids collapse to one.
      SortedSet<String> set = new TreeSet<String>();
      // The greedy (.*) strips only the last dash-and-digits suffix: "text-3" gives "text",
      // "a-1-2" gives "a-1", and an id without such a suffix stays unchanged.
      String baseId = instancePropertyId.replaceFirst("(.*)\\-[0-9]+$", "$1");
      // Matches keys shaped like $PROPERTY_ID[base] or $PROPERTY_ID[base-N], in any letter case,
      // so the base id and all its numbered replicants are found together.
      Pattern pattern = Pattern.compile("\\$PROPERTY_ID\\[" + baseId + "(-[0-9]+)?\\]", Pattern.CASE_INSENSITIVE);
      Map<String,String[]> formValues = super.getFormValueArrays(pattern);
      for (String key: formValues.keySet())
      {
         // Unwraps each key to its inner id, e.g. "$PROPERTY_ID[text-2]" becomes "text-2"; the
         // greedy group reaches to the last closing bracket.
         set.add(key.replaceFirst("\\$PROPERTY_ID\\[(.*)\\]", "$1"));
      }
   
      return set;
   }
   
   @Override
   public String toString()
   {
      StringBuffer buff = new StringBuffer();

      // Appends these options after the inherited dump; the template, in-context-edit and
      // property-id fields are not written.
      buff.append(super.toString());
      buff.append("mTypeOfProperties[" + mTypeOfProperties + "]\n");
      buff.append("mSelectedSkin[" + mSelectedSkin + "]\n");
      
      buff.append("mIsComponentPreview[" + mIsComponentPreview + "]\n");
      buff.append("mCloseAfterUpdate[" + mCloseAfterUpdate + "]\n");
      buff.append("mDefaultTab[" + mDefaultTab + "]\n");
      buff.append("mIsEstudio[" + mIsEstudio + "]\n");
      buff.append("mExternalApp[" + mExternalApp + "]\n");

      return buff.toString();
   }
}
