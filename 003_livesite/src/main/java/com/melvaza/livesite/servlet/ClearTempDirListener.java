package com.melvaza.livesite.servlet;

import com.melvaza.livesite.file.WorkingDirectory;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClearTempDirListener implements ServletContextListener {

	protected final Log mLogger = LogFactory.getLog(ClearTempDirListener.class);

	
    /**
     * On shutdown, everything inside the working directory is deleted, but the directory itself is
     * kept. Failures are logged and do not stop the sweep.
     */
    public void contextDestroyed(ServletContextEvent event) {
        mLogger.info("Clearing LiveSite temp dir...");
        WorkingDirectory dir =WorkingDirectory.getInstance();
        if (dir != null) {
        	File tempRoot = dir.getWorkDir(); 
        	File[] tempFiles = tempRoot.listFiles();
        	for (int i = 0; i < tempFiles.length; i++) {
        		File tempFile = tempFiles[i];
        		deltree(tempFile);
        	}
        } else { 
        	if (mLogger.isWarnEnabled()) {
        		mLogger.warn("contextDestroyed: could not access WorkingDirectory bean from ApplicationContext.");
        	}
        }
    }
    
    //recursively descends the directory structure removing all files and directories
    protected boolean deltree(File file) {
    	//first check if we have a file or a directory
    	if (file.isDirectory()) {
    		//if directory, then we need to first descend through it
    		boolean deleted = true;
    		File[] children = file.listFiles();
    		if (children == null) {
    			mLogger.warn("Unable to list temp dir "+file.getPath());
    			return false;
    		}
        	for (int i = 0; i < children.length; i++) {
        		File child = children[i];
        		// The recursive call comes before && so every child is attempted even after an
        		// earlier failure.
        		deleted = deltree(child) && deleted;
        	}
        	//if we have successfully deleted all children, we can delete the directory
        	if (deleted) {
        		deleted = delete(file);
        	}
        	return deleted;
    	} else {
    		return delete(file);
    	}
    }

    protected boolean delete(File file) {
    	boolean deleted = false;
    	Exception exception = null;

    	//depending on file system and access rights, we may not be able to delete a file that's still being read
    	try {
    		// File.delete usually returns false rather than throwing. Both outcomes end in the
    		// same warning below.
    		deleted = file.delete();
    		
    	} catch (Exception e) {
    		exception = e;
    	}
    	if (!deleted) {
    		String message = "Unable to delete temp file "+file.getPath();
    		if (exception != null) {
    			mLogger.warn(message,exception);
    		} else {
    			mLogger.warn(message);
    		}
    	}
    	return deleted;    
    }
    
    /**
     * Nothing to prepare at startup; cleanup happens only on shutdown.
     */
    public void contextInitialized(ServletContextEvent event) { }

}
