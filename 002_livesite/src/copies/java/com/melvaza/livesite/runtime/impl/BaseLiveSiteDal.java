/*
 * Gives runtime code access to site files through a FileDal. It reads and writes XML documents by
 * path, returns a site map fixed at construction, and loads the global segment priority on first
 * use. Reads put the FileDal root and separator in front of the relative path and parse the file
 * with Dom4jUtils; writes pass the path on unchanged. The segment priority is parsed once from a
 * segment.priority file and then kept in a field for later calls.
 */
package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.rule.GlobalSegmentPriority;
import com.melvaza.livesite.runtime.LiveSiteDal;
import com.melvaza.livesite.runtime.model.SiteMap;
import com.melvaza.livesite.system.Constants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

public class BaseLiveSiteDal implements LiveSiteDal
{

   protected final Log mLogger = LogFactory.getLog(getClass());

   private FileDal mFileDal;
   
   private SiteMap mSiteMap;   
   
   
   /**
    * Stays null until getSegmentPriority first succeeds, and is reused after that.
    */
   private GlobalSegmentPriority mGlobalSegmentPriority = null;
   

   /**
    * This constructor leaves the site map null, so both getSiteMap overloads return null.
    */
   public BaseLiveSiteDal(FileDal pFileDao)
   {
      super();
      mFileDal = pFileDao;
   }
   
   public BaseLiveSiteDal(FileDal pFileDao, SiteMap pSiteMap)
   {
      super();
      mFileDal = pFileDao; 
      mSiteMap = pSiteMap;
   }

   public FileDal getFileDal()
   {
      return mFileDal; 
   }
   

   /**
    * The template path is ignored; the result is the same map as the no-argument form.
    */
   public SiteMap getSiteMap(String pCurrentTemplatePath)
   {     
      return mSiteMap;
   }

   public SiteMap getSiteMap()
   {      
      return mSiteMap;
   }
   
   
   public Document readXmlFile(String pRelativeXmlFilePath)
   {
      return readXmlFile(pRelativeXmlFilePath, "UTF-8");
   }
   
   public Document readXmlFile(String pRelativeXmlFilePath, String pEncoding)
   {
      Document doc = null;      
      String fullPath = mFileDal.getRoot() + mFileDal.getSeparator() + pRelativeXmlFilePath;
      
      // A missing file is logged and gives null instead of an exception, so callers must check the
      // result.
      if (mFileDal.exists( fullPath )) 
      {
         doc = Dom4jUtils.newDocument(mFileDal.read( fullPath, pEncoding ));
      }
      else 
      {
         mLogger.error("readXmlFile: unable to read xml file, file does not exist: " + fullPath);
      }
         
      return doc;
   }
   
   public void writeXmlFile(Document doc, String pRelativeXmlFilePath)
   {
      writeXmlFile(doc, pRelativeXmlFilePath, "UTF-8");
   }
   
   public void writeXmlFile(Document doc, String pRelativeXmlFilePath,  String pEncoding)
   {
      // Unlike readXmlFile, no root prefix is added here, so the path goes to the FileDal exactly
      // as given.
      mFileDal.write( pRelativeXmlFilePath, Dom4jUtils.toString(doc, true), pEncoding); 
   }
   
   
   public GlobalSegmentPriority getSegmentPriority()
   {
      // Parsing only happens while the field is null; a missing file throws and leaves it null, so
      // the next call tries again.
      if (mGlobalSegmentPriority == null)
      {
         String fullPath = mFileDal.getRoot() + mFileDal.getSeparator() + "iwov-resources" + mFileDal.getSeparator()
               + Constants.DIR_NAME_SEGMENTS + mFileDal.getSeparator() + "segment.priority";
         
         if (mFileDal.exists( fullPath )) 
         {
            GlobalSegmentPriority gsp = new GlobalSegmentPriority();
            gsp.parse(Dom4jUtils.newDocument(mFileDal.read( fullPath, "UTF-8" )).getRootElement());
            mGlobalSegmentPriority = gsp;
         }
         else 
         {
            throw new RuntimeException("getSegmentPriority: unable to read xml file, file does not exist: " + fullPath);
         }
      }
      
      return mGlobalSegmentPriority;
   }
   
}
