package com.melvaza.livesite.web.tree.form;

import com.melvaza.livesite.common.web.form.BaseJsonForm;
import com.melvaza.livesite.json.JsonConfig;

public class CSFileTreeForm extends BaseJsonForm
{

   /** Serial version ID */
   private static final long serialVersionUID = 1L;

   protected String          mVpath;

   protected String[]          mContentTypes;
   
   /**
    * Stays "TeamSite" until setSegmentType is called.
    */
   protected String mSegmentType="TeamSite";

   protected JsonConfig getJsonConfig()
   {
      return null;
   }

   public String getVpath()
   {
      return mVpath;
   }

   public void setVpath(String vpath)
   {
      // The vpath is stored as given, so getVpath returns the same text, e.g. "a&b" comes
      // back as "a&b". A null vpath stays null.
      this.mVpath = vpath;
   }

   public String[] getContentTypes()
   {
      return mContentTypes;
   }

   public void setContentTypes(String[] contentTypes)
   {
      mContentTypes = contentTypes;
   }

   public String getSegmentType()
   {
      return mSegmentType;
   }

   /**
    * 
    * @param mSegmentType
    *           the segment type
    */
   public void setSegmentType(String mSegmentType)
   {
      this.mSegmentType = mSegmentType;
   }

}
