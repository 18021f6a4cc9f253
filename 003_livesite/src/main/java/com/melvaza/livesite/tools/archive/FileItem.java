/*
 * Represents a file in an unpacked archive directory as an ArchiveItem whose bytes are copied into
 * a CSSimpleFile. The static getImportItems walks a directory tree and creates one item per file
 * that passes the include and exclude patterns. Each item records the archive root and the
 * slash-separated directory path relative to it, which getFilePath later joins back into a local
 * path.
 */
package com.melvaza.livesite.tools.archive;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.util.NodeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileItem extends ArchiveItem
{
  protected String mArchiveRoot;

  public String getArchiveRoot()
  {
    return mArchiveRoot;
  }

  public void setArchiveRoot( String archiveRoot )
  {
    mArchiveRoot = archiveRoot;
  }

  /**
   * Joins the root and the relative path with the platform separator, so a root of /tmp/arc and a
   * relative path of a/x.page give /tmp/arc/a/x.page on Unix.
   */
  public String getFilePath()
  {
    return mArchiveRoot + File.separator + getRelativePath();
  }

  @Override public void writeToCSFile( CSSimpleFile outFile )
    throws
    CSException,
    IOException
  {
    File inFile = new File( getFilePath() );

    NodeHelper.writeFileData( outFile, readText() );

    InputStream in = null;
    OutputStream out = null;

    try
    {
      in = new FileInputStream( inFile );
      out = outFile.getOutputStream( true );

      // Copies in 4096-byte chunks until read returns -1; only the bytes read in each pass are
      // written.
      byte[] data = new byte[4096];
      int bytesRead;

      bytesRead = in.read( data );

      while( bytesRead != -1 )
      {
        out.write( data, 0, bytesRead );
        bytesRead = in.read( data );
      }
    }
    finally
    {
      if( in != null )
      {
        in.close();
      }
      if( out != null )
      {
        out.close();
      }
    }
  }

  @Override public String readText()
    throws IOException
  {
    File file = new File( getFilePath() );
    return FileUtil.readText( file );
  }

  public static List<FileItem> getImportItems( File areaArchiveRoot,
    CSWorkarea area,
    String includeRegex,
    String excludeRegex )
  {
    List<FileItem> items = new ArrayList<FileItem>();

    // A missing root yields an empty list instead of an error.
    if( areaArchiveRoot.exists() )
    {
      getImportItems( areaArchiveRoot, "", areaArchiveRoot, area, includeRegex, excludeRegex, items );
    }

    return items;
  }

  protected static void getImportItems( File dir,
    String relativeDirPath,
    File areaArchiveRoot,
    CSWorkarea area,
    String includeRegex,
    String excludeRegex,
    List<FileItem> items )
  {
    File[] files = FileUtil.getFiles( dir, includeRegex, excludeRegex );
    for( File file : files )
    {
      FileItem item = new FileItem();
      item.setArchiveRoot( areaArchiveRoot.getAbsolutePath() );
      item.setArea( area );
      item.setFileName( file.getName() );
      item.setRelativePathPart( relativeDirPath );
      items.add( item );
    }

    File[] dirs = FileUtil.getDirectories( dir );
    for( File subDir : dirs )
    {
      // Top-level directories get their bare name and deeper ones are appended with a slash, so a
      // file in root/a/b gets the relative part a/b.
      getImportItems( subDir,
        "".equals( relativeDirPath ) ? subDir.getName() : relativeDirPath + "/" + subDir.getName(),
        areaArchiveRoot,
        area,
        includeRegex,
        excludeRegex,
        items );
    }
  }
}
