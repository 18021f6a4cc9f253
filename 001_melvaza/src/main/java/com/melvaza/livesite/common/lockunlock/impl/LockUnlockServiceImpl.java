/*
 * Locks or unlocks each file in a list of server-side paths through the caller's CSClient, and
 * collects every outcome in one FileOpsResult instead of stopping at the first problem. For each
 * path it builds a CSVPath, derives a display name with getFileName, and looks the file up. A
 * missing or read-only file, and for locking an already locked one, becomes a warning holding the
 * name, the path and a message key from LockUnlockService. The name of each file that is processed
 * goes to the successes, and any CSException puts it in the failures.
 */
package com.melvaza.livesite.common.lockunlock.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.lockunlock.service.LockUnlockService;
import com.melvaza.livesite.common.model.FileOpsResult;
import com.melvaza.livesite.util.VPathHelper;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Title: LockUnlockService Impl
 * </p>
 * 
 * <p>
 * Description: If failures occur it collects info about them in an
 * aggregated report.
 * </p>
 * 
 * 
 */
public class LockUnlockServiceImpl implements LockUnlockService
{
   private static final Log LOGGER = LogFactory.getLog(LockUnlockServiceImpl.class);

   @Override
   public FileOpsResult lockFiles(List<String> vpaths, String comment, CSClient csClient)
   {
      FileOpsResult result = new FileOpsResult();
      CSSimpleFile file = null;
      String name = null;
      for (String vpath : vpaths)
      {
         try
         {
            CSVPath csvPath = new CSVPath(vpath);
            name = getFileName(vpath, csvPath);
            file = (CSSimpleFile) csClient.getFile(csvPath);

            // A null lookup means no file exists at the path, so the file is reported as a
            // warning, not a failure, and the loop moves to the next path.
            if (file == null)
            {
               result.addWarning(name, vpath, LOCK_ASSET_DOES_NOT_EXIST);
               continue;
            }

            if (!file.isWritable())
            {
               result.addWarning(name, vpath, ASSET_LOCK_READ_ONLY);
               continue;
            }

            // The read-only test runs first, so a file that is both read-only and locked gets only
            // the read-only warning.
            if (file.isLocked())
            {
               result.addWarning(name, vpath, ASSET_ALREADY_LOCKED);
               continue;
            }

            // The lock comment is passed through unchanged, and the name is added to the successes
            // only if lock returns without throwing.
            file.lock(comment);
            result.addSuccess(name);
         }
         catch (CSException e)
         {
            if (LOGGER.isErrorEnabled())
            {
               LOGGER.error("Exception occurred during lock" + e.getMessage());
            }
            // Failures keep only the display name, so the path and the exception text appear only
            // in the error log.
            result.addFailure(name);
         }
      }
      return result;
   }

   @Override
   public FileOpsResult unLockFiles(List<String> vPaths, CSClient csClient)
   {
      FileOpsResult result = new FileOpsResult();
      CSSimpleFile file = null;
      String name = null;
      for (String vpath : vPaths)
      {
         try
         {
            CSVPath csvPath = new CSVPath(vpath);
            name = getFileName(vpath, csvPath);
            file = (CSSimpleFile) csClient.getFile(csvPath);

            if (file == null)
            {
               result.addWarning(name, vpath, UNLOCK_ASSET_DOES_NOT_EXIST);
               continue;
            }

            // Unlocking has no isLocked check, so a file that is not locked still reaches
            // unlock(), and any CSException it raises is recorded as a failure.
            if (!file.isWritable())
            {
               result.addWarning(name, vpath, ASSET_UN_LOCK_READ_ONLY);
               continue;
            }

            file.unlock();
            result.addSuccess(name);
         }
         catch (CSException e)
         {
            if (LOGGER.isErrorEnabled())
            {
               LOGGER.error("Exception occurred during unlock" + e.getMessage());
            }
            result.addFailure(name);
         }
      }
      return result;
   }

   /**
    * A site file takes the site name that VPathHelper gives for the path, and any other file takes
    * the CSVPath's own name.
    */
   private static String getFileName(String vpath, CSVPath csvPath)
   {
      VPathHelper vpathHelper = VPathHelper.getInstance();
      String fileName = "";
      if (vpathHelper.isSiteFile(vpath))
      {
         fileName = vpathHelper.getSiteName(vpath);
      }
      else
      {
         fileName = csvPath.getName();
      }

      return fileName;
   }

}
