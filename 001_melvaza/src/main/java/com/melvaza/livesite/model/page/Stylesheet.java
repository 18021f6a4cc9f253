package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.util.VPathHelper;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Contains the stylesheet information for either a component, a page layout, or a page.
 */
public class Stylesheet implements Serializable
{
   /** For Serializable interface. */
    static final long serialVersionUID = 1411683220944704582L;

   /** Stylesheet logger object. */
   protected static final Log LOGGER = LogFactory.getLog(Stylesheet.class);

   /** Reference to the parent component in the page-model hierarchy. */
   protected PageComponent mParent = null;

   /** Name of the stylesheet associated with a component. */
   private String mSkinName = "";

   /** The default stylesheet. */
   private boolean mIsDefault = false;

   /** Stylesheet - XSL for a component, a display layout for pages, XML for data. */
   protected StylesheetWrapper mXSL = null;
   
   /** Skin path of the skin. */
   protected String mSkinPath = null;

   /** Some skins are tied to specific page types - if not set then use is discretionary. */
   protected String mSkinPageType = "";
   
   /** Set if a skin requires a specific page layout - if not set then use is discretionary. */
   protected String mSkinRequiredPageLayout = "";
   
   /** Set if the skin is precompiled - false if the skin is interpreted at runtime. */
   protected String mPrecompiledSkin = "";   
   
   /** Set the skin rendering engine. */
   protected String mSkinRenderingEngine = "xsl";   
   
   /** Determines the HTTP "Content-Type" header. */
   protected String mSkinContentType = "text/html";
   
   /** Pre-render Data State. */
   protected Long mPrerenderDataState = Long.valueOf(0);

   /** Default content type. */
   private static final String DEFAULT_CONTENT_TYPE = "text/html";  

   /** Required page layout name attribute. */
   public final static String REQUIRED_PAGE_LAYOUT = "RequiredPageLayout";
   
   /** Include XML stylesheet node name. */
   public final static String XSL_INCLUDE = "xsl:include";

   /** The constant name of stylesheet used for external file skins. */
   public final static String FILE_WRAPPER_SKIN_NAME = "IW_COMP_SKIN_FILE_WRAPPER";

   /**
    * Default constructor.
    */   
   public Stylesheet()
   {
   }

   /**
    * Copy constructor.
    * @param o the stylesheet used for copy
    */
   public Stylesheet(Stylesheet o)
   {
      // The parent reference is not copied, so a copy starts detached with a null parent until
      // setComponent is called.
      mSkinName            = o.mSkinName;
      mIsDefault           = o.mIsDefault;
      mSkinPageType        = o.mSkinPageType;
      mSkinContentType     = o.mSkinContentType;
      mSkinRequiredPageLayout  = o.mSkinRequiredPageLayout;
      mSkinRenderingEngine = o.mSkinRenderingEngine;      
      mPrecompiledSkin     = o.mPrecompiledSkin;
      mSkinPath            = o.mSkinPath;
      mPrerenderDataState  = o.mPrerenderDataState;
      // A new wrapper is built from the source's wrapper, so the copy does not share the source's
      // StylesheetWrapper instance.
      mXSL                 = new StylesheetWrapper(o.mXSL);
   } 
   
   /**
    * Simple factory method for creating a file wrapper stylesheet.
    * A file wrapper stylesheet is a stylesheet which tunnels the component to WA for processing.
    * @param skinPath the skin path
    * @param renderingEngine the rendering engine
    * @return the file wrapper stylesheet
    */
   public static Stylesheet createFileWrapperStylesheet(String skinPath, String renderingEngine)
   {
      // The stored path is the relative form returned by VPathHelper, not the path passed in.
      String waSkinPath = VPathHelper.getInstance().getRelativeVPath(skinPath);
      Stylesheet stylesheet = new Stylesheet();
      stylesheet.setSkinName(FILE_WRAPPER_SKIN_NAME);
      // Setting any non-null path is what makes isSkinFileWrapper return true for this stylesheet.
      stylesheet.setSkinPath(waSkinPath);
      stylesheet.setSkinRenderingEngine(renderingEngine);
      // getXSL dereferences mXSL, which is null on a new Stylesheet, so some text must be set here
      // for getXSL to work.
      stylesheet.setXSL("Select a valid display view file.");
      return stylesheet;
   }

   /**
    * Gets the parent.
    *
    * @return the component
    */
   public PageComponent getComponent()
   {
      return mParent;
   }

   /**
    * Sets the parent.
    *
    * @param pageComponent the page component
    */
   public void setComponent(PageComponent pageComponent)
   {
      mParent = pageComponent;
   }

   /**
    * Gets the skin name.
    *
    * @return skinName
    */
   public String getSkinName()
   {
      return mSkinName;
   }

   /**
    * Sets the skin name.
    *
    * @param skinName the skin name
    */
   public void setSkinName(String skinName)
   {
      mSkinName = skinName;
   }

   /**
    * Gets the checks if is default.
    *
    * @return boolean
    */
   public boolean getIsDefault()
   {
      return mIsDefault;
   }

   /**
    * Sets the checks if is default.
    *
    * @param isDefault the checks if is default
    */
   public void setIsDefault(boolean isDefault)
   {
      mIsDefault = isDefault;
   }

   /**
    * Gets the stylesheet.
    *
    * @return String
    */
   public String getXSL()
   {
      // Precondition: mXSL must have been set by setXSL, the copy constructor or the file wrapper
      // factory; on a default-constructed instance this throws NullPointerException.
      return mXSL.getStylesheet();
   }

   /**
    * Sets the stylesheet.
    *
    * @param xsl the stylesheet
    */
   public void setXSL(String xsl)
   {
      mXSL = new StylesheetWrapper(xsl, true);
   }

   /**
    * Checks if is skin file wrapper.
    *
    * @return the boolean
    */
   public Boolean isSkinFileWrapper()
   {
     // Any non-null path counts, including an empty string; only null means the skin is not a file
     // wrapper.
     return (null != mSkinPath);
   }

   /**
    * Get string representation of stylesheet.
    * @param deferXML flag the method to omit output of the contained XML string so that the output
    * can be done by the caller.
    * @return stylesheet as string
    */
   public String toString(boolean deferXML)
   {
      StringBuffer buff = new StringBuffer();

      buff.append("mSkinName=[").append(mSkinName).append("]\n");
      buff.append("mSkinPageType=[").append(mSkinPageType).append("]\n");
      buff.append("mSkinContentType=[").append(mSkinContentType).append("]\n");
      buff.append("mSkinRequiredPageLayout=[").append(mSkinRequiredPageLayout).append("]\n");      
      
      buff.append("mSkinRenderingEngine=[").append(mSkinRenderingEngine).append("]\n");
      buff.append("mIsDefault=[").append(mIsDefault).append("]\n");      
      buff.append("mPrecompiledSkin=[").append(mPrecompiledSkin).append("]\n");         
      buff.append("mSkinPath=[").append(mSkinPath).append("]\n");  
      buff.append("mPrerenderDataState=[").append(mPrerenderDataState).append("]\n");  
      
      if(!deferXML){
         buff.append("******************************************************************\n");
         buff.append("******************************************************************\n");
         // A null mXSL is appended as the text "null".
         buff.append("Stylesheet\n").append(mXSL).append("\n");
         buff.append("******************************************************************\n");
         buff.append("******************************************************************\n");
      }
      return buff.toString();
   }

   /** (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      // Includes the full stylesheet text between the star separator lines.
      return toString(false);
   }

   /**
    * Gets the skin page type.
    *
    * @return the skin page type
    */
   public String getSkinPageType()
   {
      return mSkinPageType;
   }

   /**
    * Sets the skin page type.
    *
    * @param skinPageType the skin page type
    */
   public void setSkinPageType(String skinPageType)
   {
      // Both null and the literal text "null" are stored as an empty string, so the getter never
      // returns null.
      mSkinPageType = (null == skinPageType || skinPageType.equals("null")) ? "" : skinPageType;
   }

   /**
    * Gets the skin page layout.
    *
    * @return the skin page layout
    */
   public String getSkinRequiredPageLayout()
   {
      return mSkinRequiredPageLayout;
   }

   /**
    * Sets the skin page layout.
    *
    * @param skinRequiredPageLayout the skin page layout
    */
   public void setSkinRequiredPageLayout(String skinRequiredPageLayout)
   {
      // Same normalisation as the page type: null or "null" becomes an empty string.
      mSkinRequiredPageLayout = (null == skinRequiredPageLayout || skinRequiredPageLayout.equals("null")) ? "" : skinRequiredPageLayout;
   }

   /**
    * Gets the skin content type.
    *
    * @return the skin content type
    */
   public String getSkinContentType()
   {
      return mSkinContentType;
   }

   /**
    * Sets the skin content type.
    *
    * @param skinContentType the skin page type
    */
   public void setSkinContentType(String skinContentType)
   {
      // Unlike the other normalised setters, an unset content type falls back to
      // DEFAULT_CONTENT_TYPE rather than to an empty string.
      mSkinContentType = (null == skinContentType || skinContentType.equals("null")) ? DEFAULT_CONTENT_TYPE : skinContentType;
      
   }
   
   /**
    * Gets the skinRenderingEngine.
    *
    * @return the skinRenderingEngine
    */
   public String getSkinRenderingEngine()
   {
      return mSkinRenderingEngine;
   }

   /**
    * Sets the skinRenderingEngine.
    *
    * @param renderingEngine the rendering engine
    */
   public void setSkinRenderingEngine(String renderingEngine)
   {
      // No normalisation here, so null is stored as given.
      mSkinRenderingEngine = renderingEngine;
   }
   
   /**
    * Gets the precompiledSkin.
    *
    * @return the precompiledSkin
    */
   public String getPrecompiledSkin()
   {
      return mPrecompiledSkin;
   }

   /**
    * Sets the precompiledSkin.
    *
    * @param precompiledSkin the precompiled skin
    */
   public void setPrecompiledSkin(String precompiledSkin)
   {
      mPrecompiledSkin = precompiledSkin;
   }
   
   
   /**
    * Gets the skin path of the skin.
    * 
    * @return the skin path of the skin
    */
   public String getSkinPath()
   {
      return mSkinPath;
   }
   
   /**
    * Sets the skin path of the skin.
    * 
    * @param skinPath the skin path of the skin
    */
   public void setSkinPath(String skinPath)
   {
      // Passing null turns this back into a non file wrapper skin.
      mSkinPath = skinPath;
   }   
   
    /**
    * Gets the PrerenderDataState.
    *
    * @return the PrerenderDataState
    */
   public Long getPrerenderDataState()
   {
      return mPrerenderDataState;
   }

   /**
    * Sets the PrerenderDataState.
    *
    * @param prerenderDataState the prerender data state
    */
   public void setPrerenderDataState(Long prerenderDataState)
   {
      // Null is accepted and stored; toString then prints "null".
      mPrerenderDataState = prerenderDataState;
   }
}
