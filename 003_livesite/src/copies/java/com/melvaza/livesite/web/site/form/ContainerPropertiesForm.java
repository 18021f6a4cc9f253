/*
 * Struts form bean holding the layout settings of one container: absolute size or percent width,
 * position, background colour, cache time, the component id it holds, two vpaths and editor flags.
 * Struts fills it through the setters. reset first resets the inherited single-id state and then
 * puts most fields back to the defaults their initializers give. toString lists the values for
 * logging.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseSingleIDForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class ContainerPropertiesForm extends BaseSingleIDForm
{
   private static final long serialVersionUID = 1L;
   /**
    * Width is held both as an absolute number and as a percentage, next to a width type string
    * that starts as "absolute"; this class never reads one to choose the other.
    */
   private long mWidth = 0;
   private double mWidthPercent = 0;
   private long mHeight = 0;
   private String mWidthType = "absolute";
   private String mHeightType = "absolute";
   private long mTop = 0;
   private long mLeft = 0;
   private String mBackgroundColor = "";
   private long mCacheTime = 0;
   /**
    * The component id is kept as a string; "0" is the default here and in reset.
    */
   private String mComponentID = "0";
   private String mVpath = "";
   private String mSiteVpath = "";
   private boolean mCloseAfterUpdate = false;
   private String mJavascriptCallback = "";
   private boolean mIsLocked = false;
   private long mPageWidth = 0;
   private boolean mIsEstudio = false;
   private String mExternalApp = "";

   public void setPageWidth(long pageWidth)
   {
       mPageWidth = pageWidth;
   }
   
   public long getPageWidth()
   {
       return mPageWidth;
   }
   
   public void setWidth(long width)
   {
      mWidth = width;
   }
   
   public long getWidth()
   {
      return mWidth;
   }
   
   public void setWidthPercent(double widthPercent)
   {
      mWidthPercent = widthPercent;
   }
   
   public double getWidthPercent()
   {
      return mWidthPercent;
   }
   
   public void setHeight(long height)
   {
      mHeight = height;
   }
   
   public long getHeight()
   {
      return mHeight;
   }
   
   public void setHeightType(String heightType)
   {
      mHeightType = heightType;
   }
   
   public String getHeightType()
   {
      return mHeightType;
   }
   
   public void setWidthType(String widthType)
   {
      mWidthType = widthType;
   }
   
   public String getWidthType()
   {
      return mWidthType;
   }
   
   public void setTop(long top)
   {
      mTop = top;
   }
   
   public long getTop()
   {
      return mTop;
   }

   public void setLeft(long left)
   {
      mLeft = left;
   }
   
   public long getLeft()
   {
      return mLeft;
   }
   
   public void setBackgroundColor(String backgroundColor)
   {
      mBackgroundColor = backgroundColor;
   }
   
   public String getBackgroundColor()
   {
      return mBackgroundColor;
   }
   
   public void setCacheTime(long cacheTime)
   {
      mCacheTime = cacheTime;
   }
   
   public long getCacheTime()
   {
      return mCacheTime;
   }
   
   public void setComponentID(String componentID)
   {
      mComponentID = componentID;
   }
   
   public String getComponentID()
   {
      return mComponentID;
   }
   
   public String getVpath() 
   {
      return mVpath;
   }
   
   public void setVpath(String vpath) 
   {
      mVpath = vpath;
   }
   
   public boolean getCloseAfterUpdate()
   {
      return mCloseAfterUpdate;
   }
   
   public void setCloseAfterUpdate(boolean closeAfterUpdate)
   {
      mCloseAfterUpdate = closeAfterUpdate;
   }

   public String getSiteVpath()
   {
      return mSiteVpath;
   }

   public void setSiteVpath(String siteVpath)
   {
      mSiteVpath = siteVpath;
   }
   
   /**
    * By JavaBeans naming the boolean property is "locked", so request parameters and page tags
    * must use that name rather than "isLocked".
    */
   public boolean isLocked()
   {
      return mIsLocked;
   }
   
   public void setLocked(boolean isLocked)
   {
      mIsLocked = isLocked;
   }

   public String getJavascriptCallback()
   {
      return mJavascriptCallback;
   }

   public void setJavascriptCallback(String javascriptCallback)
   {
      mJavascriptCallback = javascriptCallback;
   }

   /**
    * Unlike isLocked, this flag uses a get-prefixed getter with setter setIsEstudio, giving the
    * bean property name "isEstudio".
    */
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
      // The inherited reset runs first, then this class's defaults are applied on top.
      super.reset(mapping, request);
   
      // The width and height types, the JavaScript callback and the page width are not reset, so
      // they keep whatever the last request or setter stored.
      mWidth = 0;
      mWidthPercent = 0;
      mHeight = 0;
      mTop = 0;
      mLeft = 0;
      mBackgroundColor = "";
      mCacheTime = 0;
      mComponentID = "0";
      mVpath = "";
      mSiteVpath = "";
      mCloseAfterUpdate = false;
      mIsLocked = false;
      mIsEstudio = false;
      mExternalApp = "";
   }
   
   @Override
   public String toString()
   {
      // Builds a line-per-field dump after the inherited one, headed by the runtime class name so
      // subclasses are labelled by their own name; width percent, the two types, the callback,
      // page width and the estudio flag are left out.
      StringBuffer buff = new StringBuffer();

      buff.append(super.toString());
      buff.append("[" + getClass().getName() + "]\n");
      buff.append("mWidth[" + mWidth  + "]\n");
      buff.append("Height[" + mHeight + "]\n");
      buff.append("mTop[" + mTop + "]\n");
      buff.append("mLeft[" + mLeft+ "]\n");
      buff.append("mBackgroundColor[" + mBackgroundColor + "]\n");
      buff.append("mCacheTime[" + mCacheTime + "]\n");
      buff.append("mComponentID[" + mComponentID + "]\n");
      buff.append("mVpath[" + mVpath + "]\n");
      buff.append("mSiteVpath [" + mSiteVpath + "]\n");
      buff.append("mCloseAfterUpdate[" + mCloseAfterUpdate + "]\n");
      buff.append("mIsLocked[" + mIsLocked + "]\n");
      buff.append("mExternalApp[" + mExternalApp + "]\n");

      return buff.toString();
   }
}
