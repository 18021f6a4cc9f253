/*
 * Classifies a repository path into a FileType by testing it against an ordered chain of checks
 * and returning the first that matches, or GENERIC_FILE if none does. Most checks are string tests
 * on the path made by a shared VPathHelper. Pages and campaign collateral files also need a file
 * lookup through the caller's CSClient. The private helpers apply the campaign checks in turn:
 * config branch, then workarea, then path prefix, then parent directory.
 */
package com.melvaza.livesite.util;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.support.service.util.FileType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Determines source file type for supported Melvaza objects.
 * 
 */
public final class FileTypeResolver
{
   private static final Log LOGGER = LogFactory.getLog(FileTypeResolver.class);
   private FileTypeResolver()
   {
   }
   /**
    * One helper instance, fetched when the class loads, serves every call made through the static
    * methods.
    */
   private static VPathHelper liveSiteResolver = VPathHelper.getInstance();
   private static final String HYBRID_APP_EXTENSION = ".app";

   public static final String IW_WA_WORKAREA = "iw-wa";
   public static final String COLLECTION_CAMPAIGN_FILE_NAME = "__CAMPAIGN_COLLATERAL__.items";
   public static final CSAreaRelativePath COLLECTION_CAMPAIGN_DIR_RELATIVE_AREA_PATH =
                        new CSAreaRelativePath("collection/campaign");
   public static final String COLLECTION_ROOT_AREAPATH_PREFIX = "collection/";

   /**
    * Retrieves FileType for supported types.
    * 
    * @param vpath source path
    * @param client client
    * @return FileType object that contains the path's type
    */
   public static FileType resolveFileType(CSVPath vpath, CSClient client)
   {
      // Stays GENERIC_FILE when no check matches, and also when a page lookup fails, because the
      // catch block does not change it.
      FileType result = FileType.GENERIC_FILE;
      String sourcePath = vpath.toString();
      // The else-if order decides the outcome for a path that satisfies more than one check: the
      // earliest branch wins.
      if (liveSiteResolver.isDCR(sourcePath))
      {
         result = FileType.FORMSPUB_DCR;
      }
      else if (liveSiteResolver.isPage(sourcePath))
      {
         try
         {
            // Only page paths are read from the repository here, so the page type is decided from
            // the file itself rather than from its path.
            CSSimpleFile pageSimpleFile = (CSSimpleFile) client.getFile(vpath);
            if (EAUtil.isEstudio(pageSimpleFile))
            {
               result = FileType.ESTUDIO_PAGE;
            }
            else
            {
               result = FileType.SITEPUB_PAGE;
            }
         }
         catch (CSException e)
         {
            // The failure is logged and swallowed, so the caller receives GENERIC_FILE for the
            // page instead of an exception.
            LOGGER.error("Unable to determine type of Page for vpath:'" + sourcePath + ".", e);
         }
      }
      else if (liveSiteResolver.isSiteFile(sourcePath))
      {
         result = FileType.SITE_FILE;
      }
      else if (liveSiteResolver.isSiteMapFile(sourcePath))
      {
         result = FileType.SITE_MAP;
      }
      else if (liveSiteResolver.isTemplate(sourcePath))
      {
         result = FileType.SITEPUB_TEMPLATE;
      }
      else if (liveSiteResolver.isEndUserForm(sourcePath))
      {
         result = FileType.EU_FORM;
      }
      else if (liveSiteResolver.isActionFile(sourcePath))
      {
         result = FileType.ACTION;
      }
      else if (liveSiteResolver.isConditionFile(sourcePath))
      {
         result = FileType.CONDITION;
      }
      else if (liveSiteResolver.isSegmentFile(sourcePath))
      {
         result = FileType.SEGMENT;
      }
      else if (liveSiteResolver.isRuleFile(sourcePath))
      {
         result = FileType.CONTENT_RULE;
      }
      else if (liveSiteResolver.isComponent(sourcePath))
      {
         result =  FileType.COMPONENT;
      }
      else if (sourcePath.endsWith(HYBRID_APP_EXTENSION))
      {
         result = FileType.HYBRID_APP;
      }
      else if (isCollectionCampaignBLCFile(vpath, client))
      {
         result = FileType.COLLECTION_BLC_CAMPAIGN_COLLATERAL;
      }

      return result;
   }

   /**
    * Returns true only when every test passes, and returns false at the first test that fails;
    * each failure is logged at debug level except the two path tests.
    */
   private static boolean isCollectionCampaignBLCFile(CSVPath vpath, CSClient client)
   {
      CSFile collectionFile = null;
      try
      {
         collectionFile = (CSSimpleFile)client.getFile(vpath);
      }
      catch (CSException e)
      {
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("While attempting to validate campaign collateral file type for vpath: '" + vpath
                           + "':  client.getFile threw an exception.", e);
         }
         // A lookup failure means the file is not campaign collateral, so the caller falls back to
         // GENERIC_FILE.
         return false;
      }
      if (!collectionFile.isInConfigBranch())
      {
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Path: '" + vpath + " not in config branch.");
         }
         return false;
      }
      if (!vpath.getAreaName().equals(IW_WA_WORKAREA))
      {
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Path: '" + vpath + " not in " + IW_WA_WORKAREA + " workarea.");
         }
         return false;
      }
      // A cheap string test that rejects paths outside "collection/" before the parent-path
      // comparison.
      if (!vpath.getAreaRelativePath().toString().startsWith(COLLECTION_ROOT_AREAPATH_PREFIX))
      {
         return false;
      }
      if (!isCollectionCampaignAreaRelativePath(vpath.getAreaRelativePath()))
      {
         return false;
      }
      return true;
   }
   private static boolean isCollectionCampaignAreaRelativePath(CSAreaRelativePath areaRelativePath)
   {
      // Compares only the direct parent, so "collection/campaign/a.items" passes but a file one
      // folder deeper, such as "collection/campaign/sub/a.items", does not.
      if (!areaRelativePath.getParentPath().equals(COLLECTION_CAMPAIGN_DIR_RELATIVE_AREA_PATH))
      {
         return false;
      }
      return true;
   }
}
