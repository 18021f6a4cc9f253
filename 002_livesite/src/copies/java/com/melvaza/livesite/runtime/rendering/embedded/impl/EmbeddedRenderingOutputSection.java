package com.melvaza.livesite.runtime.rendering.embedded.impl;

import com.melvaza.livesite.runtime.rendering.embedded.RenderingOutputSection;

/**
 * Implementation of RenderingOutputSection for embedded rendering.
 * 
 */
public class EmbeddedRenderingOutputSection implements RenderingOutputSection {

	protected final String mName;

	protected int mBeginIndex = -1;

	/**
	 * Depth of open begin markers for this name; only the outermost pair is captured.
	 */
	protected int mBeginsFound = 0;

	protected boolean mParseComplete = false;

	protected StringBuffer mBuffer = new StringBuffer();

	protected String mText = null;

	public EmbeddedRenderingOutputSection(String name) {
		mName = name;
	}

	/**
	 * Create a new begin token.
	 * 
	 * @param startIndex -
	 *            the begin index of the char following the current token
	 */
	public void beginToken(int startIndex) {
		if (mBeginsFound == 0) {
			// this is the first begin token occurence so reset
			// paramters
			mBeginsFound = 1;
			mBeginIndex = startIndex;
		} else {
			++mBeginsFound;
		}
		// Each new begin marks the section unavailable until its matching end.
		mParseComplete = false;
	}

	/**
	 * End the current token.
	 * 
	 * @param endIndex -
	 *            the starting index for the current token
	 * @param fullOutput -
	 *            the full output of the renderer
	 */
	public void endToken(int endIndex, String fullOutput) {
		// Only the end that closes the outermost begin copies text. Begin, begin, end, end keeps
		// the span from the first begin to the last end. Separate outer blocks with the same name
		// are appended one after another.
		if (mBeginsFound == 1) {
			// done with this block
			mBuffer.append(fullOutput.substring(mBeginIndex, endIndex));
			mText = null; // reset text
			mBeginsFound = 0;
			mParseComplete = true;
		} else {
			--mBeginsFound;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.rendering.embedded.RenderingOutputSection#
	 * isAvailable()
	 */
	public boolean isAvailable() {
		return mParseComplete;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.rendering.embedded.RenderingOutputSection
	 * #getText()
	 */
	public String getText() throws IllegalStateException {
		if (isAvailable()) {
			if (mText == null) {
				mText = mBuffer.toString();
			}
			return mText;
		} else {
			// This is thrown until every begin for this section has been matched by an end.
			throw new IllegalStateException("Section [" + mName
					+ "] is not present or did not parse properly.");
		}
	}
}
