package com.melvaza.livesite.tools.archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Imports the items of a zip archive on the local file system into workareas. execute checks the
 * configured path and builds a WorkareaCache from the inherited context and the branch creation
 * comment. It then gathers items from the zip and imports them before the zip is closed, and
 * returns the item list.
 */
public class IwMountArchiveImporter extends Importer
{
  protected String mArchivePath = null;
  protected String mBranchCreationComment = null;

  public String getArchivePath()
  {
    return mArchivePath;
  }

  public void setArchivePath( String archivePath )
  {
    mArchivePath = archivePath;
  }

  public String getBranchCreationComment()
  {
    return mBranchCreationComment;
  }

  public void setBranchCreationComment( String branchCreationComment )
  {
    mBranchCreationComment = branchCreationComment;
  }

  public List<ArchiveItem> execute()
    throws Exception
  {
    List<ArchiveItem> items = new ArrayList<ArchiveItem>();
    File archiveRoot = new File( mArchivePath );

    if( archiveRoot.exists() )
    {
      mLogger.info( "Importing from archive: " + mArchivePath );

      WorkareaCache areaCache = new WorkareaCache( mContext, mBranchCreationComment );

      // Only a regular file is read, as a zip; an existing directory raises
      // UnsupportedOperationException and a missing path raises FileNotFoundException.
      if( archiveRoot.isFile() )
      {
        ZipFile archive = new ZipFile( archiveRoot );
        try
        {
          items.addAll( ZipItem.getImportItems( archive, areaCache ) );
          importItems( items );
        }
        finally
        {
          archive.close();
        }
      }
      else
      {
        throw new UnsupportedOperationException( "Importing from directories is not implemented." );
      }
    }
    else
    {
      throw new FileNotFoundException( mArchivePath );
    }

    return items;
  }
}
