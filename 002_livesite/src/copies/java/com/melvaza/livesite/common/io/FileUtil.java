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
 * Collection of static IO helper methods.
 */
public final class FileUtil {
    /**
     * Log for debug messages.
     */
    protected static final Log LOGGER = LogFactory.getLog(FileUtil.class);
    
    /**
     * Private INIT-CTOR, no instance creation.
     */
    private FileUtil () {
    }
    
    /**
     * File name matching filter using a reg-ex pattern.
     */
    private static class PatternFilter implements FilenameFilter {
        /**
         * Reg-Ex pattern used for properties.
         */
        private String mPattern;
        
        /**
         * Initialization Ctor.
         * @param pattern String.
         */
        public PatternFilter (String pattern) {
            mPattern = pattern;
        }
        /**
         * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
         */
        public boolean accept(File dir, String name) {
            // String.matches needs the whole name to match the pattern, not just part of it.
            return name.matches(mPattern);
        }
    }
    /**
     * File Filter for directories.
     */
    private static class DirectoryFilter implements FileFilter {
        /**
         * @see java.io.FileFilter#accept(java.io.File)
         */
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    }
    
    /**
     * File Filter for normal files.
     */
    private static class Filter implements FileFilter {
        /**
         * @see java.io.FileFilter#accept(java.io.File)
         */
        public boolean accept(File pathname) {
            return pathname.isFile();
        }
    }
    /**
     * File Filter full path matching using reg-exes.
     */
    public static class FullPathFilter implements FileFilter {
        /**
         * Reg-Ex pattern used for properties.
         */
        protected Pattern mInclude = null;
        
        /**
         * Reg-Ex pattern used for properties.
         */
        protected Pattern mExclude = null;
        
        /**
         * Directories flag.
         */
        protected boolean mDirs;
        
        /**
         * Initialization constructor.
         * @param include a reg-ex to match paths with.
         * @param exclude a reg-ex to exclude paths based on.
         * @param includeDirs whether or not to include dirs in search.
         */
        public FullPathFilter(String include, String exclude, boolean includeDirs) {
            // A null include accepts every path, and a null exclude rejects none.
            if (include != null) {
                mInclude = Pattern.compile(include);
            }
            if (exclude != null) {
                mExclude = Pattern.compile(exclude);
            }
            mDirs = includeDirs;
        }
        
        /**
         * @see java.io.FileFilter#accept(java.io.File)
         */
        public boolean accept (File pathname) {
            // Matching runs on the normalized path, so patterns use '/' and never see a drive
            // letter.
            String fullPath = platformIndependant (pathname.getPath());
            // Directories pass only when includeDirs is set, and a path matching both patterns is
            // rejected.
            return ((mDirs) || (! pathname.isDirectory())) && 
                    ((mInclude == null ) || mInclude.matcher(fullPath).matches()) &&
                    ((mExclude == null) || (! mExclude.matcher(fullPath).matches()));
        }
    }
    /**
     * Creates platform (or OS) independent path.  This is useful when trying to find 
     * relative paths across OS.
     * 
     * @param path String path.
     * @return String prepared path.
     */
    public static String platformIndependant(String path) { 
        // Example: "C:\temp\a.txt" becomes "/temp/a.txt". Only one drive prefix at the very start
        // is dropped.
        return path.replace('\\', '/').replaceFirst("^[a-zA-Z]:", "");
    }
    
    /**
     * Returns the classpath.
     * 
     * @return the String value of property "java.class.path".
     */
    public static String getClassPath () {
        return System.getProperty("java.class.path");
    }
    
    /**
     * return array of files whose names match the reg-ex pattern given.
     * 
     * @param dir the directory to find files in.
     * @param pattern the pattern of the files to find.
     * @return files whose names match the pattern.
     */
    public static File[] getFiles (File dir, String pattern) {
        // File.listFiles returns null when dir is not a readable directory, so callers get null in
        // that case.
        return dir.listFiles(new PatternFilter(pattern));
    }
    
    /**
     * return array of files whose names match the reg-ex pattern given.
     * 
     * @param dirs the directories to find files in.
     * @param pattern the pattern of the files to find.
     * @return files whose names match the pattern.
     */
    public static File[] getFiles (File[] dirs, String pattern) {
        List allFiles = new ArrayList ();
        for (int i = 0; i < dirs.length; i++) {
            File[] files = getFiles(dirs[i], pattern);
            // Arrays.asList of a null array throws, so every entry in dirs must be a listable
            // directory.
            allFiles.addAll(Arrays.asList(files));            
        }
        
        return (File[])allFiles.toArray(new File[allFiles.size()]);
    }    
    
    /**
     * Returns the array of {@link File} objects matching the regular expressions passed in. 
     * 
     * @param dir the directory to find files in.
     * @param include a reg-ex pattern to include in match.
     * @param exclude a reg-ex to exclude from match, can be null.
     * @return array of files matching regular expressions.
     */
    public static File[] getFiles (File dir, String include, String exclude) {
        // Directories are never returned here, and the patterns are matched against the full path,
        // not the name.
        return dir.listFiles(new FullPathFilter(include, exclude, false));
    }
    
    
    /**
     * @param dir
     * @return array of File objects.
     */
    public static File[] getFiles (File dir) {
        return dir.listFiles(new Filter ());
    }
    
    /**
     * @param dir
     * @return array of child directories of the dir parameter.
     */
    public static File[] getDirectories(File dir) {
        return dir.listFiles(new DirectoryFilter());
    }

    /**
     * @param dir the parent of all dirs in returned array.
     * @return array of all descendant directories of the dir parameter.
     */
    public static File[] getAllDirectories(File dir) {
        List allDescendants = new ArrayList();
        File[] myChildren = getDirectories(dir);
        // Direct children come first, then each child's descendants in turn, depth first.
        allDescendants.addAll(Arrays.asList(myChildren));
        for(int i = 0; i < myChildren.length; ++i) {
            File[] descendants = getAllDirectories(myChildren[i]);
            allDescendants.addAll(Arrays.asList(descendants));
        }
        return (File[])allDescendants.toArray(new File[allDescendants.size()]);
    }


    /**
     * Deletes the directory tree based on a URI path to a directory
     * 
     * @param root
     * @param dirs
     * @throws IOException
     */
    public static void deltree (File root, String [] dirs) throws IOException {
        StringBuffer path = new StringBuffer();
        for (int cnt = 0; cnt < dirs.length; ++cnt) {
            // Each name is URL-encoded as UTF-8, so "a b" becomes "a+b" and "a/b" becomes "a%2Fb",
            // which stays one path segment.
            path.append(URLEncoder.encode(dirs[cnt], "UTF-8"));
            path.append(File.separator);
        }
        deltree (new File (root, path.toString()));
    }
    

    /**
     * deletes a directory recursively.
     * 
     * @param dir the directory to delete recursively.
     * @exception IOException if unable to delete files or directories.  Directories are
     * not deleted if their content can't be deleted.
     */
    public static void deltree (File dir) throws IOException {
        if (dir.isDirectory()) {
            File[] dirs = dir.listFiles(new DirectoryFilter());
            for (int dirCnt = 0; dirCnt < dirs.length; ++dirCnt) {
                // Subdirectories are emptied and removed first because File.delete fails on a
                // non-empty directory.
                deltree (dirs[dirCnt]);
            }
            
            File[] files = dir.listFiles(new Filter ());
            for (int fileCnt = 0; fileCnt < files.length; fileCnt++) {
                // Stops at the first file that can't be deleted, and anything already deleted
                // stays deleted.
                if (! files[fileCnt].delete()) {
                    throw new IOException ("failed to delete File: " + files[fileCnt].getAbsolutePath());
                }
            }
            
            if (! dir.delete ()) {
                throw new IOException ("failed to delete dir: " + dir.getAbsolutePath());
            }
        }
        else if (!dir.delete ()) {
            // A plain file is deleted directly. A path that doesn't exist also fails delete and
            // raises here.
            throw new IOException ("failed to delete file: " + dir.getAbsolutePath());
        }
    } 
    

    /**
     * deletes the files directly inside a directory.
     * 
     * @param dir the directory to delete files from.
     * @exception IOException if unable to delete files
     */
    public static void deleteFiles (File dir) throws IOException { 
        if (dir.isDirectory()) {

            // Only regular files are removed, and subdirectories and their content are left alone.
            File[] files = dir.listFiles(new Filter ());
            for (int fileCnt = 0; fileCnt < files.length; fileCnt++) {
                if (! files[fileCnt].delete()) {
                    throw new IOException ("failed to delete File: " + files[fileCnt].getAbsolutePath());
                }
            }

        }
        else if (LOGGER.isWarnEnabled()) {
            LOGGER.warn("deleteFiles: file specified: " + dir.getAbsolutePath() + ", is not a directory.  nothing to do.");
        }
    } 

    
    

    /**
     * Recursively copies the source directory to the destination.
     *
     * @param srcDir the directory of files to copy recursively.
     * @param destDir the destination directory to copy to, will create it if it doesn't exist.
     * @exception IOException if the source directory doesn't exist, or the destination directory doesn't
     * exist and can't be created.
     */
    public static void xcopy (File srcDir, File destDir) throws IOException {
        if (srcDir.isDirectory()) {
            // An existing destination directory is reused, and files of the same name in it are
            // overwritten.
            if (! destDir.isDirectory() && ! destDir.mkdirs()) {
                throw new IOException ("failed to make dir: " + destDir.getAbsolutePath());
            }
            File[] dirs = srcDir.listFiles(new DirectoryFilter());
            for (int dirCnt = 0; dirCnt < dirs.length; dirCnt++) {
                xcopy (dirs[dirCnt], new File (destDir, dirs[dirCnt].getName()));
            }
            
            File[] files = srcDir.listFiles(new Filter ());
            for (int fileCnt = 0; fileCnt < files.length; fileCnt++) {
                copy (files[fileCnt], new File (destDir, files[fileCnt].getName()));
            }
        }
        else {
            // Also raised when srcDir is a plain file.
            throw new IOException ("Source Directory doesn not exist: " + srcDir.getAbsolutePath());
        }
    } 
    
    /**
     * copies the src File to the dest File.
     * 
     * @param src the source file to copy from.
     * @param dest the destination file to copy to, will create it if it does not exist.
     * @exception IOException if unable to create dest file, or source file doesn't exist.
     */
    public static void copy (File src, File dest) throws IOException {
        if (! dest.exists()) { 
            if (! dest.createNewFile()) {
                throw new IOException ("failed to create File: " + dest.getAbsolutePath());
            }
        }
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = null;
        try {
            // FileOutputStream truncates an existing dest, so the result holds only src's bytes.
            out = new FileOutputStream (dest);
            // 16384 >> 2 gives a 4096-byte copy buffer.
            byte[] data = new byte[StreamUtil.BUFF_SIZE >> 2];
            int bytesRead = in.read (data);
            while (bytesRead != -1) {
                out.write(data, 0, bytesRead);
                bytesRead = in.read (data);
            }
        }
        finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Returns the path element that is ancestor elements back from the end.  If ancestor is 1, the last
     * element in the path is returned.  If ancestor is 2, the second to last element is returned.  Etc.
     * 
     * @param path the path to extract the ancestor element from.
     * @param ancestor an integer of how many element boundaries to count from the end of the path.
     * @return the element in the path that matches the ancenstor element number.
     */
    public static String getAncestor (String path, int ancestor) {
        // Trailing separators and spaces are dropped first, so "a/b/c/ " becomes "a/b/c".
        path = path.replaceFirst("[\\\\/]+ *$", "");
        
        // Reversing lets the forward search count separators from the end of the path.
        path = new StringBuffer(path).reverse().toString();
        Pattern p = Pattern.compile("[\\\\/]{1}");
        
        Matcher m = p.matcher(path);
        int matchPoint = 0;
        int cnt = 0;
        
        // Stops early when there are fewer separators than ancestor. An ancestor of 0 returns the
        // trimmed path whole.
        while (cnt < ancestor && (m.find(matchPoint))) {
            matchPoint = m.end();
            ++cnt;
        }
        
        // Returns the text before the ancestor-th separator from the end. For example, "a/b/c"
        // gives "a/b" for 1 and "a" for 2.
        return new StringBuffer (path.substring(matchPoint)).reverse().toString();
    }
        
    /**
     * Write the given content to the given file, creating it and its parent directories if needed.
     *
     * @param file the file to write to.
     * @param fileContent the byte array to write to the file.
     * @exception IOException if the content can't be written to the given file.
     */
    public static void write(File file, byte[] fileContent) throws IOException {
        if (!file.exists()) {
            // getParentFile is null for a bare relative name, so file needs a parent path when it
            // doesn't exist yet. The results of mkdirs and createNewFile are not checked, and a
            // failure shows up when the stream is opened.
            File dir = file.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file.createNewFile();
        }
        FileOutputStream f = null;
        try {
            // Opening truncates existing content, so the file ends up holding exactly fileContent.
            f = new FileOutputStream(file);
            f.write(fileContent);
        }
        finally {
            StreamUtil.safeClose(f);
        }
    }
    
    /**
     * Write the given content to the given file as UTF-8.
     *
     * @param file the file to write to.
     * @param fileContent the String to write to the file.
     * @exception IOException if the content can't be written to the given file.
     */
    public static void writeText(File file, String fileContent) throws IOException {
        write(file, fileContent.getBytes("UTF-8"));
    }
    
    /**
     * Read the contents of the input file as a string.
     *
     * @param file the file to read from.
     * @return the contents of the file as a String.
     * @exception IOException if the content can't be read from the given file.
     */
    public static String readText(File file) throws IOException {
        FileInputStream in = null;
        
        try {
            StringBuffer data = new StringBuffer();
            in = new FileInputStream (file);
            char [] cbuf = new char[1024];
            
            Reader r = new InputStreamReader (in, "UTF-8");
                
                for (int c = r.read(cbuf); c != -1; c = r.read(cbuf)) {
                    data.append(cbuf, 0, c);
                }
            return data.toString();
        }
        catch (FileNotFoundException e) { 
            // Only a missing or unopenable file is rewrapped, keeping the original as the cause,
            // and the message uses the canonical path.
            IOException ioe = new IOException ("File does not exist " + file.getCanonicalPath());
            ioe.initCause(e);
            throw ioe;  
        }
        finally {
            StreamUtil.safeClose(in);
        }
    }
       
    /**
     * unzips contents of a ZipFile into a destination directory
     * @param zipFile the compressed file to decompress into destDir
     * @param destDir where you want the decompressed files to go
     * @throws IOException on IO Failure, or if an entry would be written outside destDir.
     */     
    public static void unzip(File zipFile, File destDir) throws IOException
    {
        ZipFile zip = new ZipFile(zipFile);
        try
        {
        InputStream inStream = null;
        OutputStream outStream = null;
        // Every entry's canonical path must equal this root or lie under it, so names with ".." or
        // absolute names can't write outside destDir.
        String destRoot = destDir.getCanonicalPath();
        
        Enumeration entries = zip.entries(); 
        
        while(entries.hasMoreElements()) 
        {
            ZipEntry entry = (ZipEntry)entries.nextElement(); 
            String newName = destDir.getPath() + "/" + entry.getName();

            // reject entries that resolve outside of the destination directory
            String canonical = new File(newName).getCanonicalPath();
            // The appended separator keeps a root like "/out" from accepting "/out2/x".
            if (!canonical.equals(destRoot) && !canonical.startsWith(destRoot + File.separator))
            {
                throw new IOException("Zip entry outside of destination directory: " + entry.getName());
            }
            
            if (entry.isDirectory()) 
            {
                File dirFile = new File(newName); 
                
                // result ignored: mkdirs also reports failure when the directory already exists
                dirFile.mkdirs();
            }
            else 
            {
                File outFile = new File(newName);
                // The entry's parent directories are created here, so a file entry needs no
                // earlier directory entries.
                outFile.getParentFile().mkdirs();
                outFile.createNewFile();   
                try 
                {
                    inStream = zip.getInputStream(entry);
                    outStream = new FileOutputStream(outFile); 
                    StreamUtil.pipe(inStream, outStream);
                }
                finally 
                {
                    if(inStream != null) 
                    {
                        inStream.close();
                    }
                    if (outStream != null) 
                    {
                        outStream.close();
                    }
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
     * Read an object from a file.
     * @param file the file to read from.
     * @return the object stored in the file, or null if it can't be read.
     */
    public static Serializable readObject(File file) {
        FileInputStream stream = null;
        Serializable object = null;
        try {
            stream = new FileInputStream(file);
            // Any IOException, including an unknown class that StreamUtil rethrows as one, is
            // logged and null is returned.
            object = StreamUtil.readObject(stream);
        }
        catch (IOException e) {
            LOGGER.error("Error reading object from file: " + file.getPath(), e);
        }
        finally {
            StreamUtil.safeClose(stream);
        }
        return object;
    }

    /**
     * Write an object to a file.
     * @param file the file to write to.
     * @param object the object to write to the file.
     * @throws IOException if the file can't be opened, or the object can't
     * be written.
     */
    public static void writeObject(File file, Serializable object) throws IOException {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            // StreamUtil.writeObject closes the file stream itself, so the close below finds it
            // already closed.
            StreamUtil.writeObject(object, stream);
        }
        finally {
            StreamUtil.safeClose(stream);
        }
    }
    

    
    public static void main (String [] args) throws Exception {
        xcopy (new File("C:\\temp\\sample"), new File ("C:\\temp\\sample2"));
    }

}
