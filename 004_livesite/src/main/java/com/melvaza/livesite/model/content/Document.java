package com.melvaza.livesite.model.content;

/**
 * Used to represent a document in the content repository.
 *
 */
public class Document extends Content {

	private static final long serialVersionUID = 1L;

	private long mFileSize = -1;
	
	public Document() {
	}
	
	
	public void setFileSize(long pFileSize) {
		mFileSize = pFileSize;
	}
	
	public long getFileSize() {
		return mFileSize;
	}
	
	
}
