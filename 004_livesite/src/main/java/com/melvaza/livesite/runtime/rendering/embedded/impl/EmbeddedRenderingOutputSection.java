package com.melvaza.livesite.runtime.rendering.embedded.impl;

import com.melvaza.livesite.runtime.rendering.embedded.RenderingOutputSection;

/**
 * EmbeddedRenderingOutputSection - represents an output section from embeded
 * rendering. implementation is not synchronized or extremely thread safe.
 * 
 * 
 */
public class EmbeddedRenderingOutputSection implements RenderingOutputSection {
	protected final String mName;
	protected int mBeginIndex = -1; // the "possible" begin index of the text of
									// the section (or if multiple, first begin
									// tag index)
	protected int mBeginsFound = 0; // the number of "begins" encountered and
									// allocated
	protected boolean mParseComplete = false; // true if the parse of the
												// section is complete (setting
												// output) and we're at the right
												// depth, false otherwise.
	protected StringBuffer mBuffer = new StringBuffer(); // the final text of
															// the section (if
															// there is a
															// final output
															// section...)
	protected String mText = null; // the text of the section, set into
									// mBuffer.toString() if parseComplete =
									// true.
	
	public EmbeddedRenderingOutputSection (String name ) {
		mName = name;
	}
	
	
	/**
	 * Only the outermost begin records its index; inner begins just deepen the count, so nested
	 * markers stay inside the outer text. Any begin clears availability until its matching end,
	 * even after earlier pairs completed.
	 */
	public void beginToken ( int startIndex ) {
		// if it's not the first begin, increase the depth. if the only begin,
		// remember the begin index so we can def the final section.
		if ( mBeginsFound == 0 ) {
			mBeginsFound = 1;
			mBeginIndex = startIndex;
			
		} else
			mBeginsFound++;
		
		// in any case, for now, parse is not valid, regardless.
		mParseComplete = false;
	}
	
	public void endToken ( int endIndex, String inputText ) {
		// if the "only" end, mark valid and append this, else, decrease depth.
		if ( mBeginsFound == 1 ) {
			
			// handle the text output
			mBuffer.append ( inputText.substring ( mBeginIndex, endIndex ) );
			// Clears the cached text because each completed pair appends to the buffer; two
			// separate pairs for one name give their texts joined in order.
			mText = null;
			// handle parse
			mBeginsFound = 0;
			mParseComplete = true;
			
		} else
			mBeginsFound--;
	}
	
	
	
	
	public boolean isAvailable () {
		return mParseComplete;
	}
	
	
	/**
	 * The text is built once and reused until another completed pair appends more.
	 */
	public String getText() throws IllegalStateException  {
		if ( isAvailable() ) {
			if ( mText == null ) {
				mText = mBuffer.toString();
			}
			
			return mText;
		} else {
			throw new IllegalStateException ( "Section ["+ mName + 
					"] is not present or did not parse properly." );
		}
	}

}
