package com.melvaza.livesite.tools.archive;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.common.io.StreamUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Represents an item of the zip file to be written to a
 * WCM Workarea instance.
 */
@SuppressWarnings("all")
public class ZipItem extends ArchiveItem
{
   /**
    * Every item built from one archive shares this ZipFile, so it must stay open until each item
    * has been read or written.
    */
   protected ZipFile mZipFile;
   protected ZipEntry mZipEntry;

/** Get the archive instance. */
   public ZipFile getZipFile() {
      return mZipFile;
   }

/** Sets the archive instance. */
   public void setZipFile(ZipFile zipFile) {
      mZipFile = zipFile;
   }

/** Get the zip entry instance. */
   public ZipEntry getZipEntry() {
      return mZipEntry;
   }

/** Sets the zip entry instance. */
   public void setZipEntry(ZipEntry zipEntry) {
      mZipEntry = zipEntry;
   }

/** {@inheritDoc} */
   @Override
   public String readText() throws IOException
   {
      InputStream inStream = null;

      try {
         inStream = mZipFile.getInputStream(mZipEntry);
         return StreamUtil.read(inStream);
      }
      finally {
         // The stream is closed even when reading fails.
         if (inStream != null) inStream.close();
      }
   }

/** {@inheritDoc} */
   @Override
   public void writeToCSFile(CSSimpleFile file) throws CSException, IOException
   {
      InputStream inStream = null;
      OutputStream outStream = null;

      try
      {
         inStream = mZipFile.getInputStream(mZipEntry);
         outStream = file.getOutputStream(true);
         StreamUtil.pipe(inStream, outStream);
      }
      finally
      {
         // Both streams are closed even when the copy fails partway.
         if (inStream != null) inStream.close();
         if (outStream != null) outStream.close();
      }
   }

/** Gets a list of zip items from the given zip file.
 *  @param archive The zip file to read from.
 *  @param area The WCM workarea to store the items.
 *  @param subdir The sub folder of the archive to start with. This folder
 *                will be stripped off the imported path.
 *  @param includeRegex Paths must match this pattern to be imported.
 *                      Pass null for all.
 *  @param excludeRegex Paths matching this pattern will not be imported.
 *                      Pass null to include all.
 */
   public static List<ZipItem> getImportItems(ZipFile archive, CSWorkarea area,
                                              String subdir,
                                              String includeRegex,
                                              String excludeRegex)
   {
      // The patterns are compiled once, before any entry is read, so an invalid regex fails before
      // any item is built.
      Pattern include = includeRegex == null ? null : Pattern.compile(includeRegex);
      Pattern exclude = excludeRegex == null ? null : Pattern.compile(excludeRegex);
      List<ZipItem> items = new ArrayList<ZipItem>();

      //Build the list of import objects
      Enumeration<? extends ZipEntry> entries = archive.entries();
      while (entries.hasMoreElements())
      {
         ZipEntry entry = entries.nextElement();

         // Directory entries are skipped, since folders are implied by each file's relative path.
         if (!entry.isDirectory())
         {
            String relativePath = entry.getName();

            // Entries that climb out of their folder with a ".." segment are dropped silently
            // here; the vpath overload below fails the whole import instead.
            if (containsParentSegment(relativePath))
            {
               continue;
            }

            String prefix = subdir.length() == 0 || subdir.endsWith("/") ? subdir : subdir + "/";
            if (relativePath.startsWith(prefix))
            {           
               // The prefix includes the separator after subdir, e.g. subdir "site" with
               // entry "site/img/a.png" gives "img/a.png".
               relativePath = relativePath.substring(prefix.length());
               // Both patterns use matches(), so each must match the whole stripped path, not just
               // part of it.
               if ( //Skip if not included and filtering by inclusion
                    (include != null && !include.matcher(relativePath).matches())
                     ||
                    //Skip if excluded
                    (exclude != null && exclude.matcher(relativePath).matches())
                  )
               {
                  continue;
               }

               File path = new File(relativePath);
               ZipItem item = new ZipItem();
               item.setZipFile(archive);
               item.setZipEntry(entry);
               item.setArea(area);
               item.setFileName(path.getName());
               // A top-level file has no parent, which becomes an empty relative path.
               item.setRelativePathPart(path.getParent() == null ?
                                        "" : path.getParent());
               items.add(item);
            }
         }
      }

      return items;
   }

/** Builds a list of ZipItems from the given
 *  zip file for importing. Each entry path is read as a vpath
 *  that names its workarea; entries that cannot be resolved
 *  this way cause a RuntimeException.
 */
   public static List<ZipItem> getImportItems(ZipFile archive, WorkareaCache areaCache)
   {
      List<ZipItem> items = new ArrayList<ZipItem>();

      //Build the list of import objects
      Enumeration<? extends ZipEntry> entries = archive.entries();
      while (entries.hasMoreElements())
      {
         ZipEntry entry = entries.nextElement();

         try
         {
            if (!entry.isDirectory())
            {
               if (containsParentSegment(entry.getName()))
               {
                  throw new RuntimeException("Unable to import item: " + entry.getName());
               }

               // The leading slash makes the entry name an absolute vpath, so its first segments
               // name the workarea.
               String path = "/" + entry.getName();
               //Make sure to fix paths to the Unix format for VPath
               path = FileUtil.platformIndependant(path);

               CSVPath vpath = new CSVPath(path);
               CSWorkarea area = areaCache.get(vpath.getArea());

               ZipItem item = new ZipItem();
               item.setZipFile(archive);
               item.setZipEntry(entry);
               item.setArea(area);
               item.setFileName(vpath.getName());
               item.setRelativePathPart(vpath.getAreaRelativePath().getParentPath().toString());
               items.add(item);
            }
         }
         catch (IllegalStateException ex)
         {
            //The entry path could not be turned into a usable vpath
            throw new RuntimeException("Unable to import item: " + entry.getName());
         }
      }

      return items;
   }

   /**
    * Splits on both slash and backslash, so "a/../b" and "a\..\b" are caught, while a name such as
    * "a..b" is not.
    */
   private static boolean containsParentSegment(String name)
   {
      for (String segment : name.split("[/\\\\]"))
      {
         if (segment.equals("..")) return true;
      }
      return false;
   }
}
