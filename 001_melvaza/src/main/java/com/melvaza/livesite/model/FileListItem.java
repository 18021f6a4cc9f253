/*
 * A serializable entry in a file and folder listing, holding a name, a virtual path, a preview
 * path, a description, a fixed-layout canvas path and a map of extra string attributes. Its
 * natural order puts directories ahead of non-directories and sorts entries of the same kind by
 * name.
 */
package com.melvaza.livesite.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FileListItem implements Serializable, Comparable {
	private static final long serialVersionUID = 1L;

	private boolean mIsDirectory;
	private String mName;
	private String mVpath;
	private String mPreviewVPath;
	private String mDescription = null;
	private String mFixedLayoutCanvasPath;
	/**
	 * Each item starts with its own empty map, and the getter returns this same map, so callers
	 * that change it change the item.
	 */
	private Map<String, String> mExtendedAttributes = new HashMap<String, String>();

	public boolean isDirectory() {
		return mIsDirectory;
	}

	public void setDirectory(boolean isDirectory) {
		this.mIsDirectory = isDirectory;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getVpath() {
		return mVpath;
	}

	public void setVpath(String vpath) {
		mVpath = vpath;
	}

	public String getPreviewVpath() {
		return mPreviewVPath;
	}

	public void setPreviewVpath(String vpath) {
		mPreviewVPath = vpath;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	/**
	 * Example: a folder named "b" against a file named "a" gives -1, so the folder comes first.
	 * Two files compare with String.compareTo, which is case-sensitive, so "Z" sorts before "a".
	 * Both names must be non-null, and a non-FileListItem argument throws ClassCastException.
	 */
	public int compareTo(Object arg) {
		FileListItem that = (FileListItem) arg;
		// group files and folders together and sort alphabetically
		// folders before files
		if (isDirectory() && !that.isDirectory()) {
			return -1;
		} else if (!isDirectory() && that.isDirectory()) {
			return 1;
		} else {
			return getName().compareTo(that.getName());
		}
	}

	public String getFixedLayoutCanvasPath() {
		return mFixedLayoutCanvasPath;
	}

	public void setFixedLayoutCanvasPath(String fixedLayoutCanvasPath) {
		mFixedLayoutCanvasPath = fixedLayoutCanvasPath;
	}
	
	public Map<String, String> getExtendedAttributes() {
		return mExtendedAttributes;
	}

	/**
	 * Adds one pair, replacing any value already stored under the same key.
	 */
	public void setExtendedAttributes(String key, String value) {
		mExtendedAttributes.put(key, value);
	}
}
