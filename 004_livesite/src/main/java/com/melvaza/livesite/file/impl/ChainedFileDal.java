package com.melvaza.livesite.file.impl;

import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.EndUserSite;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Composes other FileDals together into a chain. This can be used to overlay a library over an exploded funnels folder, for instance.
 * When this DAL attempts to find a file to read (isFile, read, etc.), it will search through each member in the order they are added.
 * All writes will be performed against the first member of the chain.
 */
public class ChainedFileDal implements FileDal {

	protected static final String ELEMENT = "ChainedFileDal";
	/**
	 * Order matters: earlier members shadow later ones on every read, and only the first member
	 * receives writes.
	 */
	protected final List<FileDal> mChain = new ArrayList<FileDal>();
	
	public ChainedFileDal(FileDal... dals) {
		for (FileDal dal : dals) {
			add(dal);
		}
	}
	
	/**
	 * Adds a member DAL; members of a chained DAL are added individually.
	 * @param fileDal
	 */
	public void add(FileDal fileDal) {
		// A chained member is flattened by copying its current members, so members added to it
		// later do not appear here.
		if (fileDal instanceof ChainedFileDal) {
			mChain.addAll(((ChainedFileDal)fileDal).mChain);
		} else {
			mChain.add(fileDal);
		}
	}
	
	/**
	 * Helper to combine a FileDal root with a path.
	 * @param dal
	 * @param relativePath
	 * @return
	 */
	protected String fullPath(FileDal dal, String relativePath) { return dal.getRoot() + dal.getSeparator() + relativePath; }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean exists(String relativePath) {
		// True if any member has the path under its own root.
		for (FileDal dal : mChain) {
			String fullPath = fullPath(dal, relativePath);
			if (dal.exists(fullPath)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Collects the child directories or files of the given directory across all members, relative to each member's root.
	 * @param directoryRelativePath
	 * @param directories
	 * @return
	 */
	protected String[] getChildPaths(String directoryRelativePath, boolean directories) {
		// The set merges names present in several members into one entry; the result order is
		// unspecified.
		Set<String> paths = new HashSet<String>();
		for (FileDal dal : mChain) {
			String directoryFullPath = fullPath(dal, directoryRelativePath);
			if (dal.exists(directoryFullPath)) {
				String[] children = directories ? dal.getChildDirectories(directoryFullPath) : dal.getChildFiles(directoryFullPath);
				// Keeps the name after the last separator; the members return bare names, e.g.
				// "a.xml" for "funnels/a.xml".
				for (int i = 0; i < children.length; i++) {
					children[i] = children[i].substring(children[i].lastIndexOf(dal.getSeparator()) + 1);
				}
				paths.addAll(Arrays.asList(children));
			}
		}
		return paths.toArray(new String[paths.size()]);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getChildDirectories(String directoryRelativePath) { return getChildPaths(directoryRelativePath, true); }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getChildFiles(String directoryRelativePath) { return getChildPaths(directoryRelativePath, false); }
	
	/**
	 * Works in conjunction with exists to either return the member DAL containing the given relativePath or throws an exception.
	 * @param relativePath
	 * @return
	 * @throws IllegalArgumentException
	 */
	protected FileDal findDal(String relativePath) throws IllegalArgumentException {
		// The first member holding the path wins. A path found in no member throws instead of
		// returning null.
		for (FileDal dal : mChain) {
			String fullPath = fullPath(dal, relativePath);
			if (dal.exists(fullPath)) {
				return dal;
			}
		}
		throw new IllegalArgumentException("Unable to locate file: " + relativePath);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getLastModifiedDate(String relativePath) {
		// Throws IllegalArgumentException when no member has the path.
		FileDal dal = findDal(relativePath);
		String fullPath = fullPath(dal, relativePath);
		return dal.getLastModifiedDate(fullPath);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getRoot() { return ""; }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public char getSeparator() { return '/'; }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputStream getStream(String relativePath) {
		FileDal dal = findDal(relativePath);
		String fullPath = fullPath(dal, relativePath);
		return dal.getStream(fullPath);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getWebRoot(EndUserSite site) { return findDal(site.getPath()).getWebRoot(site); }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDirectory(String relativePath) {
		// A path missing from every member throws rather than returning false.
		FileDal dal = findDal(relativePath);
		String fullPath = fullPath(dal, relativePath);
		return dal.isDirectory(fullPath);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFile(String relativePath) {
		FileDal dal = findDal(relativePath);
		String fullPath = fullPath(dal, relativePath);
		return dal.isFile(fullPath);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String read(String relativePath) {
		FileDal dal = findDal(relativePath);
		String fullPath = fullPath(dal, relativePath);
		return dal.read(fullPath);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String read(String relativePath, String encoding) {
		FileDal dal = findDal(relativePath);
		String fullPath = fullPath(dal, relativePath);
		return dal.read(fullPath, encoding);
	}

	/**
	 * Defaults the encoding to UTF-8.
	 */
	public void write(String relativePath, String data) { write(relativePath, data,"UTF-8"); }

	/**
	 * @throws IllegalStateException if there are no member dals
	 */
	@Override
	public void write(String relativePath, String data, String encoding) {
		if (!mChain.isEmpty()) {
			// Writes always go to the first member, even for a path that reads would resolve to a
			// later member.
			mChain.get(0).write(relativePath, data, encoding);
		} else {
			throw new IllegalStateException("Can only write to a chained dal with member dals: " + relativePath);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Element toElement() { return toElement(ELEMENT); }
	
	/**
	 * Adds one child element per member in chain order. Nested chains were flattened by add, so
	 * the output has a single level.
	 */
	public Element toElement(String name) {
		Element e = DocumentHelper.createElement(name);
		for (FileDal dal : mChain) {
			e.add(dal.toElement());
		}
		return e;
	}

}
