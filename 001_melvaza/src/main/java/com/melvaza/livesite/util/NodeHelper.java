package com.melvaza.livesite.util;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSInvalidNameException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.common.CSNameSizePair;
import com.melvaza.cssdk.common.CSObjectNotFoundException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSObjectAlreadyExistsException;
import com.melvaza.cssdk.filesys.CSRoot;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.common.cssdk.filesys.SimpleFileProcessor;
import com.melvaza.livesite.common.cssdk.filesys.Spider;
import com.melvaza.livesite.common.io.StreamUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import org.apache.commons.collections.comparators.NullComparator;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A collection of useful methods that use CSSDK API methods.
 * <p>
 * Added methods should be generally useful and non-application-specific.
 */
public final class NodeHelper {

    /** used when waiting for a lock to become available */
    public static final long THRESHOLD_MS = 30 * 1000;
    public static final long SLEEP_TIME = 2500;

    private static final String EA_ENCODING = "base64";

    /** comparator that orders nodes by vpath */
    public static final Comparator VPATH_ORDER = new Comparator() {
        public int compare(Object o1, Object o2) {
            CSNode n1 = (CSNode)o1;
            CSNode n2 = (CSNode)o2;
            return n1.getVPath().compareTo(n2.getVPath());
        }
    };

    public static final Comparator NAME_ORDER = new Comparator() {
        public int compare(Object o1, Object o2) {
            CSNode n1 = (CSNode)o1;
            CSNode n2 = (CSNode)o2;
            if (n1 != null && n2 != null &&
                    n1.getVPath() != null && n2.getVPath() != null) {

                return n1.getVPath().getName().compareTo(n2.getVPath().getName());

            }
            else if(n1 != null && n2 != null) {
                return new NullComparator().compare(n1.getVPath(), n2.getVPath());
            }
            else {
                return new NullComparator().compare(n1, n2);
            }
        }
    };

    protected static final Log LOGGER = LogFactory.getLog(NodeHelper.class);

    private NodeHelper() {
        super();
    }

    /**
     * Returns the dir for <code>node</code> or <code>null</code> if it is
     * not in a dir. If <code>node</code> is a dir, dir is returned.
     */
    public static CSDir getDir(CSNode node) throws CSException {
        try {
            if (null == node) {
                return null;
            } else {
                switch (node.getKind()) {
                    case 0:
                    case 1:
                    case 3:
                        return getDir(node.getParent());
                    case 2:
                        return (CSDir) node;
                    case 10:
                    case 11:
                    case 12:
                        // areas: use their root dir
                        return ((CSArea) node).getRootDir();
                    default:
                        return null;
                }
            }
        } catch (ClassCastException cce) {
            LOGGER.error("***** Please report this error to LiveSite engineering");
            LOGGER.error("vpath: " + node.getVPath());
            LOGGER.error("node: " + node);
            LOGGER.error("node.parent: " + node.getParent());
            LOGGER.error("exception: ", cce);

            return null;
        }
    }

    /**
     * Read the contents of a CSSimpleFile.
     */
    public static String readFileData(CSSimpleFile file) throws CSException {
        return readFileData(file, -1);
    }

    /**
     * Read the contents of a CSSimpleFile revision.
     */
    public static String readFileData(CSSimpleFile file, long version)
            throws CSException {
        InputStream in = null;
        try {
            if(version > 0) {
                String subVPath = file.getVPath().getBranch().toString().substring(file.getVPath().getStore().toString().length()) + "/" + Long.toString(version);
                file = (CSSimpleFile) file.getFileRevision(subVPath);
            }
            in = file.getBufferedInputStream(false);
            return StreamUtil.read(in);
        } catch (CSException ce){
            throw ce;
        } catch (Exception e) {
            throw new CSException(e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                LOGGER.error("failed to close " + file.getVPath(), e);
            }
        }
    }

    /**
     * Write a string to a CSSimpleFile.
     */
    public static void writeFileData(CSSimpleFile file, String data)
            throws CSException {
        try {
            PrintStream out = new PrintStream(file.getOutputStream(true), false, "UTF-8");
            out.print(data);
            out.close();
            if (out.checkError()) {
                throw new CSException(new IOException("failed to write " + file.getVPath()));
            }
            return;
        } catch (CSException ce) {
            throw ce;
        } catch (Exception e) {
            throw new CSException(e);
        }
    }

    /**
     * Set the value of an extended attribute on a CSSimpleFile. If the extended
     * attribute already exists, its value will be replaced, otherwise it will
     * be created. A <code>null</code> value deletes an existing attribute.
     */
    public static void setStringEA(CSSimpleFile file, String name, String value)
            throws CSException {
        assert file!=null : "Can't set EA on a null file";
        assert name!=null : "Can't set a null EA";

        if (value == null) {
            CSExtendedAttribute ea = file.getExtendedAttribute(name);
            if(ea != null && ea.getValue() != null) {
                file.deleteExtendedAttributes(new String[]{name});
            }
        } else {
            OutputStream out = file.getExtendedAttributeOutputStream(name, true);
            try {
                try {
                    out.write(value.getBytes("UTF-8"));

                    out.flush();
                } finally {
                    out.close();
                }
            } catch (IOException ioe) {
                throw new CSException(ioe);
            }
        }
    }

    /**
     * Return the value of a named extended attribute, or <code>null</code> if it
     * doesn't exist.
     */
    public static String getStringEA(CSSimpleFile file, String name)
            throws CSException {
        assert file!=null : "Can't get EA on a null file";
        assert name!=null : "Can't get a null EA";

        String value = null;
        try {
            InputStream in = file.getExtendedAttributeInputStream(name, true);
            value = StreamUtil.read(in);
        } catch(CSInvalidNameException cine) {
            return null;
        } catch(CSObjectNotFoundException confe) {
            return null;
        } catch(IOException ioe) {
            throw new CSException(ioe);
        }

        return value;
    }

    /**
     * Set the value of a named extended attribute on multiple CSSimpleFile
     * objects. If <code>name</code> doesn't exist for a file, it will be
     * created for that file. <code>fileSet</code> and <code>valueSet</code>
     * must be ordered and have the same number of items.
     *
     * @throws IllegalArgumentException if <code>fileSet</code> and
     *         <code>valueSet</code> are different sizes.
     */
    public static void setStringEA(Collection<CSSimpleFile> fileSet, String name,
            Collection<String> valueSet) throws CSException {
        if(fileSet.size() != valueSet.size())
            throw new IllegalArgumentException("Size of fileset ("
                    +fileSet.size()+") is different from size of value set ("
                    +valueSet.size()+") - these sets must be the same size.");

        Iterator<String> iterator = valueSet.iterator();
        for (CSSimpleFile file : fileSet) {
            setStringEA(file, name, iterator.next());
        }
    }

    /**
     * Return an ordered map of files to named extended attribute values. If
     * a file, <code>f</code>, doesn't have the named extended attribute, or
     * <code>name</code> cannot be mapped to a valid EA, then
     * <code>myMap.get(f)</code> will return <code>null</code>.
     */
    public static Map<CSSimpleFile, String> getStringEA(Collection<CSSimpleFile> fileSet,
            String name) throws CSException {
        Map<CSSimpleFile, String> eaMap = new ListOrderedMap();
        for (CSSimpleFile file : fileSet) {
            eaMap.put(file, getStringEA(file, name));
        }
        return eaMap;
    }

    /**
     * Given a collection of CSFiles, return a new collection containing only
     * the CSSimpleFiles.
     *
     * @throws CSException
     * @return Collection of CSSimpleFile objects.
     */
    public static Collection<CSSimpleFile> filterSimpleFiles(Collection<CSFile> files)
        throws CSException{
        Collection<CSSimpleFile> simpleFiles = new ArrayList<CSSimpleFile>(files.size());

        for (CSFile file : files) {
            if (file.getKind() == 1)
            simpleFiles.add((CSSimpleFile) file);
        }

        return simpleFiles;
    }

    /**
     * Set the object EA, or delete it if the object is null.
     * @param file the file object
     * @param name the EA name
     * @param object the object to store as EA data, null to delete the EA
     * @throws CSException
     */
    public static void setObjectEA(CSSimpleFile file, String name, Object object) throws CSException {
        if (file==null) throw new IllegalArgumentException("Can't set EA on a null file");
        if (name==null) throw new IllegalArgumentException("Can't set a null EA");

        if (object != null) {
            try {
                // Serialized before the attribute stream is opened, so a failure leaves the stored
                // attribute as it was.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                OutputStream mime = MimeUtility.encode(buffer, EA_ENCODING);
                ObjectOutputStream oos = new ObjectOutputStream(mime);
                oos.writeObject(object);
                oos.close();
                OutputStream os = file.getExtendedAttributeOutputStream(name, true);
                try {
                    buffer.writeTo(os);
                } finally {
                    os.close();
                }
            } catch (IOException ioe) {
                throw new CSException(ioe);
            } catch(MessagingException me) {
                throw new CSException(me);
            }
        } else {
            file.deleteExtendedAttributes(new String[]{name});
        }
    }

    /**
     * Read an object stored using setObjectEA
     * @param file the file object
     * @param name the EA name
     * @throws ClassNotFoundException if the serialized object can't be deserialized
     * @return the deserialized object or null if the EA was not found
     */
    public static Object getObjectEA(CSSimpleFile file, String name) throws CSException, ClassNotFoundException {
        if (file==null) throw new IllegalArgumentException("Can't set EA on a null file");
        if (name==null) throw new IllegalArgumentException("Can't get a null EA");

        try {
            InputStream is = file.getExtendedAttributeInputStream(name, true);
            try {
                InputStream decoded = MimeUtility.decode(is, EA_ENCODING);
                ObjectInputStream ois = new ObjectInputStream(decoded);
                Object result = ois.readObject();
                return result;
            } finally {
                is.close();
            }
        } catch(CSInvalidNameException cine) {
            return null;
        } catch(CSObjectNotFoundException confe) {
            return null;
        } catch(IOException ioe) {
            throw new CSException(ioe);
        } catch(MessagingException me) {
            throw new CSException(me);
        }
    }

    /**
     * @param file the file object
     * @return the content or attribute modification date, whichever is most
     * recent.
     * @throws CSException
     */
    public static Date getLastModifiedDate(CSFile file) throws CSException {
        final Date attributeTime = file.getAttributeModificationDate();
        final Date contentTime = file.getContentModificationDate();
        return (attributeTime.after(contentTime))?attributeTime:contentTime;
    }

    /**
     * Creates a directory represented by a VPath.
     */
    public static CSDir createDir(CSClient sdk, CSVPath vpath)
            throws CSException, CSObjectAlreadyExistsException {
        CSWorkarea wa = sdk.getWorkarea(vpath.getArea(),false);
        return createDir(wa, vpath.getAreaRelativePath());
    }

    /**
     * Recursively creates a directory.
     */
    public static CSDir createDir(CSWorkarea wa, CSAreaRelativePath arp)
    throws CSException, CSObjectAlreadyExistsException {
        // if at top return area
        if (arp.isEmpty()) {
            return wa.getRootDir();
        }

        CSFile file = wa.getFile(arp);
        if (file != null && file instanceof CSDir)
            return (CSDir) file;
        CSDir dir = createDir(wa, arp.getParentPath());
        return dir.createChildDirectory(arp.getName());
    }

    /**
     * Creates a dir for a parent dir
     *
     * If a file exists with <code>subdirName</code> and it is a dir, that dir will
     * be returned.  If it is a file, an exception will be thrown since the file
     * cannot be created.
     */
    public static CSDir createDir(CSDir parentDir, String subdirName) throws CSObjectAlreadyExistsException, CSException {
        for (int i=0; i<parentDir.getChildren().length; ++i) {
            CSFile f = (CSFile)parentDir.getChildren()[i];
            if (f.getName().equals(subdirName)) {
                if (f instanceof CSDir)
                    return (CSDir)f;
            }
        }
        return parentDir.createChildDirectory(subdirName);
    }

    /**
     * Create a dir, recursively creating parent dirs if necessary.
     */
    public static CSDir createDirRecursive(CSClient csClient, CSVPath vpath) throws CSObjectAlreadyExistsException,
            CSInvalidNameException, CSException {

        if (vpath.getArea() == null) {
            return null;
        }

        CSDir parentDir;
        CSFile f = csClient.getFile(vpath.getParentPath());
        if (f == null || f instanceof CSHole) {
            f = createDirRecursive(csClient, vpath.getParentPath());
        }

        parentDir = (CSDir)f;
        return parentDir.createChildDirectory(vpath.getName());
    }

    /**
     * Creates a file represented by a VPath if necessary.
     */
    public static CSSimpleFile createFile(CSWorkarea wa, CSAreaRelativePath arp)
            throws CSObjectAlreadyExistsException, CSException {
        CSFile file = wa.getFile(arp);
        if (file != null && file instanceof CSSimpleFile) {
            return (CSSimpleFile) file;
        }
        CSDir dir = createDir(wa, arp.getParentPath());
        return dir.createChildSimpleFile(arp.getName());
    }

    /**
     * Creates a Simple File for a parent dir
     *
     * If a file exists with <code>fileName</code> and it is a simple file, that file
     * will be returned.  If it is a dir, an exception will be thrown since the file
     * cannot be created.
     */
    public static CSSimpleFile createFile(CSDir parentDir, String fileName) throws CSObjectAlreadyExistsException, CSException {
        for (int i=0; i<parentDir.getChildren().length; ++i) {
            CSFile f = (CSFile)parentDir.getChildren()[i];
            if (f.getName().equals(fileName)) {
                if (f instanceof CSSimpleFile)
                    return (CSSimpleFile)f;
            }
        }
        return parentDir.createChildSimpleFile(fileName);
    }

    /**
     * Determines if the user can write to the file represented by arp.
     *
     * If the file requested does not exist when this is called, canWriteDir
     * is used to see if the parent directory can be written to.
     * @throws CSException
     */
    public static boolean canWriteFile(CSWorkarea wa, CSAreaRelativePath arp)
        throws CSException {

        CSFile file = wa.getFile(arp);
        if (file != null && file instanceof CSSimpleFile) {
            if (file.isReadable() && file.isWritable())
                return true;

            return false;
        }

        // Return result of checkDir for parent
        return canWriteDir(wa, arp.getParentPath());
    }

    /**
     * Determines if the user can write to the dir represented by arp, or to
     * its nearest existing ancestor dir.
     */
    public static boolean canWriteDir(CSWorkarea wa, CSAreaRelativePath arp)
        throws CSException
    {
        CSFile file = null;
        // an empty path denotes the area's root dir
        if (arp.isEmpty()) {
            file = wa.getRootDir();
        } else {
            file = wa.getFile(arp);
        }

        if (file != null && file instanceof CSDir) {
            if (file.isReadable() && file.isWritable())
                return true;

            return false;
        }

        // Return result of checkDir for parent
        return canWriteDir(wa, arp.getParentPath());
    }

    /**
     * Utility method to determine if a file exists.
     */
    public static boolean fileExists(String vPath, CSClient csdk) throws CSException {
        CSFile file = csdk.getFile(new CSVPath(vPath));
        return (file != null && file.getKind() != 3 );
    }

    /**
     * Using VPath, check for file and return its locked status. Returns
     * false if the file is null.
     */
    public static boolean fileLocked(String vPath, CSClient csdk) throws CSException {
        CSFile file = csdk.getFile(new CSVPath(vPath));
        return(file != null && file.isLocked());
    }
  /**
   * Returns the vpath of the given revision of a file, or <code>null</code>
   * if the file is not found.
   */
  public static String getVersionVPath(String vPath, long versionId,CSClient csdk) throws CSException{
        //the version id should be relative to the branch however its coming as
        //a full vpath so strip it
        CSVPath vpath = new CSVPath(vPath);
        String  subVPath = vpath.getBranch().toString()
                                  .substring(vpath.getStore().toString().length()) +
                               "/" + Long.toString(versionId);

        //get the file but deal with revisions
		CSRoot root = csdk.getRoot();
        CSFile f = (CSFile)root.lookupByVPath(vpath);
        if(f == null){
            return null;
        }else{
            f = (CSFile) f.getFileRevision(subVPath);
            return f.getVPath().toString();
        }

  }


    /**
     * Given a node corresponding to a CSHole, return the node that moved into
     * the hole (that node being represented by CSHole.getCorrespondingFile()).
     * A corresponding file that lies in an edition is looked up at its
     * staging vpath instead.
     */
    public static CSNode getMovedNode(CSNode pNode, CSClient pSDK) throws CSException {
        while ((pNode != null) && (pNode instanceof CSHole)) {
            pNode = ((CSHole)pNode).getCorrespondingFile();

            // Handle case where file is in an edition: look it up in staging.
            if ((pNode != null) && (VPathHelper.getInstance().isInEdition(pNode.getVPath().toString()))) {
                String strLiveVPath = VPathHelper.getInstance().editionToStaging(pNode.getVPath().toString());
                pNode = pSDK.getRoot().lookupByVPath(new CSVPath(strLiveVPath));
            }
        }
        return pNode;
    }

    /** Converts a list of VPaths to a list of CSNodes. */
    public static List loadNodes(List vPaths, CSClient client) throws CSException {
    	CSRoot root = client.getRoot();
        List nodes = new ArrayList(vPaths.size());
        Iterator i = vPaths.iterator();
        while (i.hasNext()) {
            String vPath = (String) i.next();
     		CSNode node = 	root.lookupByVPath(new CSVPath(vPath));
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * Copy all files and directories from <code>src</code> to
     * <code>dest</code>.
     */
    public static void xcopy(CSDir src, CSDir dest)
            throws CSException, IOException {

        // First copy all of the files.
        CSIterator itFiles = src.getFiles(
                4, null,
                4, null,
                0, Integer.MAX_VALUE);
        while (itFiles.hasNext()) {
            CSSimpleFile s = (CSSimpleFile) itFiles.next();
            CSSimpleFile d = NodeHelper.createFile(dest, s.getName());
            NodeHelper.copy(s, d);
        }

        // Now copy all of the contained directories.
        CSIterator itDirs = src.getFiles(
                1, null,
                1, null,
                0, Integer.MAX_VALUE);
        while (itDirs.hasNext()) {
            CSDir s = (CSDir) itDirs.next();
            CSDir d = NodeHelper.createDir(dest, s.getName());
            NodeHelper.xcopy(s, d);
        }
    }


    /**
     * Copy of file contents.
     */
    public static void copy(CSSimpleFile src, CSSimpleFile dest)
            throws CSException, IOException {

        BufferedInputStream in = src.getBufferedInputStream(true);
        OutputStream out = null;

        try {
            out = dest.getOutputStream(true);
            byte[] data = new byte[16384];
            int numread = in.read(data);

            while(numread != -1) { //Eof
                out.write(data, 0, numread);
                numread = in.read(data);
            }

            // copy over extended attributes to new file
            copyEAs(src, dest);
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }
    }

    /**
     * Copy all EAs over from src to dest file.
     */
    public static void copyEAs(CSSimpleFile src, CSSimpleFile dest)
            throws CSException {

        CSNameSizePair[] eas = src.getExtendedAttributeNames(".*");
        for(int cnt = 0; cnt < eas.length; cnt++) {
            String key = eas[cnt].getName();
            String val = getStringEA(src, key);
            setStringEA(dest, key, val);
        }
    }

    /**
     * Acquires a lock on the given file for the given user.  Attempts to lock a file for
     * up to THRESHOLD_MS milliseconds.
     * 
     * @param pFile			The file to lock.
     * @param pLockComment	Lock comment if we lock the file.
     * @param pUser			The user who is attempting to acquire the lock.
     * @return				If the lock was acquired.
     * @throws CSException  If an error occurs..
     */
    public static boolean acquireLock(CSSimpleFile pFile, String pLockComment, CSUser pUser)
    	throws CSException
    {
    	boolean blnReturn = false;
    	
		// Lock the file if nobody holds it.
    	if (!pFile.isLocked())
    	{
			pFile.lock(pLockComment);
			blnReturn = true;
    		if(LOGGER.isDebugEnabled()) {
        		LOGGER.debug("acquireLock: successfully locked file: " + pFile.getVPath().toString());
        	}
    	}
    	// Someone has it locked.
    	else if (pFile.getLockOwner().equals(pUser))
    	{
    		if(LOGGER.isDebugEnabled()) {
        		LOGGER.debug("acquireLock: current user already owns lock on file: " + pFile.getVPath().toString());
        	}
    		blnReturn = true;
    	}
    	else
    	{
    		boolean blnLockAttempt = true;
    		
        	if(LOGGER.isDebugEnabled()) {
        		LOGGER.debug("acquireLock: file is currently locked: " + pFile.getVPath().toString());
        		LOGGER.debug("acquireLock: waiting for unlock.  max wait time: " + (THRESHOLD_MS / 1000) + "s.");
        	}
    		long startTime = System.currentTimeMillis();

    		// loop until a) we acquire lock or b) threshold is exceeded
        	while (blnLockAttempt) {
        		// pause
        		try { Thread.sleep(SLEEP_TIME); }
        		catch (InterruptedException ie) {
        			LOGGER.warn("acquireLock: thread was interrupted... it does not like getting up early.  no worries, but this shouldn't happen", ie);
        			Thread.currentThread().interrupt();
        			break;
        		}

        		// all done yet?
        		// attempt to get lock, but throw up hands and give up after threshold exceeded
	        	if (System.currentTimeMillis() - startTime <= THRESHOLD_MS) {
	        		// attempt to get the lock
	        		if (!pFile.isLocked()) {
	        			// file is now unlocked, lock it
	        			pFile.lock(pLockComment);
	        			blnReturn = true;
	        			blnLockAttempt = false;
	        	    	if(LOGGER.isDebugEnabled()) {
	                		LOGGER.debug("acquireLock: successfully acquired lock on file: " + pFile.getVPath().toString());
	                	}
	        		}
	        	} else {
	        		// quit trying
	        		blnLockAttempt = false;
	        		LOGGER.error("acquireLock: max wait time exceeded without successful lock acquistion.  could not acquire lock. ");
	        	}
    		}
    	}

    	return blnReturn;
    }

    /**
     * Find contents of a CSHole node that represents a directory that has
     * been deleted. Contents at the previous version are returned by
     * accessing the corresponding structure in the STAGING area.
     *
     * @return area relative paths of the files in the STAGING counterpart
     * of a directory hole.
     */
    public static List<CSAreaRelativePath> getDeletedFiles(CSHole hole, CSClient pClient) {

    	List<CSAreaRelativePath> contents = new ArrayList<CSAreaRelativePath>();

        try {
            // Confirm that we have a directory hole.

            if (hole.getPreviousKind() == 2) {

                // Construct the vpath in STAGING that corresponds to our hole.

                String stagingAreaPath =
                    hole.getVPath().getBranch().toString() +
                    "/STAGING/" +
                    hole.getVPath().getAreaRelativePath().toString();

                CSFile stagingFile = pClient.getFile(new CSVPath(stagingAreaPath));

                // Confirm the previous version is a dir.

                if (stagingFile != null && stagingFile.getKind() == 2) {

                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug("getDirectoryHoleContents: verified directory hole exists in STAGING: " + stagingAreaPath);
                    }

                    CSDir dir = (CSDir) stagingFile;
                    SimpleFileProcessor proc = new SimpleFileProcessor();
                    Spider spider = new Spider(pClient, dir, 4, proc);
                    long start = System.currentTimeMillis();
                    spider.run();
                    long end = System.currentTimeMillis();
                    CSSimpleFile[] files = proc.getFiles();
                    int count = files.length;
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug("getDirectoryHoleContents: found " + count + " deleted files in " + (end-start) + " ms.");
                    }
                    for (int i = 0; i < count; ++i) {
                        contents.add(files[i].getVPath().getAreaRelativePath());
                    }
                } else {
                    if(LOGGER.isErrorEnabled()) {
                        LOGGER.error("getDirectoryHoleContents: could not locate previous version of hole in STAGING area: " + stagingAreaPath);
                    }
                }
            } else {
                if(LOGGER.isWarnEnabled()) {
                    LOGGER.warn("getDirectoryHoleContents: invalid hole -- only directory holes are supported in this method.");
                }
            }
        } catch (CSException e) {
            throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
        }
		
        return contents;
    }
}
