package com.melvaza.livesite.common.web;

import java.io.InputStream;

/**
 * Represents a data stream of data associated with a file.
 * 
 */

public class FileStream
{
  /**
   * This class never reads or closes the stream. Whoever supplies it must handle that.
   */
  private InputStream mInputStream = null;
  private String mFileName = null;
    
  /** no-param ctor */
  public FileStream()
  {    
  }
  
  public FileStream(String fileName)
  {
    mFileName = fileName;
  }

  public FileStream(String fileName, InputStream inputStream)
  {
    mFileName = fileName;
    mInputStream = inputStream;
  }
  
  
  /** setter */
  public void setFileName(String fileName)
  {
    mFileName = fileName;
  }
  
  /** getter */
  public String getFileName()
  {
    return mFileName;
  }

  /** setter */
  public void setInputStream(InputStream inputStream)
  {
    mInputStream = inputStream;
  }

  /** getter */
  public InputStream getInputStream()
  {
    return mInputStream;
  }

  /**
   * toString.
   *
   * @return the file name.
   */
  public String toString()
  {
    StringBuffer buff = new StringBuffer();

    // A null file name comes out as the text "null".
    buff.append( mFileName );

    return buff.toString();
  }
}
