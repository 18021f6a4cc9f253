/*
 * Loads fixed-layout canvas definitions from XML files under iw/config/fixed-layout beneath the
 * FileDal root, and caches them in one CachedLoader shared by every instance. getFixedLayoutCanvas
 * builds the full path and passes it to the cache together with a store. The store's
 * isObjectModified compares the file's last-modified time with the last read. Its loadObject
 * parses the XML into a new FixedLayoutCanvas.
 */
package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.common.io.CachedLoader;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvas;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvasLoader;

import org.dom4j.Document;

public class BaseFixedLayoutCanvasLoader implements FixedLayoutCanvasLoader {
   
   /**
    * Static, so every loader instance shares the canvases cached under their full paths.
    */
   protected static final CachedLoader CANVAS_CACHE = new CachedLoader(15000L);
   
   private FileDal mFileDal;
   
   protected BaseFixedLayoutCanvasLoader() {
      // Intended to be used only by subclasses
   }
   
   public BaseFixedLayoutCanvasLoader(FileDal pFileDal) {
      mFileDal = pFileDal;
   }
   
   
   public FixedLayoutCanvas getFixedLayoutCanvas(String pRelativeCanvasPath) {
      String fxPath = mFileDal.getRoot() + mFileDal.getSeparator() + "iw/config" +
                      mFileDal.getSeparator() + "fixed-layout" + 
                      mFileDal.getSeparator() + pRelativeCanvasPath;

      // A new store is made on each call; as an inner class it uses the enclosing loader's
      // mFileDal.
      return (FixedLayoutCanvas) CANVAS_CACHE.load(fxPath, new BaseFixedLayoutCanvasStore());
   }

   
   protected class BaseFixedLayoutCanvasStore implements CachedLoader.ExternalStore {
      
      
      public boolean isObjectModified(String pFxPath, long pLastReadTime) {
         long modified = mFileDal.getLastModifiedDate(pFxPath).getTime();
         // The test is strictly later, so a file stamped at exactly the last read time counts as
         // unchanged.
         return modified > pLastReadTime;
      }


      public Object loadObject(String pFxPath) {
         
         FixedLayoutCanvas fxCanvas = new FixedLayoutCanvas();
         
         try {         
            // Read canvas from file XML
            Document fxDoc = Dom4jUtils.newDocument(mFileDal.getStream(pFxPath));
            // Pass the root element to the fixed canvas instance to be parsed
            fxCanvas.parse(fxDoc.getRootElement());
                     
            return fxCanvas;
            
         } catch (Exception ex) {
            // Any read or parse failure becomes an unchecked exception that carries the path.
            throw new RuntimeException("Error while parsing fixed layout canvas file: " + pFxPath, ex);
         }
      }
   }
}
