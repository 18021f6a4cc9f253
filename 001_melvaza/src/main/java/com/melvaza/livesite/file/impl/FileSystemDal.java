package com.melvaza.livesite.file.impl;

import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.EndUserSite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
 * A file system implementation of the LiveSite template data access layer.
 * 
 */
public class FileSystemDal implements FileDal, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The default element name is the same as the child element name CsFileDal uses for its root.
	 */
	public static final String ELEMENT = "RootPath";

	/**
	 * Used only by write and the XML form. All other methods use the path as given, which
	 * java.io.File resolves against the working directory when relative.
	 */
	private String mRoot = null;

	/**
	 * Constructs a FileSystemDal using the starting directory.
	 * 
	 * @param root
	 *            Starting directory
	 */
	public FileSystemDal(String root) {
		mRoot = root;
	}

	/**
	 * Determines if the file system path exists.
	 * 
	 * @return <code>true</code> if the path exists and <code>false</code>
	 *         otherwise
	 */
	@Override
    public boolean exists(String path) {
		return (new File(path)).exists();
	}
	
	/**
	 * Determines if the file system resource is a file.
	 * 
	 * @return <code>true</code> if the resource is a file and <code>false</code>
	 *         otherwise
	 */
	@Override
    public boolean isFile(String path) {
		File f = new File(path);
		return f.exists() && f.isFile();
	}
	
	/**
	 * Determines if the file system resource is a directory.
	 * 
	 * @return <code>true</code> if the resource is a directory and <code>false</code>
	 *         otherwise
	 */
	@Override
    public boolean isDirectory(String path) {
		File f = new File(path);
		return f.exists() && f.isDirectory();
	}
	
	/**
	 * Obtains a file system file as a <code>String</code> object using the
	 * UTF-8 character encoding.
	 * 
	 * @param path
	 *            File system directory
	 * @return File system file as <code>String</code> object
	 */
	@Override
    public String read(String path) {
		return read(path, "UTF-8");
	}

	/**
	 * Obtains a file system file as a <code>String</code> object using the
	 * specified character encoding.
	 * 
	 * @param path
	 *            File system directory
	 * @param encoding
	 *            Character encoding of the file system file
	 * @return File system file as <code>String</code> object
	 */
	@Override
    public String read(String path, String encoding) {
		try {
			StringBuffer data = new StringBuffer();
			// An unsupported encoding name throws UnsupportedEncodingException, an IOException, so
			// it is wrapped like a missing file.
			FileInputStream fin = new FileInputStream(new File(path));
			try {
				InputStreamReader in = new InputStreamReader(fin, encoding);
				char[] buff = new char[1024];
				// Only c chars are appended because the last read may fill the buffer only partly.
				for (int c = in.read(buff); c != -1; c = in.read(buff)) {
					data.append(buff, 0, c);
				}
			} finally {
				fin.close();
			}
			return data.toString();
		} catch (IOException e) {
			throw new RuntimeException("Failed to get data " + path, e);
		}
	}
	
	/**
	 * Writes the String <code>String</code> to a file system file using the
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
	 * Writes the String <code>String</code> to a file system file using the
	 * specified character encoding.
	 * 
	 * @see com.melvaza.livesite.file.FileDal#write(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
    public void write(String relativePath, String data, String encoding) {
		OutputStreamWriter out = null;
		try {
			// relativePath is appended to the root as is. For example, root "/data" and "a/b.xml"
			// on a Unix host give "/data/a/b.xml".
			File f = new File(mRoot + File.separator + relativePath);
			File p = f.getParentFile();
			if (p != null && !p.exists()) {
				// A mkdirs failure is only printed. createNewFile then throws an IOException for
				// the missing parent, and that is wrapped below.
				if (!p.mkdirs()) {
					System.err.print("failed to create directory " + p.getAbsolutePath());
				}
			}
			// An existing file is reused. FileOutputStream opened without append truncates it, so
			// each write replaces the whole content.
			if (!f.exists() && !f.createNewFile()) {
				throw new RuntimeException("failed to create file " + relativePath);
			}
			out = new OutputStreamWriter(new FileOutputStream(f), encoding);
			out.write(data);
		} catch (IOException e) {
			throw new RuntimeException("Failed to write data " + relativePath, e);
		} finally {
			if (out != null) {
				try {
					// Closing flushes the writer's buffered output. An exception thrown here
					// replaces any exception already thrown from the try block.
					out.close();
				} catch (IOException e) {
					throw new RuntimeException("Failed to close " + relativePath, e);
				}
			}
		}
	}

	/**
	 * Obtains a list of files under the specified directory.
	 * 
	 * @param path
	 *            File system directory
	 * @return File system files that exist in the directory
	 * @see com.melvaza.livesite.file.FileDal#getChildFiles(java.lang.String)
	 */
	@Override
    public String[] getChildFiles(String path) {
		// The result holds bare names, in the order FileUtil returns the entries, not full paths.
		File[] fs = FileUtil.getFiles(new File(path));
		String[] names = new String[fs.length];
		for (int cnt = 0; cnt < fs.length; cnt++) {
			names[cnt] = fs[cnt].getName();
		}
		return names;
	}

	/**
	 * Obtains a list of directories under the specified directory.
	 * 
	 * @param path
	 *            File system directory
	 * @return File system directores that exist in the directory
	 * @see com.melvaza.livesite.file.FileDal#getChildDirectories(java.lang.String)
	 */
	@Override
    public String[] getChildDirectories(String path) {
		File[] fs = FileUtil.getDirectories(new File(path));
		String[] names = new String[fs.length];
		for (int cnt = 0; cnt < fs.length; cnt++) {
			names[cnt] = fs[cnt].getName();
		}
		return names;
	}

	/**
	 * Obtains the web root of the specified end user site.
	 * 
	 * @param s
	 *            End user site
	 * @return Web root of the end user site
	 * @see com.melvaza.livesite.file.FileDal#getWebRoot(com.melvaza.livesite.model.EndUserSite)
	 */
	@Override
    public String getWebRoot(EndUserSite s) {
		return FileUtil.getAncestor(s.getPath(), 2);
	}

	@Override
    public InputStream getStream(String path) {
		try {
			// The caller owns the returned stream and must close it. A missing file throws
			// FileNotFoundException, which is wrapped.
			return new FileInputStream(new File(path));
		} catch (IOException e) {
			throw new RuntimeException("Failed to get data " + path, e);
		}
	}

	/**
	 * Obtains the starting file system path associated with the
	 * FileSystemDal.
	 * 
	 */
	@Override
    public String getRoot() {
		return mRoot;
	}

	/**
	 * Obtains the default file system separator of the system the application
	 * is running on.
	 * 
	 * @return File system path separator
	 */
	@Override
    public char getSeparator() {
		// This is the host separator, not '/'. Callers joining child names to a path should use
		// this value.
		return File.separatorChar;
	}

	/**
	 * Obtains the date the file system resource was last modified.
	 * 
	 * @param path
	 *            File system path
	 * @return Date the file was last modified
	 * @see com.melvaza.livesite.file.FileDal#getLastModifiedDate(java.lang.String)
	 */
	@Override
    public Date getLastModifiedDate(String path) {
		// File.lastModified returns 0 for a missing path, so the result is the epoch Date rather
		// than an error.
		return new Date((new File(path)).lastModified());
	}

	/**
	 * Obtains a dom4j (XML) representation of the starting directory associated
	 * with the FileSystemDal.
	 * 
	 * @return Element representing the starting directory associated with the
	 *         FileSystemDal
	 */
	@Override
    public Element toElement() {
		return toElement(ELEMENT);
	}

	/**
	 * Obtains a dom4j (XML) representation of the starting directory associated
	 * with the FileSystemDal.
	 * 
	 * @param elementName
	 *            root element name
	 * @return Element representing the starting directory associated with the
	 *         FileSystemDal
	 */
	@Override
    public Element toElement(String elementName) {
		Element rootPath = DocumentHelper.createElement(elementName);
		rootPath.addAttribute("Class", getClass().getName());
		// Unlike CsFileDal, the root is the text of the element itself, not of a child element.
		rootPath.addCDATA(StringUtils.defaultString(mRoot, "null"));

		return rootPath;
	}
}
