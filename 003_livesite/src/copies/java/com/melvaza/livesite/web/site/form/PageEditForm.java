/*
 * Dynamic Struts form for the page editor. Component placements arrive as the multi-valued form
 * entry "c", one comma-separated record per component. getComponentIDs splits those records,
 * returns the ids in submitted order and caches each record by id in
 * mComponentContainerProperties. The per-id getters such as getWidth and getTop read and parse
 * fields from that cache, so getComponentIDs must be called on the instance before any of them.
 * The remaining fields are page-level editor state set by Struts.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseDynamicForm;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class PageEditForm extends BaseDynamicForm
{
   private static final long serialVersionUID = 1L;
   /**
    * Cache filled only by getComponentIDs, keyed by component id, each value being the split
    * record; reset does not clear it, and a repeated call overwrites entries with the same id.
    */
   private Map mComponentContainerProperties = new HashMap();

   /**
    * Field positions within one record: "c7,300,200,10,20,1,50.5" means id c7, width 300, height
    * 200, top 10, left 20, z-index 1, width percent 50.5.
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
    * Starts as an empty array rather than null, so it can be iterated without a null check.
    */
   protected String[] mTranslationLocales = new String[0];

   public String[] getComponentIDs()
   {
      // The values come from the inherited form-value store under the key "c"; each element is one
      // component record.
      String[] values = getFormValueArray("c");
      String componentData[];
      String componentIDs[] = new String[values.length];

      for (int i=0; i<values.length; i++)
      {
         // String.split drops trailing empty fields, so a record like "c7,300,,," yields only two
         // entries, and a later getter indexing past them throws ArrayIndexOutOfBoundsException.
         componentData = values[i].split(",");
         componentIDs[i] = componentData[COMPONENT_ID];
         // A repeated id appears twice in the returned array, but the map keeps only the later
         // record.
         mComponentContainerProperties.put(componentData[COMPONENT_ID], componentData);
      }
         
      return componentIDs;
   }
   
   public long getWidth(String componentID)
   {
      // An id never cached by getComponentIDs gives null here and a NullPointerException on
      // indexing; a non-integer field such as "300px" makes parseLong throw NumberFormatException.
      String[] componentData =  (String[]) mComponentContainerProperties.get(componentID);
      return Long.parseLong(componentData[WIDTH]);
   }
   
   public long getHeight(String componentID)
   {
      String[] componentData =  (String[]) mComponentContainerProperties.get(componentID);
      return Long.parseLong(componentData[HEIGHT]);
   }

   public long getTop(String componentID)
   {
      String[] componentData =  (String[]) mComponentContainerProperties.get(componentID);
      return Long.parseLong(componentData[TOP]);
   }

   public long getLeft(String componentID)
   {
      String[] componentData =  (String[]) mComponentContainerProperties.get(componentID);
      return Long.parseLong(componentData[LEFT]);
   }

   public long getZIndex(String componentID)
   {
      String[] componentData =  (String[]) mComponentContainerProperties.get(componentID);
      return Long.parseLong(componentData[Z_INDEX]);
   }
   
   public double getWidthPercent(String componentID)
   {
      String[] componentData =  (String[]) mComponentContainerProperties.get(componentID);
      // Parsed as a double, so a fractional value such as "50.5" is accepted, unlike the long
      // fields.
      return Double.parseDouble(componentData[WIDTHPERCENT]);
   }
   
   public String getName()
   {
      return mName;
   }

   public void setName(String name)
   {
      mName = name;
   }

   public boolean getIsTemplate()
   {
      return mIsTemplate;
   }
   
   public void setIsTemplate(boolean isTemplate)
   {
      mIsTemplate = isTemplate;
   }

   public long getPageWidth()
   {
      return mPageWidth;
   }

   public void setPageWidth(long pageWidth)
   {
      mPageWidth = pageWidth;
   }

   public boolean getPageLockedState()
   {
      return mPageLockedState;
   }
   
   public void setPageLockedState(boolean pageLockedState)
   {
      mPageLockedState = pageLockedState;
   }
   
   public String getComponentUrlPrefix()
   {
      return mComponentUrlPrefix;
   }
   
   public void setComponentUrlPrefix(String componentUrlPrefix)
   {
      mComponentUrlPrefix = componentUrlPrefix;
   }

   public String getAreaId()
   {
      return mAreaId;
   }

   public void setAreaId(String areaId)
   {
      mAreaId = areaId;
   }

   public int getAreaIndex()
   {
      return mAreaIndex;
   }

   public void setAreaIndex(int areaIndex)
   {
      mAreaIndex = areaIndex;
   }

   public String getPreviewEditMode()
   {
      return mPreviewEditMode;
   }
   
   public void setPreviewEditMode(String mode)
   {
      mPreviewEditMode = mode;
   }

   public String getNodeId()
   {
      return mNodeId;
   }

   public void setNodeId(String nodeId)
   {
      mNodeId = nodeId;
   }

   public boolean isOptimostEditWarningSuppressed()
   {
      return mIsOptimostEditWarningSuppressed;
   }

   public void setIsOptimostEditWarningSuppressed(
      boolean isOptimostEditWarningSuppressed)
   {
      mIsOptimostEditWarningSuppressed = isOptimostEditWarningSuppressed;
   }

   public String getActiveAreaId()
   {
      return mActiveAreaId;
   }

   public void setActiveAreaId(String activeAreaId)
   {
      mActiveAreaId = activeAreaId;
   }

   @Override
   public void reset(ActionMapping mapping, HttpServletRequest request) 
   {
      // Only the name, template flag and lock state go back to defaults; area, node, undo/redo,
      // locales and the component cache keep their values.
      super.reset(mapping, request);
   
      mName = "";
      mIsTemplate = false;
      mPageLockedState = false;
   }

   @Override
   public String toString()
   {
      StringBuffer buff = new StringBuffer();

      buff.append(super.toString());
      buff.append("mName [" + mName + "]\n");
      buff.append("mIsTemplate [" + mIsTemplate + "]\n");
      buff.append("mAreaIndex [" + mAreaIndex + "]\n");
      buff.append("mAreaId [" + mAreaId + "]\n");

      // Calling getComponentIDs here refills the cache as a side effect, which the getters below
      // depend on; z-index and width percent are not printed.
      String[] componentIDs = getComponentIDs();

      for (int i = 0; i < componentIDs.length; i++)
      {
         buff.append("\ncomponent: ").append(componentIDs[i]);
         buff.append("\n    width: ").append(getWidth(componentIDs[i]));
         buff.append("\n   height: ").append(getHeight(componentIDs[i]));
         buff.append("\n      top: ").append(getTop(componentIDs[i]));
         buff.append("\n     left: ").append(getLeft(componentIDs[i]));
         buff.append("\n");
      }

      return buff.toString();
   }
   
   public boolean getIsUndo()
   {
      return mIsUndo;
   }

   public void setIsUndo(boolean isUndo)
   {
      mIsUndo = isUndo;
   }

   public boolean getIsRedo()
   {
      return mIsRedo;
   }

   public void setIsRedo(boolean isRedo)
   {
      mIsRedo = isRedo;
   }
   
   public String[] getTranslationLocales()
   {
      return mTranslationLocales;
   }
   
   public void setTranslationLocales(String[] locales)
   {
      mTranslationLocales = locales;
   }
}
