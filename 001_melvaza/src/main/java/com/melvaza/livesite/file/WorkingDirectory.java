/*
 * Keeps per-session scratch files under one working directory, with one subdirectory per session
 * named by a checksum of the session id. Temp pages are stored under a checksum of their
 * server-less path: the serialized TempPage under the bare checksum, and snapshot n as
 * '<checksum>_<n>.page'. readTempPage rebuilds a page from the current snapshot or from the
 * content store, and writeTempPage prunes newer snapshots before saving. getInstance needs
 * setApplicationContext to have run, and session calls need setWorkDir first.
 */
package com.melvaza.livesite.file;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessErrors;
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

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class WorkingDirectory implements ApplicationContextAware {
    private final Log mLogger = LogFactory.getLog(getClass());

    /**
     * Static so getInstance can reach the bean; assigned when the container calls
     * setApplicationContext.
     */
    protected static ApplicationContext appCtx;
    protected static final String BEAN_KEY = "teamsite.WorkDir";

    public static WorkingDirectory getInstance() {
        return (WorkingDirectory) appCtx.getBean(BEAN_KEY);
    }

    private File mWorkDir;

    public File getWorkDir() {
        return mWorkDir;
    }

    /**
     * Creates the directory tree if missing and throws if it cannot, so later session calls can
     * rely on the root existing.
     */
    public void setWorkDir(File workDir) {
        mWorkDir = workDir;
        if (!mWorkDir.exists() && !mWorkDir.mkdirs()) {
            throw new RuntimeException("Failed to create working dir: " + workDir);
        }
    }

    /**
     * The directory name is a checksum of the session id, not the raw id. It is created on first
     * use, so every read, write and existence check here creates it as a side effect.
     */
    public File getSessionDirectory(String sessionId) {
        File f = new File(mWorkDir, Checksum.getChecksum(sessionId));
        if (!f.exists() && !f.mkdirs()) {
            throw new RuntimeException("Failed to create working dir: " + f.getAbsolutePath());
        }
        return f;
    }

    /**
     * A 'sitepubMigration' subdirectory inside the session directory, created on demand like its
     * parent.
     */
    public File getSiePubReportsDirectory(String sessionId) {
        File sessionDir = getSessionDirectory(sessionId);
        File reportsDir = new File(sessionDir, "sitepubMigration");
        if (!reportsDir.exists() && !reportsDir.mkdirs()) {
            throw new RuntimeException("Failed to create working dir: " + reportsDir.getAbsolutePath());
        }
        return reportsDir;
    }

    public Object readObject(String sessionId, String name) throws IOException {
        File f = new File(getSessionDirectory(sessionId), name);
        return readObject(f);
    }

    public Object readSitePubMigrationReport(String sessionId, String name) throws IOException {
        File f = new File(getSiePubReportsDirectory(sessionId), name);
        return readObject(f);
    }

    /**
     * A missing file fails with FileNotFoundException from the stream constructor before any
     * deserialization.
     */
    private Object readObject(File file) throws IOException {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Reading: " + file.getCanonicalPath());
        }
        return SerializationUtils.deserialize(new FileInputStream(file));
    }

    /**
     * Strips the server part and checksums the path, which is the same key writeTempPage uses, so
     * both must agree on that form.
     */
    public Object readObject(CSClient client, String vPath) throws IOException {
        vPath = new CSVPath(vPath).getPathNoServer().toString();
        String sessionId = client.getContext().getSessionString();
        Object data = readObject(sessionId, Checksum.getChecksum(vPath));
        return data;
    }

    /**
     * Prefers the current snapshot over the store. A saved TempPage at snapshot 3 is filled from
     * '<checksum>_3.page'. A saved one at snapshot 0, or no saved object at all, is loaded from
     * the file at vPath. siteVpath is applied only to store-loaded pages, and every failure is
     * wrapped in a BusinessException.
     */
    public TempPage readTempPage(CSClient client, CSVPath vPath, String siteVpath) throws IOException {
        TempPage tp;
        try {
            String path = vPath.getPathNoServer().toString();
            String checkSum = Checksum.getChecksum(path);

            String sessionID = client.getContext().getSessionString();
            File dir = getSessionDirectory(sessionID);

            tp = null;

            //read the serialized temp page
            File f = new File(dir, checkSum);
            // Only a regular file counts; a directory with the checksum name is ignored.
            if (f.exists() && f.isFile()) {
                tp = (TempPage) readObject(client, path);
                // if the temp page has a current snapshot --> read the snapshot xml file
                if (tp.getCurSnapshot() > 0) {
                    File tempXML = new File(dir, checkSum + "_" + tp.getCurSnapshot() + ".page");
                    String pageXML = FileUtil.readText(tempXML);
                    Page p = PageConverter.convertXMLToPage(pageXML);
                    p.setSiteVPath(tp.getSiteVpath());
                    // the snapshot xml holds no parameters: keep the ones the temp page was saved with
                    p.setParameters(tp.getParameters());
                    tp.setPage(p, pageXML);
                }
            }

            // if no temp page or no current snapshot exists --> read the page from TeamSite
            if ((tp == null) || (tp.getCurSnapshot() == 0)) {
                CSSimpleFile file = (CSSimpleFile) client.getFile(new CSVPath(vPath));
                String pageXML = NodeHelper.readFileData(file);
                Page p = PageConverter.convertXMLToPage(pageXML);
                p.setSiteVPath(siteVpath);
                if (tp != null) {
                    tp.setPage(p, pageXML);
                } else {
                    tp = new TempPage(p, pageXML);
                }
            }

            // This RuntimeException is caught just below and rewrapped as a BusinessException.
            if (tp.getSiteVpath() == null) {
                throw new RuntimeException("sita vpath not set " + vPath);
            }
        } catch (Exception e) {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to read temp file " + vPath, e);
        }

        return tp;
    }

    /**
     * Refuses to write anything without a site vpath, so readTempPage's matching check cannot fail
     * for pages saved here. The serialized TempPage is always written; the snapshot XML is written
     * only when writePageXML is set.
     */
    public void writeTempPage(CSClient client, TempPage tempPage, CSVPath vPath, boolean writePageXML) throws IOException {
        if (tempPage.getSiteVpath() == null) {
            throw new RuntimeException("sita vpath not set " + vPath);
        }

        String path = vPath.getPathNoServer().toString();
        String checksum = Checksum.getChecksum(path);
        File workDir = getSessionDirectory(client.getContext().getSessionString());
        File f;

        // drop snapshots above the current one, then write the current page xml
        if (writePageXML) {
            // Counts down from the highest snapshot to just above the current one. With max 5 and
            // current 2, it deletes snapshots 5, 4 and 3, then rewrites 2. Failed deletes are only
            // logged.
            int i = tempPage.getMaxSnapshot();
            while (i > tempPage.getCurSnapshot()) {
                f = new File(workDir, checksum + "_" + i + ".page");
                // Deletion is synchronized on the client's context object, so calls locking that
                // same object do not interleave their exists and delete steps.
                synchronized (client.getContext()) {
                    if (f.exists() && !f.delete()) {
                        mLogger.error("failed to delete " + vPath);
                    }
                }
                i--;
            }
            
            // With current snapshot 0 this writes '<checksum>_0.page', which readTempPage never
            // reads, since at snapshot 0 it reloads from the store.
            f = new File(workDir, checksum + "_" + tempPage.getCurSnapshot() + ".page");
            FileUtil.writeText(f, tempPage.getPageXML());
        }

        // write the serialized TempPage object
        writeObject(client.getContext().getSessionString(), checksum, tempPage);
    }

    public void writeObject(String sessionId, String name, Serializable data) throws IOException {
        File f = new File(getSessionDirectory(sessionId), name);
        writeObject(f, data);
    }

    public void writeSitePubMigrationReport(String sessionId, String name, Serializable data) throws IOException {
        File f = new File(getSiePubReportsDirectory(sessionId), name);
        writeObject(f, data);
    }

    /**
     * Only a file created here is registered for deletion at normal JVM exit; an existing file is
     * overwritten without a new registration.
     */
    private void writeObject(File file, Serializable data) throws IOException {
        if (!file.exists()) {
            file.createNewFile();
            file.deleteOnExit();
        }
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Writing: " + file.getCanonicalPath());
        }
        SerializationUtils.serialize(data, new FileOutputStream(file));
    }

    /**
     * Synchronizes on the sessionID object, as deleteFile does.
     */
    public boolean fileExists(String sessionID, String name) {
        File f = new File(getSessionDirectory(sessionID), name);
        synchronized (sessionID) {
            return f.exists() && f.isFile();
        }
    }

    /**
     * Uses the same checksum key as readTempPage and writeTempPage, and unlike fileExists takes no
     * lock.
     */
    public boolean tempExists(String sessionID, CSVPath vPath) {
        String path = vPath.getPathNoServer().toString();
        File f = new File(getSessionDirectory(sessionID), Checksum.getChecksum(path));
        return f.exists() && f.isFile();
    }

    /**
     * Removes the serialized object and every snapshot file for the path. A missing object is not
     * an error. A failed object delete throws before the snapshots are touched, while failed
     * snapshot deletes are only logged.
     */
    public void deleteTempPage(String sessionID, CSVPath vPath) {
        String checkSum = Checksum.getChecksum(new CSVPath(vPath).getPathNoServer().toString());

        // delete the serialized temp page
        deleteFile(sessionID, checkSum);

        // delete snapshots
        Pattern pattern =  Pattern.compile(checkSum + "_\\d*\\.page");
        ArrayList<Pattern> patterns = new ArrayList<Pattern>();
        patterns.add(pattern);

        PatternListFilenameFilter fileFilter = new PatternListFilenameFilter(patterns);
        fileFilter.setComparisonMode(PatternListFilenameFilter.AND_COMPARISON);
        fileFilter.prepare();

        File workingDir = WorkingDirectory.getInstance().getSessionDirectory(sessionID);
        File[] fileList = workingDir.listFiles(fileFilter);
        for (int i = 0; i < fileList.length; i++) {
            File delFile = fileList[i];
            if (!delFile.delete()) {
                mLogger.warn("failed to delete " + delFile.getPath());
            }
        }
    }

    /**
     * A missing file is a no-op; a file that exists but cannot be deleted raises
     * BusinessException.
     */
    public void deleteFile(String sessionID, String name) {
        File f = new File(WorkingDirectory.getInstance().getSessionDirectory(sessionID), name);
        synchronized (sessionID) {
            if (f.exists() && !f.delete()) {
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to delete " + f.getPath());
            }
        }
    }

    /**
     * Assigns the static field, so the most recent context to set this bean is the one getInstance
     * uses.
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        appCtx = applicationContext;
    }
}
