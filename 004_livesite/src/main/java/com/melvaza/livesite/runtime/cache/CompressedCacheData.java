/*
 * Holds an object only as the byte array GZipUtils.deflateObject produced with the given
 * compression mode, and inflates it through GZipUtils on each getUncompressedObject call.
 */
package com.melvaza.livesite.runtime.cache;

import com.melvaza.livesite.common.util.GZipUtils;

import java.io.Serializable;

/**
 * Compressed wrapper stores gzipped serialized POJ.
 */
public class CompressedCacheData implements Serializable {

	private static final long serialVersionUID = 1L;
	private byte[] mData = null;
	
	public CompressedCacheData(Object uncompressedData, int compressionMode) {
		mData = GZipUtils.deflateObject(uncompressedData, compressionMode);
	}
	
	protected CompressedCacheData() {		
	}
	
	public Object getUncompressedObject() {
		return GZipUtils.inflateObject(mData);
	}
		
}
