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

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * TeamSite implementation of the LiveSite file data access layer.
 * 
 */
public class CsFileDal implements FileDal, Serializable, CSSessionAware {
	/**
	 * Only the root vpath is written by default serialization; the client field below is
	 * transient.
	 */
	private static final long serialVersionUID = 1L;
	public static final String ELEMENT = "CsFileDal";

	/**
	 * Transient: the SDK client is not serialized, so a deserialized instance has a null client
	 * and every method that reaches the repository through it fails.
	 */
	private transient	CSClient	mClient	= null;
	/**
	 * Used only by write, getRoot and toElement. The lookup methods take full vpaths and resolve
	 * them from the client root, not from this workarea.
	 */
	private				String		mRoot	= null;

	/**
	 * Constructs a CsFileDal with a starting workarea vpath and TeamSite
	 * client.
	 * 
	 * @param root
	 *            Starting workarea vpath
	 * @param client
	 *            TeamSite SDK CSClient
	 */
	public CsFileDal(String root, CSClient client) {
		mRoot = root;
		mClient = client;
	}

	/**
	 * Get the TeamSite workarea session token.
	 * 
	 * @return Workarea session token
	 */
	@Override
    public String getCSSessionId() {
		return mClient.getContext().getSessionString();
	}

	/**
	 * Determines if a node exists in a TeamSite workarea.
	 * 
	 * @param path
	 *            TeamSite workarea vpath
	 * @return <code>true</code> if the node exists and <code>false</code>
	 *         otherwise
	 * @see com.melvaza.livesite.file.FileDal#exists(java.lang.String)
	 */
	@Override
    public boolean exists(String path) {
		try {
			// The path is resolved from the client root, so callers pass a full vpath. A null
			// lookup gives false, and any SDK failure is rethrown unchecked with the path in the
			// message.
			CSNode n = mClient.getRoot().lookupByVPath(new CSVPath(path));
			// A node that is found but has kind 3 is reported as absent. isFile and isDirectory
			// each accept one exact kind instead.
			return (n != null && n.getKind() != 3);
		} catch (Exception e) {
			throw new RuntimeException("Failed to get data " + path, e);
		}
	}
	
	/**
	 * Determines if a node is a file in a TeamSite workarea.
	 * 
	 * @param path
	 *            TeamSite workarea vpath
	 * @return <code>true</code> if the file exists and <code>false</code>
	 *         otherwise
	 * @see com.melvaza.livesite.file.FileDal#isFile(java.lang.String)
	 */
	@Override
    public boolean isFile(String path) {
		try {
			CSNode n = mClient.getRoot().lookupByVPath(new CSVPath(path));
			return (n != null && n.getKind() == 1);
		} catch (Exception e) {
			throw new RuntimeException("Failed to get data " + path, e);
		}
	}
	
	/**
	 * Determines if a node is a directory in a TeamSite workarea.
	 * 
	 * @param path
	 *            TeamSite workarea vpath
	 * @return <code>true</code> if the directory exists and <code>false</code>
	 *         otherwise
	 * @see com.melvaza.livesite.file.FileDal#isDirectory(java.lang.String)
	 */
	@Override
    public boolean isDirectory(String path) {
		try {
			CSNode n = mClient.getRoot().lookupByVPath(new CSVPath(path));
			return (n != null && n.getKind() == 2);
		} catch (Exception e) {
			throw new RuntimeException("Failed to get data " + path, e);
		}
	}
	
	/**
	 * Obtains a TeamSite file as a <code>String</code> object using the
	 * UTF-8 character encoding.
	 * 
	 * @param path
	 *            TeamSite workarea vpath
	 * @return TeamSite file as String object
	 * @see com.melvaza.livesite.file.FileDal#read(java.lang.String)
	 */
	@Override
    public String read(String path) {
		return read(path, "UTF-8");
	}

	/**
	 * Obtains a TeamSite file as a <code>String</code> object using the
	 * specified character encoding.
	 * 
	 * @param path
	 *            TeamSite workarea vpath
	 * @param encoding
	 *            Character encoding of the TeamSite file
	 * @return TeamSite file as String object
	 * @see com.melvaza.livesite.file.FileDal#read(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
    public String read(String path, String encoding) {
		try {
			// A node that is not a CSSimpleFile fails this cast. Both that failure and the
			// explicit null check below are wrapped by the catch, so callers only ever see
			// RuntimeException.
			CSSimpleFile file = (CSSimpleFile) mClient.getRoot().lookupByVPath(new CSVPath(path));
			if (file == null) {
				throw new NullPointerException("Cannot read file: " + path);
			}
			StringBuffer data = new StringBuffer();
			// An unknown encoding name throws here and is wrapped like any other read failure.
			try (InputStream is = file.getInputStream(true);
					InputStreamReader in = new InputStreamReader(is, encoding)) {
				char[] buff = new char[1024];
				// Only c chars are appended because the last read may fill the buffer only partly.
				for (int c = in.read(buff); c != -1; c = in.read(buff)) {
					data.append(buff, 0, c);
				}
			}
			return data.toString();
		} catch (Exception e) {
			throw new RuntimeException("Failed to get data " + path, e);
		}
	}

	/**
	 * Writes the String <code>String</code> to a TeamSite file using the
	 * UTF-8 character encoding.
	 * 
	 * @see com.melvaza.livesite.file.FileDal#write(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
    public void write(String relativePath, String data) {
		write(relativePath, data, "UTF-8");
	}

	/**
	 * Writes the String <code>String</code> to a TeamSite file using the
	 * specified character encoding.
	 * 
	 * @see com.melvaza.livesite.file.FileDal#write(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
    public void write(String relativePath, String data, String encoding) {
		OutputStreamWriter out = null;
		try {
			// create the file if it does not exists
			CSVPath workareaRoot = new CSVPath(mRoot);
			CSSimpleFile file = (CSSimpleFile) mClient.getFile(workareaRoot.concat(relativePath));
			// A missing file is created in the workarea before the write, so the first write of a
			// new path succeeds.
			if (file == null) {
				CSWorkarea workarea = mClient.getWorkarea(workareaRoot, true);
				file = NodeHelper.createFile(workarea, new CSAreaRelativePath(relativePath));
			}

			// The writer buffers encoded output. Only the close in finally flushes it, so removing
			// that close would leave the file short or empty.
			out = new OutputStreamWriter(file.getOutputStream(true), encoding);
			out.write(data);
		} catch (Exception e) {
			throw new RuntimeException("Failed to write data " + relativePath, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// An exception thrown here replaces any exception already thrown from the try
					// block.
					throw new RuntimeException("Failed to close " + relativePath, e);
				}
			}
		}
	}

	/**
	 * Obtains a list of files under the specified directory.
	 * 
	 * @param path
	 *            TeamSite vpath
	 * @return TeamSite files
	 * @see com.melvaza.livesite.file.FileDal#getChildFiles(java.lang.String)
	 */
	@Override
    public String[] getChildFiles(String path) {
		try {
			// NodeHelper converts the looked-up node to a directory.
			CSDir dir = NodeHelper.getDir(mClient.getRoot().lookupByVPath(new CSVPath(path)));
			// getChildDirectories differs from this call only in the first and third filter
			// arguments.
			CSIterator i = dir.getFiles(4, null, 4, null, 0, Integer.MAX_VALUE);
			// The array is sized from the reported total and filled in iteration order. The
			// entries are bare names, so callers join them to path with '/' to look a child up.
			int count = (int) i.getTotalSize();
			int pos = 0;
			String[] files = new String[count];
			while (i.hasNext()) {
				files[pos++] = ((CSFile) i.next()).getName();
			}
			return files;
		} catch (Exception e) {
			throw new RuntimeException("Failed to get files " + path, e);
		}
	}

	/**
	 * Obtains a list of directories under the specified directory.
	 * 
	 * @param path
	 *            TeamSite vpath
	 * @return TeamSite directories
	 * @see com.melvaza.livesite.file.FileDal#getChildDirectories(java.lang.String)
	 */
	@Override
    public String[] getChildDirectories(String path) {
		try {
			CSDir dir = NodeHelper.getDir(mClient.getRoot().lookupByVPath(new CSVPath(path)));
			CSIterator i = dir.getFiles(1, null, 1, null, 0, Integer.MAX_VALUE);
			int count = (int) i.getTotalSize();
			int pos = 0;
			String[] dirs = new String[count];
			while (i.hasNext()) {
				dirs[pos++] = ((CSFile) i.next()).getName();
			}
			return dirs;
		} catch (Exception e) {
			throw new RuntimeException("Failed to get Directories " + path, e);
		}
	}

	/**
	 * Obtains the web root of the specified end user site.
	 * 
	 * @param s
	 *            End user site
	 * @return Web root for the specifed end user site
	 * @see com.melvaza.livesite.file.FileDal#getWebRoot(com.melvaza.livesite.model.EndUserSite)
	 */
	@Override
    public String getWebRoot(EndUserSite s) {
		// FileSystemDal uses the same rule: the web root comes from the site path alone, and
		// neither the client nor mRoot is used.
		return FileUtil.getAncestor(s.getPath(), 2);
	}

	/**
	 * Obtains an InputStream for the specified resource.
	 * 
	 * @param path
	 *            TeamSite vpath
	 * @return InputStream for the specified resource
	 * @see com.melvaza.livesite.file.FileDal#getStream(java.lang.String)
	 */
	@Override
    public InputStream getStream(String path) {
		try {
			CSSimpleFile file = (CSSimpleFile) mClient.getRoot().lookupByVPath(new CSVPath(path));
			// The caller owns the returned stream and must close it. A missing path leaves file
			// null, and the resulting NullPointerException is wrapped.
			return file.getInputStream(true);
		} catch (Exception e) {
			throw new RuntimeException("Failed to get data " + path, e);
		}
	}

	/**
	 * Obtains the starting workarea vpath associated with the CsFileDal.
	 * 
	 * @return Starting workarea vpath
	 * @see com.melvaza.livesite.file.FileDal#getRoot()
	 */
	@Override
    public String getRoot() {
		return mRoot;
	}

	/**
	 * Obtains the file separator used by the TeamSite SDK (i.e. /).
	 * 
	 * @return TeamSite vpath separator
	 * @see com.melvaza.livesite.file.FileDal#getSeparator()
	 */
	@Override
    public char getSeparator() {
		// Vpaths always use '/', whatever the host operating system.
		return '/';
	}

	public CSClient getClient() {
		return mClient;
	}

	/**
	 * Obtains the date the file system resource was last modified.
	 * 
	 * @param path
	 *            TeamSite vpath
	 * @return Date the file was last modified
	 * @see com.melvaza.livesite.file.FileDal#getLastModifiedDate(java.lang.String)
	 */
	@Override
    public Date getLastModifiedDate(String path) {
		try {
			// Only CSException is wrapped. A node that is not a CSFile fails the cast with an
			// unwrapped ClassCastException.
			return NodeHelper.getLastModifiedDate((CSFile) mClient.getRoot().lookupByVPath(new CSVPath(path)));
		} catch (CSException cse) {
			throw new RuntimeException("Error while communicating with TeamSite: " + cse.getMessage(), cse);
		}
	}

	/**
	 * Obtains a dom4j (XML) representation of the CsFileDal.
	 * 
	 * @return Element representing a CsFileDal
	 */
	@Override
    public Element toElement() {
		return toElement(ELEMENT);
	}

	/**
	 * Obtains a dom4j (XML) representation of the CsFileDal.
	 * 
	 * @param elementName
	 *            root element name
	 * @return Element representing a CsFileDal
	 */
	@Override
    public Element toElement(String elementName) {
		Element csFileDal = DocumentHelper.createElement(elementName);
		csFileDal.addAttribute("Class", getClass().getName());
		// A null root is written as the text "null", so the element always has content.
		csFileDal.addElement("RootPath").addCDATA(StringUtils.defaultString(mRoot, "null"));
		// mClient has no null guard, so this throws on an instance whose client was lost in
		// serialization.
		csFileDal.addElement("Client").addCDATA(mClient.toString());

		return csFileDal;
	}
}
