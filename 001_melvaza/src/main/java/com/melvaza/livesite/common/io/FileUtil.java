package com.melvaza.livesite.common.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper utility for common file operations.  Like deleteing trees and copying trees
 */
public final class FileUtil
{

   protected static final Log LOGGER = LogFactory.getLog(FileUtil.class);

   private FileUtil()
   {
   }
   
   /**
    * The pattern must match the whole file name, not the path, and is recompiled on every call.
    */
   private static class PatternFilter implements FilenameFilter
   {
      private String mPattern;
      
      public PatternFilter(String pattern)
      {
         mPattern = pattern;
      }
      
      public boolean accept(File dir, String name)
      {
         return name.matches(mPattern);
      }
   }
   
   private static class DirectoryFilter implements FileFilter
   {
      public boolean accept(File pathname)
      {
         return pathname.isDirectory();
      }
   }
   
   private static class Filter implements FileFilter
   {
      public boolean accept(File pathname)
      {
         return pathname.isFile();
      }
   }
   
   /**
    * Include and exclude are full-match regexes tested against the whole normalized path, not just
    * the name. A null pattern means no limit. Exclude wins over include, and directories are
    * rejected unless includeDirs is true.
    */
   public static class FullPathFilter implements FileFilter
   {
      protected Pattern mInclude = null;
      protected Pattern mExclude = null;
      protected boolean mDirs    = false;
      
      public FullPathFilter(String include, String exclude, boolean includeDirs)
      {
         if(include != null) mInclude = java.util.regex.Pattern.compile(include);
         if(exclude != null) mExclude = java.util.regex.Pattern.compile(exclude);
         mDirs = includeDirs;
      }
      
      public boolean accept(File pathname)
      {
         String fullPath = FileUtil.platformIndependant(pathname.getPath());
         return (mDirs || !pathname.isDirectory()) && //
                (mInclude == null || mInclude.matcher(fullPath).matches()) && //
                (mExclude == null || !mExclude.matcher(fullPath).matches());
      }
   }
   
   /**
    * Example: "C:\temp\a.txt" becomes "/temp/a.txt". Only a leading drive letter is removed, so
    * FullPathFilter patterns must use '/' and no drive prefix.
    */
   public static String platformIndependant(String path)
   {
      //convert all to use '/' for path and remove any windows ifdrive letter
      return path.replace('\\', '/').replaceFirst("^[a-zA-Z]:", "");
   }
   
   public static String getClassPath()
   {
      return System.getProperty("java.class.path");
   }
   
   public static File[] getFiles(File dir, String pattern)
   {
      return dir.listFiles(new PatternFilter(pattern));
   }
   
   /**
    * Every entry in dirs must be an existing directory, because listFiles returns null otherwise.
    */
   public static File[] getFiles(File[] dirs, String pattern)
   {
      List allFiles = new ArrayList();
      for(int i = 0; i < dirs.length; i++)
      {
         File[] files = getFiles(dirs[i], pattern);
         allFiles.addAll(Arrays.asList(files));
      }
      return (File[]) allFiles.toArray(new File[allFiles.size()]);
   }
   
   public static File[] getFiles(File dir, String include, String exclude)
   {
      return dir.listFiles(new FullPathFilter(include, exclude, false));
   }
   
   public static File[] getFiles(File dir)
   {
      return dir.listFiles(new Filter());
   }
   
   public static File[] getDirectories(File dir)
   {
      return dir.listFiles(new DirectoryFilter());
   }
   
   /**
    * Result order is the direct children first, then each child's descendants in turn.
    */
   public static File[] getAllDirectories(File dir)
   {
      List allDescendants = new ArrayList();
      File[] myChildren = getDirectories(dir);
      allDescendants.addAll(Arrays.asList(myChildren));
      for(int i = 0; i < myChildren.length; i++)
      {
         File[] descendants = getAllDirectories(myChildren[i]);
         allDescendants.addAll(Arrays.asList(descendants));
      }
      return (File[]) allDescendants.toArray(new File[allDescendants.size()]);
   }
   
   /**
    * delete an entire tree.
    * 
    * @param root
    *            base directory of the tree to delete
    * @param dirs
    *            path segments below root, URL encoded before use
    * @throws IOException
    *             if a problem occures deleteing the tree
    */
   public static void deltree(File root, String[] dirs) throws IOException
   {
      StringBuffer path = new StringBuffer();
      for(int cnt = 0; cnt < dirs.length; cnt++)
      {
         path.append(URLEncoder.encode(dirs[cnt], "UTF-8"));
         path.append(File.separator);
      }
      deltree(new File(root, path.toString()));
   }
   
   /**
    * delete an entire tree.
    * 
    * @param dir
    *            file name to delete
    * @throws IOException
    *             if a problem occures deleteing the tree
    */
   public static void deltree(File dir) throws IOException
   {
      if(dir.isDirectory())
      {
         File[] dirs = dir.listFiles(new DirectoryFilter());
         for(int dirCnt = 0; dirCnt < dirs.length; dirCnt++)
         {
            deltree(dirs[dirCnt]);
         }
         
         File[] files = dir.listFiles(new Filter());
         for(int fileCnt = 0; fileCnt < files.length; fileCnt++)
         {
            if(!files[fileCnt].delete()) throw new IOException("failed to delete File: " + files[fileCnt].getAbsolutePath());
         }
         
         if(!dir.delete()) throw new IOException("failed to delete dir: " + dir.getAbsolutePath());
      }
      else
      {
         if(!dir.delete()) throw new IOException("failed to delete file: " + dir.getAbsolutePath());
      }
   }
   
   /**
    * Delete all files in a directory, do not delete any sub directories
    * 
    * @param dir
    *            directory
    * @throws IOException
    */
   public static void deleteFiles(File dir) throws IOException
   {
      if(dir.isDirectory())
      {
         File[] files = dir.listFiles(new Filter());
         for(int fileCnt = 0; fileCnt < files.length; fileCnt++)
         {
            if(!files[fileCnt].delete()) throw new IOException("failed to delete File: " + files[fileCnt].getAbsolutePath());
         }
      }
      else if(LOGGER.isWarnEnabled()) LOGGER.warn("deleteFiles: file specified: " + dir.getAbsolutePath() + ", is not a directory.  nothing to do.");
   }
   
   /**
    * Copy an entire tree of files.
    * 
    * @param srcDir
    *            directory to start copying
    * @param destDir
    *            directory to copy to.
    * @throws IOException
    *             if there is a problem copying the files
    */
   public static void xcopy(File srcDir, File destDir) throws IOException
   {
      if(srcDir.isDirectory())
      {
         if(!destDir.isDirectory() && !destDir.mkdirs()) throw new IOException("failed to make dir: " + destDir.getAbsolutePath());
         
         File[] dirs = srcDir.listFiles(new DirectoryFilter());
         for(int dirCnt = 0; dirCnt < dirs.length; dirCnt++)
         {
            xcopy(dirs[dirCnt], new File(destDir, dirs[dirCnt].getName()));
         }
         
         File[] files = srcDir.listFiles(new Filter());
         for(int fileCnt = 0; fileCnt < files.length; fileCnt++)
         {
            copy(files[fileCnt], new File(destDir, files[fileCnt].getName()));
         }
      }
      else
         throw new IOException("Source Directory doesn not exist: " + srcDir.getAbsolutePath());
   }
   
   /**
    * Copy the src file to dest file. If dest doesnt exist, then it will be created
    * If dest exists, then it will be overwriten.
    * 
    * @param src
    *            source file
    * @param dest
    *            destination file
    * @throws IOException
    *             if there is a problem copying or creating the file
    */
   public static void copy(File src, File dest) throws IOException
   {
      // FileOutputStream truncates an existing dest, so no stale tail bytes remain.
      if(!dest.exists() && !dest.createNewFile()) throw new IOException("failed to create File: " + dest.getAbsolutePath());
      
      FileInputStream in = new FileInputStream(src);
      FileOutputStream out = null;
      try
      {
         out = new FileOutputStream(dest);
         byte data[] = new byte[4096];
         int bytesRead = in.read(data);
         while(bytesRead != -1)
         {
            out.write(data, 0, bytesRead);
            bytesRead = in.read(data);
         }
      }
      finally
      {
         if(in != null) in.close();
         if(out != null) out.close();
      }
   }

   /**
    * Get an ancestor for a file or path
    * 
    * @param path
    *           to get parent for
    * @param ancestor
    *           number of levels above the file or path to return
    * @return parent
    */
   public static String getAncestor(String path, int ancestor)
   {
      //if ends in slash - get rid of it.
      path = path.replaceFirst("[\\\\/]+ *$", "");
      
      //reverse path and we will count the beginning.
      path = new StringBuffer(path).reverse().toString();
      
      Pattern p = Pattern.compile("[\\\\/]{1}");
      Matcher m = p.matcher(path);
      int matchPoint = 0;
      int cnt = 0;
      while(cnt < ancestor && m.find(matchPoint))
      {
         matchPoint = m.end();
         cnt++;
      }
      return new StringBuffer(path.substring(matchPoint)).reverse().toString();
   }
   
   /**
    * write the byte content to the specified file
    * 
    * @param file
    *            File to write
    * @param fileContent
    *            content of the file
    * @throws IOException
    *             if a problem occures writing the file
    */
   public static void write(File file, byte[] fileContent) throws IOException
   {
      if(!file.exists())
      {
         File dir = file.getParentFile();
         if(dir != null && !dir.exists())
         {
            dir.mkdirs();
         }
         
         file.createNewFile();
      }
      
      FileOutputStream f = null;
      try
      {
         f = new FileOutputStream(file);
         f.write(fileContent);
      }
      finally
      {
         StreamUtil.safeClose(f);
      }
   }
   
   /**
    * write the string content to the specified file assuming an encoding of UTF-8
    * 
    * @param file
    *            File to write
    * @param fileContent
    *            content of the file
    * @throws IOException
    *             if a problem occures writing the file
    */
   public static void writeText(File file, String fileContent) throws IOException
   {
      write(file, fileContent.getBytes("UTF-8"));
   }
   
   /**
    * Read the content of the specified file and assume it to be UTF-8 encoding
    * 
    * @param file
    *            to read from
    * @throws IOException
    *             if the file does not exist
    */
   public static String readText(File file) throws IOException
   {
      FileInputStream in = null;
      try
      {
         StringBuffer data = new StringBuffer();
         in = new FileInputStream(file);
         char cbuf[] = new char[1024];
         Reader r = new InputStreamReader(in, "UTF-8");
         int c = r.read(cbuf);
         while(c != -1)
         {
            data.append(cbuf, 0, c);
            c = r.read(cbuf);
         }
         return data.toString();
      }
      catch (FileNotFoundException e)
      {
         IOException ioe = new IOException("File does not exist " + file.getCanonicalPath());
         ioe.initCause(e);
         throw ioe;
      }
      finally
      {
         StreamUtil.safeClose(in);
      }
   }
   
   /**
    * 
    * Description: unzip a file
    * 
    * @param zipFile
    *           zip file to unzip
    * @param destDir
    *           unzip the files in a dir relative to this
    * @throws IOException
    */
   public static void unzip(File zipFile, File destDir) throws IOException
   {
      ZipFile zip = new ZipFile(zipFile);
      try
      {
         Enumeration entries = zip.entries();
         while (entries.hasMoreElements())
         {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            String newName = destDir.getPath() + "/" + entry.getName();
            // Checked before anything is created for the entry. An entry such as "../x" aborts the
            // whole extraction. Entries extracted before it stay on disk.
            checkWithinDir(destDir, newName, entry.getName());
            if (entry.isDirectory())
            {
               File dirFile = new File(newName);
               dirFile.mkdirs();
            }
            else
            {
               File outFile = new File(newName);
               outFile.getParentFile().mkdirs();
               outFile.createNewFile();
               InputStream inStream = null;
               OutputStream outStream = null;
               try
               {
                  inStream = zip.getInputStream(entry);
                  outStream = new FileOutputStream(outFile);
                  StreamUtil.pipe(inStream, outStream);
               }
               finally
               {
                  if(inStream != null) inStream.close();
                  if(outStream != null) outStream.close();
               }
            }
         }
      }
      finally
      {
         zip.close();
      }
   }
   
   /**
    * Make sure the path built for a zip entry resolves to a location under the destination dir
    */
   private static void checkWithinDir(File destDir, String newName, String entryName) throws IOException
   {
      // Canonical paths resolve ".." and symlinks. The trailing separator stops "/out-other" from
      // passing as a prefix of "/out".
      String base = new File(destDir.getPath() + "/").getCanonicalPath();
      if(!base.endsWith(File.separator)) base = base + File.separator;
      String target = new File(newName).getCanonicalPath();
      // The second test accepts an entry that resolves to destDir itself, such as "./".
      if(!target.startsWith(base) && !(target + File.separator).equals(base))
      {
         throw new IOException("Zip entry is outside of the target dir: " + entryName);
      }
   }
   
   /**
    * Read a serialized object from a file
    * 
    * @param file
    *           read the object in from this file
    */
   public static Serializable readObject(File file)
   {
      FileInputStream stream = null;
      Serializable object = null;
      try
      {
        // create file input stream
        stream = new FileInputStream(file);
        object = StreamUtil.readObject(stream);
      }
      catch(IOException e)
      {
         LOGGER.error("Error reading object from file: " + file.getPath(), e);
      }
      finally
      {
         StreamUtil.safeClose(stream);
      }
      return object;
   }
   
   /**
    * Serialize/write an object to a file
    * 
    * @param file
    *           write the object you would like this file
    * @param object
    *           the object to serialize
    * @throws IOException
    */
   public static void writeObject(File file, Serializable object) throws IOException
   {
      FileOutputStream stream = null;
      try
      {
        // create file output stream
        stream = new FileOutputStream(file);
        StreamUtil.writeObject(object,stream);
      }
      finally
      {
         StreamUtil.safeClose(stream);
      }
   }
   
   public static void main(String[] args) throws Exception
   {
      FileUtil.xcopy(new File("C:\\temp\\sample"), new File("C:\\temp\\sample2"));
   }
   
}
