package com.melvaza.livesite.common.cssdk.filesys;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;

/**
 * Called on the spider's thread for each listed entry that passes the mask check. A thrown
 * CSException ends the whole walk.
 */
public interface SpiderProcessor
{
	/**
	 * Process the file being recursed.
	 * 
	 * @param pFile a CSFile found by the spider
	 * @param pSpider the {@link Spider} handling this operation.
	 * @throws CSException
	 */
	public void processFile(CSFile pFile, Spider pSpider) throws CSException;
}
