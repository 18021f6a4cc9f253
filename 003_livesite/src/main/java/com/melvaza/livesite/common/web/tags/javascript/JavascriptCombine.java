package com.melvaza.livesite.common.web.tags.javascript;

import EDU.oswego.cs.dl.util.concurrent.Mutex;
import EDU.oswego.cs.dl.util.concurrent.SyncSet;

import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.common.security.Checksum;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.common.web.tags.MessageResourceTag;
import com.melvaza.livesite.system.Version;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A LiveSite Web Application Framework tag for creating javascript
 * combined pages.
 */
public class JavascriptCombine extends MessageResourceTag
{
  // Our unique version ID.
  private static final long serialVersionUID = 1L;
  private static final boolean CACHE_AND_COMBINE = true;

  protected static final Log LOGGER  = LogFactory.getLog(JavascriptCombine.class);
  
  private static final String LS_JS_FOLDER = "/livesite/javascript";
  private static final String LS_COMBINE_OUTPUT_FOLDER = "/combine-output/";
  private static final String OUTPUT_FOLDER = LS_JS_FOLDER+LS_COMBINE_OUTPUT_FOLDER;
  
  /**
   * Set only by a successful init. While false, every combine tag references its scripts
   * individually.
   */
  private static boolean mIsInited = false;
  protected static File mWebRoot = null;
  protected static File mCombineRoot = null;

  /**
   * Part of every cache key, so keys from an earlier server run never match.
   */
  protected static final Date SERVER_START_TIME = new Date();

  /**
   * Context-relative script paths in insertion order. Both their order and their content feed the
   * cache key.
   */
  protected List<String> mPageGroup = new LinkedList<String>();
  /**
   * Shared by all tags. It holds keys whose files were already combined, and its monitor
   * serializes file writes.
   */
  protected static SyncSet mResources = new SyncSet(new HashSet(), new Mutex());
  

  private boolean mIsCached = true;

  /**
   * indicates if this combine file is to be cached on the file system
   * @return <b>true</b>: if this tag is flagged as set for caching, <b>false</b> otherwise.
   */
  public boolean getCache(){return mIsCached;}

  /**
   * Sets whether the combined file is cached and reused for the same key.
   * @param isCached
   */
  public void setCache(boolean isCached) { this.mIsCached = isCached; }

  
  protected boolean mCombineEnabled = false;

  /**
   * indicates if this combine file is to be combined on the file system
   * <b>true</b>: if this tag is flagged as set for combining, <b>false</b> otherwise.
   */
  public boolean getCombine(){return mCombineEnabled;}
 
  
  /**
   * Sets whether the page references the combined file instead of the
   * individual script files.
   * @param combineFlag
   */
  public void setCombine(boolean combineFlag) { this.mCombineEnabled = combineFlag; }
  

  /**
   * Takes effect only if called before init. Otherwise init resolves the output folder through the
   * servlet context.
   */
  public static void setWebRoot(String webRoot)
  {
    mWebRoot = new File(webRoot);
    if(!mWebRoot.exists()){
      LOGGER.error("Web root does not exist: "+webRoot);
    }else if(LOGGER.isDebugEnabled()){
      LOGGER.debug("Setting combine web root to:"+webRoot);
    }
  }
    
  
  /**
   * Resets the output folder at startup: an existing folder is passed to deltree, and a missing
   * one is created. If creation fails, mIsInited stays false. createJsFile recreates the folder
   * later if it is missing.
   */
  public static void init(ServletContext context)
  {
    try
    {
      if(null != mWebRoot)
      {
        mCombineRoot =  new File(mWebRoot, OUTPUT_FOLDER);
      }
      else
      {
        String realPath = context.getRealPath(LS_JS_FOLDER) + LS_COMBINE_OUTPUT_FOLDER;
        mCombineRoot = new File(realPath);
      }
      if(LOGGER.isDebugEnabled())
      {
        LOGGER.debug("Combine output folder:"+mCombineRoot.getCanonicalPath());
      }
      if(mCombineRoot.exists())
      {
        FileUtil.deltree(mCombineRoot);
      }
      else if(!mCombineRoot.mkdirs())
      {
        LOGGER.error("unable to create "+mCombineRoot.getCanonicalPath());
        return;
      }
      mIsInited = true;
    }
    catch(Exception e)
    {
      LOGGER.error("failure to init combine", e);
    }
  }

  /**
   * Writes one script tag per URL, prefixing the context path. With context /app, the URL /x.js
   * gives src="/app/x.js".
   */
  protected static void appendScriptTag(PageContext pageContext,
      StringBuffer buff, String... urls)
  {
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    for(String url :urls)
    {
      buff.append("<script type=\"text/javascript\" src=\"");
      buff.append(request.getContextPath()).append(url);
      buff.append("\"></script>\n");
    }
  }

  /**
   * The outermost tag combines its scripts into one file and references it. A nested tag merges
   * its scripts into the ancestor and emits only its body.
   */
  public int doAfterBody() throws JspException
  {
    JavascriptCombine combineTag = (JavascriptCombine)findAncestorWithClass(this, JavascriptCombine.class);
    StringBuffer html = new StringBuffer();
    
    BodyContent body = getBodyContent();
    boolean errorWritingToDisk = false;
    
    if(null == combineTag)
    {
      /* If initialization of the output folder did not succeed, the
       * scripts are referenced individually.
       */      
      if(!mIsInited)
      {
        appendScriptTag(pageContext, html, mPageGroup.toArray(new String[0]));
      }
      else
      {
        /* We have been successfully initialized so we'll combine and then return
         * a script tag to the new file. 
         */
        HttpServletRequest request = (HttpServletRequest)pageContext.
          getRequest();
        String key = null;
        
        boolean doCombine = true;
        
        if(!mIsCached)
        {
          // Uncached tags get a fresh random key, so each request writes its own file.
          key = UniqueIDGenerator.newStringID36();
        }
        else
        {
          key = getKey(request);
          if(!mResources.contains(key))
          {
            mResources.add(key);
          }
          else
          {
            // A key seen before skips writing, unless its file has gone missing.
            doCombine = false;
          }
        }
        
        // The file is written whether or not combining is enabled; mCombineEnabled only chooses
        // which reference is emitted.
        File jsFile = createJsFile(key);
        errorWritingToDisk = (jsFile == null);
        if(!errorWritingToDisk && (doCombine || !jsFile.exists()) )
        {
          errorWritingToDisk = !writeJsFile(request, jsFile);
        }
        /* reference the combined file if combining is enabled and
         * the file is available, otherwise the individual scripts.
         */
        if(mCombineEnabled && !errorWritingToDisk)
        {
          appendScriptTag(pageContext, html, OUTPUT_FOLDER+key+".js");
        }
        else
        {
          String[] scripts = mPageGroup.toArray(new String[0]);
          
          if(!mIsCached)
          {
            for(int i=0; i < scripts.length;i++)
            {
              // Appending the key gives each uncached request distinct URLs: /a.js becomes
              // /a.js?c=KEY, and /a.js?v=2 becomes /a.js?v=2&c=KEY.
              String sep = (-1 == scripts[i].indexOf("?") ? "?" : "&");
              scripts[i] = scripts[i].concat(sep).concat("c=").concat(key);
            }
          }
          appendScriptTag(pageContext, html, scripts);
        }
      }
    }
    else
    {
      if (LOGGER.isDebugEnabled())
      {
        LOGGER
            .debug("doAfterBody: found parent javascript:combine, adding urls to parent tag's page group.");
      }
      
      for (String url : mPageGroup)
      {
        if (!combineTag.mPageGroup.contains(url))
        {
          combineTag.mPageGroup.add(url);
        }
      }
    }
    
    // The tag's own body content follows the script tags.
    String tagBodyContent = body.getString().trim();
    if (!"".equals(tagBodyContent))
    {
      html.append("\n").append(tagBodyContent);
    }
    
    JspWriter out = body.getEnclosingWriter();
    
    try
    {
      out.print(html.toString());
    }
    catch (IOException ioe)
    {
      if (LOGGER.isErrorEnabled())
      {
        LOGGER.error("doAfterBody: error printing html in JavascriptCombine: ", ioe);
      }
    }
    // Reset so a reused tag instance starts with an empty group and caching on.
    mPageGroup.clear();
    
    setCache(true);
    return SKIP_BODY;
  }
  
  /**
   * Checksum of product version, build, server start, request locale and the ordered script list.
   * The same scripts in another order or locale give another key.
   */
  private String getKey(HttpServletRequest request)
  {
    StringBuffer resourceKeyData = new StringBuffer();
    resourceKeyData.append(Version.getProductVersion()).append(",");
    resourceKeyData.append(Version.getBuildNumber()).append(",");
    resourceKeyData.append(SERVER_START_TIME).append(",");
    resourceKeyData.append(request.getLocale()).append(",");
    resourceKeyData.append(mPageGroup.toString());
    
    /* produce the resource key as a checksum of the various inputs */
    return Checksum.getChecksum(resourceKeyData.toString());
  }

  /**
   * Returns null only if the output folder is missing and cannot be created.
   */
  private File createJsFile(String key)
  {
    File jsFile = new File(mCombineRoot, key + ".js");
    if (!jsFile.getParentFile().exists() && 
        !jsFile.getParentFile().mkdirs())
    {
      LOGGER.error("doAfterBody: could not create the output folder: " 
          + jsFile.getParent());
      return null;
    }
    return jsFile;
  }
  
  /**
   * Returns true only when this call wrote the whole file. If the file already exists once the
   * lock is held, it returns false and the caller references the scripts individually.
   */
  private boolean writeJsFile(HttpServletRequest request, File jsFile)
  {
    boolean ret = false;
    /* synchronize so that only one thread at a time creates combined
     * files on the file system.
     */
    synchronized (mResources)
    {
      // We need to check if the file has been
      // created.
      if(!jsFile.exists())
      {
        PrintWriter out = null;
        try
        {
          // Save the file into the combined directory.
          out = new PrintWriter(jsFile, "UTF-8");
          out.append("/* JavascriptCombine, LiveSite ").
            append(Version.getProductVersion() + " ").
            append(Version.getBuildNumber()).
            append(", server startup ").append(SERVER_START_TIME.toString()).
            append(" */");
          out.append("\n/* ").append(request.getLocale().toString()).
            append(", ").append(new Date().toString()); 
          out.append("\n");
          
          // List the JavaScript files included for this key.
          for (String url : mPageGroup)
          {
            out.append("\n   ").append(url);
          }
          // Close the comment block for the header.
          out.append("\n */");
          out.flush();
          // Include the content of each script.
          for(String url:mPageGroup)
          {
            // PrintWriter does not throw on I/O failure, so checkError is tested before each
            // include and the loop stops at the first error.
            if(!out.checkError())
            {
              out.append("\n\n/* JavascriptCombine include: ").
                append(url).append(" */\n\n");
              getJspInclude(url, out);
              out.append("\n\n");
              out.flush();
            }
            else
            {
              break;
            }
          }
          
          // Some error occured? we need to report it. 
          if(out.checkError())
          {
            LOGGER.error("doAfterBody: error writing combined file to disk in JavascriptCombine: "+jsFile.getAbsolutePath());
          }
          else 
          {
            // Write was OK.
            ret = true;
          }
        }
        catch (Exception e)
        {
          LOGGER.error("doAfterBody: error writing combined file to disk in JavascriptCombine: ",e );
        }
        finally
        {
          if(null != out)
          {
            out.close();
          }
          if(!ret)
          {
            jsFile.delete();
          }
        }
      }
    }
    return ret;
  }
}
