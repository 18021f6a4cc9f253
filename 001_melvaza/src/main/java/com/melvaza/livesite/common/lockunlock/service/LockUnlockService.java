package com.melvaza.livesite.common.lockunlock.service;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.livesite.common.model.FileOpsResult;

import java.util.List;

/**
 * <p>
 * Title: Lock/unlock service Java API
 * </p>
 * 
 * <p>
 * Description: Lock/unlock service Java API which can be used by any module
 * which needs to lock/unlock files at server side.
 * </p>
 * 
 * 
 */
public interface LockUnlockService
{

   /**
    * Interface constants are implicitly public static final, so implementations use them
    * unqualified. Each value is a message key that is stored as a warning's reason, not display
    * text.
    */
   static final String ASSET_LOCK_READ_ONLY = "fileOperations.lock.fileReadOnlyWarning";
   static final String ASSET_UN_LOCK_READ_ONLY = "fileOperations.unlock.fileReadOnlyWarning";
   /**
    * Lock and unlock each have their own missing-file and read-only keys, so the report can tell
    * the two operations apart. Only locking has an already-locked key.
    */
   static final String LOCK_ASSET_DOES_NOT_EXIST = "fileOperations.lock.fileNotExistWarning";
   static final String UNLOCK_ASSET_DOES_NOT_EXIST = "fileOperations.unlock.fileNotExistWarning";
   static final String ASSET_ALREADY_LOCKED = "fileOperations.lock.alreadyLockedWarning";
   static final String ASSET_LOCKUNLOCK_FAILURE = "asset.lockUnlock.error";

   /**
    * This is the service for performing lock operation on collection of files.
    * If files are already locked, files don't exist or files are read only,
    * the report will collect warnings consisting of the affected files' paths.
    * 
    * @param vpaths
    *           The vpaths of files which needed to lock.
    * @param comment
    *           The comment which should be added to files.
    * @param csClient
    *           The csClient of session which needs to used for
    *           performing csdk operation.
    * @return FileOpsResult It will return collection of failure ,successful and
    *         warning information.
    */
   public FileOpsResult lockFiles(List<String> vpaths, String comment, CSClient csClient);

   /**
    * This is service for unlock operation from collection of files. If files
    * don't exist, or are read only, service will add warnings to the report.
    * 
    * 
    * @param vPaths
    *           The vpaths of files which needed to unlocked.
    * @param csClient
    *           The csClient of session which needs to user for
    *           performing csdk operation.
    * @return FileOpsResult It will return load of failure ,successful and
    *         warning.
    */
   public FileOpsResult unLockFiles(List<String> vPaths, CSClient csClient);
}
