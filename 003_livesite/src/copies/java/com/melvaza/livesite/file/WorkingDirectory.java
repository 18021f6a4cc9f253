package com.melvaza.livesite.file;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.common.io.PatternListFilenameFilter;
import com.melvaza.livesite.common.security.Checksum;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageConverter;
import com.melvaza.livesite.model.util.TempPage;
import com.melvaza.livesite.util.NodeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The working directory is the base directory for the temporary files.  It stores
 * temporary files based on session information.
 */
public class WorkingDirectory implements ApplicationContextAware {
  
  private final Log mLogger = LogFactory.getLog(getClass());
  
  //
  // static constants
  //
  protected static ApplicationContext appCtx;
  /**
   * Bean name used by getInstance to look up the shared working directory.
   */
  protected final static String BEAN_KEY = "teamsite.WorkDir";

  
  /**
   * Works only after Spring has called setApplicationContext, and returns the bean registered
   * under BEAN_KEY.
   */
  public static WorkingDirectory getInstance() {
    return (WorkingDirectory)appCtx.getBean(BEAN_KEY);
  }
  
  private File mWorkDir;
  
  public File getWorkDir()
  {
    return mWorkDir;
  }
  
  /**
   * Creates the directory and any missing parents at once, and fails fast with a RuntimeException
   * if that is not possible.
   */
  public void setWorkDir(File workDir)
  {
    mWorkDir = workDir;
    if (!mWorkDir.exists()) {
      if (!mWorkDir.mkdirs()) {
        throw new RuntimeException("Failed to create working dir: " + workDir);
      }
    }
  }  
     
  /**
   * Returns the directory for the session data.  The session data is
   * stored as the hash of the session id
   * @param sessionId the session id to use.
   * @return the session directory under the working directory.
   */
  public File getSessionDirectory(String sessionId){
    // The session id is hashed, so the same id always maps to the same directory name. The
    // directory is created on first use by any caller.
    File f = new File(mWorkDir, Checksum.getChecksum(sessionId));
    if (!f.exists()) {
      if (!f.mkdirs()){
        throw new RuntimeException("Failed to create working dir: " +
            f.getAbsolutePath());
      }
    }
    return f;
  }  
  
  /**
   * Returns the directory for the site publication migration reports,
   * located under the session directory.
   * @param sessionId the session id to use.
   * @return the reports directory under the session directory.
   */
  public File getSiePubReportsDirectory(String sessionId){
    File sessionDir = getSessionDirectory(sessionId);
    File reportsDir = new File(sessionDir, "sitepubMigration");
    if (!reportsDir.exists()) {
      if (!reportsDir.mkdirs()){
        throw new RuntimeException("Failed to create working dir: " +
            reportsDir.getAbsolutePath());
      }
    }
    return reportsDir;
  }  
  
  /**
   * Read a java Object from the session working directory.
   * @param sessionId the session id to use.
   * @param name of the file to read
   * @return the object that was deserialized
   * @throws IOException
   */
  public Object readObject(String sessionId, String name) throws IOException  {
    File f = new File(getSessionDirectory(sessionId), name);
    return readObject(f);
  }  
    
  public Object readSitePubMigrationReport(String sessionId,String name) throws IOException {
    File f =new File(getSiePubReportsDirectory(sessionId), name);
    return readObject(f);
  }
  
  private Object readObject(File file) throws IOException {
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("Reading: " + file.getCanonicalPath());
    }

    // deserialize the file data
    return SerializationUtils.deserialize(new FileInputStream(file));
  }
  
  /**
   * Read a java object from the session working directory based on the
   * CSClient session and CSVPath provided as a parameter.
   * @param client
   * @param vPath
   * @return the java object that was deserialized
   * @throws IOException
   */
  public Object readObject(CSClient client, String vPath) throws IOException {
    // Strip the server name so that the same file hashes to the same name whether or not the
    // server is given. writeTempPage and tempExists use the same key.
    vPath = new CSVPath(vPath).getPathNoServer().toString();
    String sessionId = client.getContext().getSessionString();
    Object data = readObject(sessionId, Checksum.getChecksum(vPath));
    return data;
  }
  
  /**
   * A session directory holds the serialized TempPage under the checksum of the path, plus page
   * XML snapshots named "<checksum>_<n>.page". Snapshot 0 means the page comes from the
   * repository.
   */
  public TempPage readTempPage(CSClient client, CSVPath vPath, String siteVpath) throws IOException{
    try
    {
      String path = vPath.getPathNoServer().toString();
      String checkSum = Checksum.getChecksum(path);
      String sessionID = client.getContext().getSessionString();
      File dir = getSessionDirectory(sessionID);
      TempPage tp = null;
      File f = new File(dir, checkSum);
      if(f.exists() && f.isFile()){
        tp = (TempPage)readObject(client, path);
        // A saved snapshot takes precedence. Its XML is read from the snapshot file, and the site
        // vpath comes from the stored TempPage.
        if(tp.getCurSnapshot() > 0){
          File tempXML = new File(dir, checkSum + "_" +tp.getCurSnapshot()+".page");
          String pageXML = FileUtil.readText(tempXML);
          Page p = PageConverter.convertXMLToPage( pageXML );
          p.setSiteVPath(tp.getSiteVpath());
          tp.setPage(p, pageXML);       
         
        }
      }
      
      // With no temp file or no snapshot, load from the repository using the caller's siteVpath.
      // An existing TempPage keeps its state and only receives the page.
      if(tp == null || tp.getCurSnapshot() == 0){
        CSSimpleFile file = (CSSimpleFile)client.getFile(new CSVPath(vPath));
        String pageXML =  NodeHelper.readFileData(file);
        Page p = PageConverter.convertXMLToPage(pageXML);
        p.setSiteVPath(siteVpath);
        if(tp != null){
          tp.setPage(p, pageXML);
        }else{
          tp = new TempPage(p, pageXML);
        }      
      }
      // Both branches must leave a site vpath set.
      if(tp.getSiteVpath() == null){
        throw new RuntimeException("sita vpath not set " + vPath);
      }
      return tp;
    }catch(Exception e){
      // Every failure, including IOException, reaches the caller as a BusinessException.
      throw new BusinessException(-1,"Failed to read temp file " + vPath,e);
    }      
    
  }

  /**
   * With writePageXML, snapshots above the current one are dropped before the current one is
   * written. For example, max 5 and current 3 deletes _5 and _4, then writes _3.
   */
  public void writeTempPage(CSClient client,TempPage tempPage, CSVPath vPath, boolean writePageXML) throws IOException{
    if(tempPage.getSiteVpath() == null){
      throw new RuntimeException("sita vpath not set " + vPath);
    }
    String path = vPath.getPathNoServer().toString();
    String checksum = Checksum.getChecksum(path);
    File workDir = getSessionDirectory(client.getContext().getSessionString());
    if(writePageXML){
      int i = tempPage.getMaxSnapshot();
      while(i > tempPage.getCurSnapshot()){
        File f = new File(workDir, checksum + "_" + i +".page");
        // Each deletion is done while holding the client context as a lock.
        synchronized(client.getContext()){
          if(f.exists()){
            if(!f.delete()){
              mLogger.error("failed to delete " + vPath);
            }      
          }
          i--;
        }
      }
      File f = new File(workDir, checksum + "_" + tempPage.getCurSnapshot() +".page");
      FileUtil.writeText(f, tempPage.getPageXML());      
    }

    // The TempPage object is written even when writePageXML is false.
    writeObject(client.getContext().getSessionString(), checksum, tempPage);
  }  
  
  /**
   * Write a java object to the session working directory.
   * @param sessionId the session id to use.
   * @param name of the file to write
   * @param data object to write.
   * @throws IOException
   */
  
  public void writeObject(String sessionId, String name, Serializable data) throws IOException {
    File f = new File(getSessionDirectory(sessionId), name);
    writeObject(f, data);
  }
  
  public void writeSitePubMigrationReport(String sessionId, String name, Serializable data) throws IOException {
    File f = new File(getSiePubReportsDirectory(sessionId), name);
    writeObject(f, data);
  }
  
  private void writeObject(File file, Serializable data) throws IOException {
    // Only newly created files are registered for deletion at JVM exit. An existing file is
    // overwritten in place.
    if(!file.exists()) {
      file.createNewFile();
      file.deleteOnExit();
    }
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("Writing: " + file.getCanonicalPath());
    }
    SerializationUtils.serialize(data, new FileOutputStream(file));
  }
  
  public boolean fileExists(String sessionID, String name) {
    File f = new File(getSessionDirectory(sessionID), name);
    // Locks the sessionID object itself, so calls are serialized only when they pass the same
    // String instance.
    synchronized(sessionID) {
      return (f.exists() && f.isFile());
    }
  }
  
  public boolean tempExists(String sessionID, CSVPath vPath) {
    String path = vPath.getPathNoServer().toString();
    File f = new File(getSessionDirectory(sessionID), Checksum.getChecksum(path));
    return (f.exists() && f.isFile());
  }  

  public void deleteTempPage(final String sessionID, CSVPath vPath) {
    String checkSum = Checksum.getChecksum((new CSVPath(vPath)).getPathNoServer().toString());
    deleteFile(sessionID,checkSum);
    
    // Matches every snapshot file of this page, whatever its snapshot number.
    Pattern pattern = Pattern.compile(checkSum + "_\\d*\\.page");
    ArrayList<Pattern> patterns = new ArrayList<Pattern>();
    patterns.add(pattern);
    PatternListFilenameFilter fileFilter = new PatternListFilenameFilter(patterns);
    fileFilter.setComparisonMode(1);
    fileFilter.prepare();
    File workingDir = WorkingDirectory.getInstance().getSessionDirectory(sessionID);
    File[] fileList = workingDir.listFiles(fileFilter);
    // Snapshot files that fail to delete are only logged, unlike deleteFile, which throws.
    for(int i=0;i<fileList.length;i++) {
      File delFile = fileList[i];
      if (!delFile.delete()) {
        mLogger.warn("failed to delete " + delFile.getPath());
      }
    }

  }

  /**
   * A missing file is not an error. A file that exists but cannot be deleted raises a
   * BusinessException.
   */
  public void deleteFile(final String sessionID, String name) {
    File f = new File(
        WorkingDirectory.getInstance().getSessionDirectory(sessionID), name);
    synchronized(sessionID) {
      if(f.exists()){
        if(!f.delete()){
          throw new BusinessException(-1, "failed to delete " + f.getPath());
        }
      }
    }
  }


  /**
   * Stored statically, so every instance and getInstance share the last context set.
   */
  public void setApplicationContext(ApplicationContext arg0) throws BeansException {    
    appCtx = arg0;
  }

  
}
