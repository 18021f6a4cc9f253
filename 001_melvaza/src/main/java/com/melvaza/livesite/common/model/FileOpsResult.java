/*
 * Holds the outcome of a batch file operation: the names of files that succeeded, the names that
 * failed, and FileOpWarning records with a reason key. The lists are HashSets, so a repeated name
 * is stored once, and each count is the size of its collection.
 */
package com.melvaza.livesite.common.model;

import java.util.Collection;
import java.util.HashSet;

public class FileOpsResult {

	private Collection<String> successList = new HashSet<String>();
	private Collection<String> failureList = new HashSet<String>();
	/**
	 * The shown FileOpWarning does not override equals or hashCode, so two warnings with identical
	 * fields are both kept.
	 */
	private Collection<FileOpWarning> warningList = new HashSet<FileOpWarning>();

	public Collection<String> getSuccessList() {
		return successList;
	}

	public void addSuccess(String name) {
		this.successList.add(name);
	}

	/**
	 * A setter replaces the collection itself, so later add calls write into the collection the
	 * caller supplied.
	 */
	public void setSuccessList(Collection<String> successList) {
		this.successList = successList;
	}

	public Collection<String> getFailureList() {
		return failureList;
	}

	public void addFailure(String name) {
		this.failureList.add(name);
	}

	public void setFailureList(Collection<String> failureList) {
		this.failureList = failureList;
	}

	public Collection<FileOpWarning> getWarningList() {
		return warningList;
	}

	public void addWarning(String name, String vpath, String reason) {
		this.warningList.add( new FileOpWarning (name, vpath, reason) );
	}

	public void setWarningList(Collection<FileOpWarning> warningList) {
		this.warningList = warningList;
	}

	/**
	 * For example, if two paths with the same file name both succeed, addSuccess runs twice but
	 * the count is 1.
	 */
	public int getSuccessCount() {
		return successList.size();
	}

	public int getFailureCount() {
		return failureList.size();
	}

	public int getWarningCount() {
		return warningList.size();
	}
}
