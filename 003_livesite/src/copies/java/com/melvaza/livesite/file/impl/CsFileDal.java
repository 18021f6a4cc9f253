package com.melvaza.livesite.file.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.content.CSSessionAware;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.util.NodeHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Primitive File Access Layer (FAL); a facade around the CS-SDK file system.
 * 
 * This component wraps file related activities behind the {@link FileDal}
 * interface.
 */
public class CsFileDal implements FileDal, Serializable, CSSessionAware {
  /**
   * mClient is transient: only mRoot survives serialization, and a deserialized instance has no
   * client.
   */
  private static final long serialVersionUID = 1L;
  public static final String ELEMENT = "CsFileDal";

  //
  // Instance Variables
  //
  private transient CSClient mClient = null;
  private String mRoot = null;  
  
  /**
   * Constructs a FAL pointed at a specific point in the repository tree.
   *  
   * @param root starting server-relative vpath (no server name) such as
   *            "default/main" 
   * @param client a fully- connected and logged in CSClient object
   */
  public CsFileDal(String root, CSClient client) {
    // Only write resolves paths against mRoot. The other methods pass the path unchanged to
    // lookupByVPath from the repository root.
    mRoot = root;
    mClient = client;
  }
  
  /**
   * Gets the CS-SDK session ID associated with this FAL instance
   * 
   * @return CS-SDK session ID
   */
  @Override
  public String getCSSessionId() {
    // Needs a live client, so it fails on a deserialized instance.
    return mClient.getContext().getSessionString();
  }  

  /**
   * Does file or directory exist? 
   * 
   * @param path server-relative vpath for file including server name. If the
   * path is relative to the base directory then just the path is fine.
   * @return true if exists, false otherwise
   */
  public boolean exists(String path) {
    try {
      CSNode n = mClient.getRoot().lookupByVPath(new CSVPath(path));
      // Nodes of kind 3 are reported as not existing.
      return (n != null && n.getKind() != 3);
    } catch (Exception e) {
      // Lookup errors never come back as false. Every failure becomes an unchecked
      // RuntimeException.
      throw new RuntimeException("Failed to get data " + path, e);
    }
  }

  /**
   * Is there a file at 'vpath'?
   * 
   * @param path server-relative vpath for file including server name. If the
   * path is relative to the base directory then just the path is fine.
   * @return true if it's a file, false otherwise
   */
  public boolean isFile(String path) {
    try {
      CSNode n = mClient.getRoot().lookupByVPath(new CSVPath(path));
      // Only kind 0 counts as a file.
      return (n != null && n.getKind() == 0);
    } catch (Exception e) {
      throw new RuntimeException("Failed to get data " + path, e);
    }
  }

  /**
   * Is there a directory at 'vpath'?
   * 
   * @param path server-relative vpath for file including server name. If the
   * path is relative to the base directory then just the path is fine.
   * @return true if it's a directory, false otherwise
   */
  public boolean isDirectory(String path) {
    try {
      CSNode n = mClient.getRoot().lookupByVPath(new CSVPath(path));
      // Only kind 2 counts as a directory.
      return (n != null && n.getKind() == 2);
    } catch (Exception e) {
      throw new RuntimeException("Failed to get data " + path, e);
    }
  }

  /**
   * Reads a file's data as a String
   * 
   * @param path server-relative vpath for file including server name. If the
   * path is relative to the base directory then just the path is fine.
   * @return the data contained in the file as a String
   */
  public String read(String path) {
    // UTF-8 is the default encoding. Use the two-argument form for other encodings.
    return read(path, "UTF-8");
  }
  
  /**
   * Reads a file's data as a String
   * 
   * @param path server-relative vpath for file including server name. If the
   * path is relative to the base directory then just the path is fine.
   * @return the data contained in the file as a String
   */
  public String read(String path, String encoding) {
    try {
      // A node that is not a simple file fails the cast, and the catch below rewraps it as a
      // RuntimeException.
      CSSimpleFile file = (CSSimpleFile)mClient.getRoot().lookupByVPath(new CSVPath(path));
      if (file == null) {
        // A missing file is raised here, and the catch below rewraps it as a RuntimeException.
        throw new NullPointerException("Cannot read file: " + path);
      }
      StringBuffer data = new StringBuffer();
      try (InputStream is = file.getInputStream(true);
          InputStreamReader in = new InputStreamReader(is, encoding)) {
        // Decodes in chunks of up to 1024 chars until read returns -1.
        char [] buff = new char[1024]; 
        int c = in.read(buff);
        while(c != -1) {
          data.append(buff,0,c);
          c = in.read(buff);
        }
      }
      return data.toString();
    } catch (Exception e) {
      throw new RuntimeException("Failed to get data " + path, e);
    }
  }
  
  /**
   * Writes text data to a file, creating the file if it does not exist.
   * 
   * @param relativePath path of the file relative to the root
   * @param data text data to store in the file
   */
  public void write(String relativePath, String data) {
    write(relativePath, data, "UTF-8");
  }
  
  /**
   * Writes text data to a file, creating the file if it does not exist.
   * 
   * @param relativePath path of the file relative to the root
   * @param data text data to store in the file
   */
  public void write(String relativePath, String data, String encoding) {     
    OutputStreamWriter out = null;
    try {
      CSVPath workareaRoot = new CSVPath(mRoot);
      // The relative path is joined to the root vpath given at construction.
      CSSimpleFile file = (CSSimpleFile)mClient.getFile(workareaRoot.concat(relativePath));
      
      if (file == null) {
        // If the file does not exist yet, it is created in the workarea found at the root.
        CSWorkarea workarea = mClient.getWorkarea(workareaRoot, true);
        file = NodeHelper.createFile(workarea, new CSAreaRelativePath(relativePath));
      }
      out = new OutputStreamWriter(file.getOutputStream(true), encoding);
      out.write(data);
    } catch (Exception e) {
      throw new RuntimeException("Failed to write data " + relativePath, e);
    }
    finally {
      // Closing flushes the written data. A close failure is thrown from finally and replaces any
      // exception raised in the try block.
      if(out != null) {
        try {
          out.close();
        } catch (IOException e) {
          throw new RuntimeException("Failed to close " + relativePath, e);
        }
      }
    }
  }  
  /**
   * Gets an array of all of the <u>FILES</u> (no directories) contained
   * in the directory indicated by 'vpath'
   * 
   * @param path server-relative vpath for file including server name. If the
   * path is relative to the base directory then just the path is fine.
   * @return array of file names
   */
  public String[] getChildFiles(String path) {
    try {
      CSDir dir = NodeHelper.getDir(mClient.getRoot().lookupByVPath(new CSVPath(path)));
      CSIterator i = dir.getFiles(4, null, 4,
          null, 0, Integer.MAX_VALUE);
      // The array is sized from getTotalSize before iterating, so it relies on that total matching
      // the number of items returned.
      int count = (int)i.getTotalSize();
      int pos = 0;
      String[] files = new String[count];
      while (i.hasNext()) {
        files[pos++] = ((CSFile)i.next()).getName();
      }
      return files;
    } catch (Exception e) {
      throw new RuntimeException("Failed to get files " + path, e);
    }
  }
  
  /**
   * Gets an array of all of the <u>DIRECTORIES</u> (no files) contained
   * in the directory indicated by 'path'
   * 
   * @param path server-relative vpath for file including server name. If the
   * path is relative to the base directory then just the path is fine.
   * @return array of directory names
   */
  public String[] getChildDirectories(String path) {
    try {
      CSDir dir = NodeHelper.getDir(mClient.getRoot().lookupByVPath(new CSVPath(path)));
      CSIterator i = dir.getFiles(1, null, 
          1, null, 0, Integer.MAX_VALUE);
      // Sized the same way as in getChildFiles.
      int count = (int)i.getTotalSize();
      int pos = 0;
      String[] dirs = new String[count];
      while (i.hasNext()) {
        dirs[pos++] = ((CSFile)i.next()).getName();
      }
      return dirs;
    } catch (Exception e) {
      throw new RuntimeException("Failed to get Directories " + path, e);
    }
  }
  
  /**
   * Gets the Web Root directory for the given site.
   * 
   * @param s site in question
   * @return vpath two levels above the site's path
   */
  public String getWebRoot(EndUserSite s) {
    // Takes the ancestor two levels above the site's path.
    return FileUtil.getAncestor(s.getPath(), 2);
  }
  
  /**
   * Gets a file's data as a stream
   * 
   * @param path server-relative vpath for file including server name. If the
   * path is relative to the base directory then just the path is fine.
   * @return input stream containing target file's data
   */
  @Override
  public InputStream getStream(String path) {
    try {
      CSSimpleFile file = (CSSimpleFile)
          mClient.getRoot().lookupByVPath(new CSVPath(path));
      // The caller owns the returned stream and must close it.
      return file.getInputStream(true);
    } catch (Exception e) {
      throw new RuntimeException("Failed to get data " + path, e);
    }
  }
  
  /**
   * Identifies the starting point for this abstract file system.
   * @return a server-relative vpath
   */
  public String getRoot() {
    return (mRoot);
  }
  
  /** {@inheritDoc} */
  public char getSeparator() {
    return '/';
  }
  
  /** {@inheritDoc} */
  public Date getLastModifiedDate(String path) 
  {
    try
    {
      // Only CSException is wrapped. A node that is not a CSFile fails the cast with a
      // ClassCastException.
      return NodeHelper.getLastModifiedDate((CSFile) mClient
          .getRoot().lookupByVPath(new CSVPath(path)));
    }
    catch (CSException cse)
    {
      throw new RuntimeException(
          "Error while communicating with TeamSite: " + cse.getMessage(), cse);
    }
  }
  
  public Element toElement() {
    return toElement(ELEMENT);
  }
  
  public Element toElement(String elementName) {
    Element csFileDal = DocumentHelper.createElement(elementName);
    csFileDal.addAttribute("Class", getClass().getName());
    // A null root is written as the text "null", so the element always has content.
    csFileDal.addElement("RootPath").addCDATA(StringUtils.defaultString(mRoot, "null"));
    // Requires a live client. On a deserialized instance mClient is null.
    csFileDal.addElement("Client").addCDATA(mClient.toString());
    return csFileDal;
  }
}
