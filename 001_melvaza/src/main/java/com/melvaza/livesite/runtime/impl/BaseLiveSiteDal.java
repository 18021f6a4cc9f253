/*
 * Gives the runtime XML file access relative to a FileDal root, plus a site map and a lazily
 * loaded global segment priority. readXmlFile joins root, separator and relative path, logs an
 * error and returns null when the file is absent, and otherwise parses it. Both the read and the
 * write methods default to UTF-8. getSegmentPriority parses the segment.priority file under
 * iwov-resources once and keeps the result in a field.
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

/**
 * Provides part of the LiveSite server dynamic access layer implementation
 *
 */
public class BaseLiveSiteDal implements LiveSiteDal
{
   protected final Log mLogger = LogFactory.getLog( getClass() );

   private FileDal mFileDal;
   private SiteMap mSiteMap;
   /**
    * Stays null until getSegmentPriority first parses the file successfully.
    */
   private GlobalSegmentPriority mGlobalSegmentPriority = null;

   public BaseLiveSiteDal(FileDal fileDal)
   {
      mFileDal = fileDal;
   }

   public BaseLiveSiteDal(FileDal fileDal, SiteMap siteMap)
   {
      mFileDal = fileDal;
      mSiteMap = siteMap;
   }

   public FileDal getFileDal()
   {
      return mFileDal;
   }


   @Override
   public SiteMap getSiteMap( String siteName )
   {
      // siteName is ignored: every site gets the single map passed to the constructor, which is
      // null when the one-argument constructor was used.
      return mSiteMap;
   }

   @Override
   public SiteMap getSiteMap()
   {
      return mSiteMap;
   }

   @Override
   public Document readXmlFile( String relativePath )
   {
      return readXmlFile(relativePath, "UTF-8");
   }

   @Override
   public Document readXmlFile( String relativePath, String encoding )
   {
      Document doc = null;

      String fullPath = mFileDal.getRoot() + mFileDal.getSeparator() + relativePath;
      if( mFileDal.exists( fullPath ) )
      {
         // The whole file is read as text in the given encoding before it is parsed.
         doc = Dom4jUtils.newDocument( mFileDal.read( fullPath, encoding ) );
      }
      else
      {
         mLogger.error( "readXmlFile: unable to read xml file, file does not exist: " + fullPath );
      }

      // Null means the file was missing; callers must check for it.
      return doc;
   }

   @Override
   public void writeXmlFile( Document document, String relativePath )
   {
      writeXmlFile(document, relativePath, "UTF-8" );
   }

   @Override
   public void writeXmlFile( Document document, String relativePath, String encoding )
   {
      mFileDal.write( relativePath, Dom4jUtils.toString( document, true ), encoding );
   }

   public GlobalSegmentPriority getSegmentPriority()
   {
      // The cached value is returned on later calls; while the file is missing nothing is stored,
      // so every call throws again.
      if (mGlobalSegmentPriority == null) {
         String fullPath = mFileDal.getRoot() + mFileDal.getSeparator() + "iwov-resources" + mFileDal.getSeparator() + Constants.DIR_NAME_SEGMENTS + mFileDal.getSeparator() + "segment.priority";
         if( mFileDal.exists( fullPath ) )
         {
            GlobalSegmentPriority gsp = new GlobalSegmentPriority();
            gsp.parse( Dom4jUtils.newDocument( mFileDal.read( fullPath, "UTF-8" ) ).getRootElement() );
            // Assigned only after parsing succeeds, so a failed parse leaves the field null for
            // the next attempt.
            mGlobalSegmentPriority = gsp;
         }
         else
         {
            throw new RuntimeException( "getSegmentPriority: unable to read xml file, file does not exist: " + fullPath );
         }
      }

      return mGlobalSegmentPriority;
   }
}
