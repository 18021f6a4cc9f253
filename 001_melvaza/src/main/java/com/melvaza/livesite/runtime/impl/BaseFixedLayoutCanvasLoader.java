/*
 * Loads fixed layout canvas definitions from XML files under the FileDal root's
 * iw/config/fixed-layout folder and keeps parsed results in a static CachedLoader.
 * getFixedLayoutCanvas builds the full path and hands it to the cache with an inner store. The
 * cache calls back into that store to compare the file's last-modified time and to parse the file
 * into a FixedLayoutCanvas. The store reads through the enclosing loader's FileDal, which only the
 * public constructor sets.
 */
package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.common.io.CachedLoader;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvas;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvasLoader;

import org.dom4j.Document;

public class BaseFixedLayoutCanvasLoader implements FixedLayoutCanvasLoader
{
   /**
    * Static, so every loader instance shares this one cache.
    */
   protected static final CachedLoader CANVAS_CACHE = new CachedLoader(15000L);
   /**
    * loads the fixed layout canvas object from the XML
    */
   protected class BaseFixedLayoutCanvasStore implements CachedLoader.ExternalStore
   {
      @Override
      public boolean isObjectModified(String fxPath, long lastReadTime)
      {
         long modified = mFileDal.getLastModifiedDate(fxPath).getTime();
         // Reports a change only when the file's timestamp is strictly newer than the last read
         // time.
         return (modified > lastReadTime);
      }

      @Override
      public Object loadObject(String fxPath)
      {
         FixedLayoutCanvas fxCanvas = new FixedLayoutCanvas();
         try
         {
            Document fxDoc = Dom4jUtils.newDocument( mFileDal.getStream(fxPath) );
            fxCanvas.parse(fxDoc.getRootElement() );
         }
         catch (Exception e)
         {
            // Any read or parse failure is rethrown unchecked, with the path kept in the message.
            throw new RuntimeException("Error while parsing fixed layout canvas file: " + fxPath, e);
         }
         return fxCanvas;
      }
   }

   protected BaseFixedLayoutCanvasLoader(){}
   
   public BaseFixedLayoutCanvasLoader(FileDal fileDal)
   {
      mFileDal = fileDal;
   }
   
   private FileDal mFileDal;
   
   @Override
   public FixedLayoutCanvas getFixedLayoutCanvas( String relativeCanvasPath )
   {
      String fxPath = mFileDal.getRoot() + mFileDal.getSeparator() + "iw/config" + mFileDal.getSeparator()
            + "fixed-layout" + mFileDal.getSeparator() + relativeCanvasPath;

      return (FixedLayoutCanvas) CANVAS_CACHE.load(fxPath, new BaseFixedLayoutCanvasStore() );
   }
}
