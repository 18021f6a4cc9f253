package com.melvaza.livesite.runtime.rendering.embedded.impl;

import com.melvaza.livesite.runtime.rendering.embedded.RenderingOutput;
import com.melvaza.livesite.runtime.rendering.embedded.RenderingOutputSection;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * EmbeddedRenderingOutput - Holds the output of a rendering (as set in the
 * {@link com.melvaza.livesite.runtime.rendering.embedded.EmbeddedRenderer#render(String, String)}.
 * Implementation of this is not synchronized or thread safe. Calls to it must be.
 * 
 * 
 */
public class EmbeddedRenderingOutput implements RenderingOutput {
	// SECTION_PATTERN - the regex pattern in compiled form for use with the
	// Pattern class. handles group 1 containing the begin/end token, and 2 the
	// section name. The begin|end on the section token, and the section name is
	// any run of characters other than ']'.
	protected static final Pattern SECTION_PATTERN = Pattern
			.compile ( "\\<\\!\\-\\-ls\\:(begin|end)\\[([^\\]]+)\\]\\-\\-\\>" );
	// GROUP_TOKEN - the index of the token value in a matcher. i.e.
	// begin or end
	protected static final int GROUP_TOKEN = 1;
	// GROUP_SECTION_NAME - the index of the group in a matcher where
	// the section name lies
	protected static final int GROUP_SECTION_NAME = 2;
	/**
	 * Every writer returned by getWriter wraps this one buffer, so they all append to the same
	 * output.
	 */
	protected final StringWriter mWriter = new StringWriter(); // where output
																// is written
																// to.
	protected String mFullOutput = null; // the full output. assigned on first
											// call to getFullOutput()
	protected final Map mSections = new HashMap(); // keys == section names. getters can acquire
										// without regard to parsing.
	protected String mPageName; // the real pageName that was rendered.
	protected String mSiteName; // the real site that was rendered.
	
	protected Map mPageMetadata = null;
								
	/**
	 * getWriter - gets the writer where the "jsp:out" comes to, such that it
	 * can be written to. This is used by any segment of the code that "drops"
	 * directly to the response out as its output
	 * 
	 * @return the writer to write output to.
	 */
	public PrintWriter getWriter() {
		return new PrintWriter ( mWriter );
	}
	
	public String getPageName() {
		return mPageName;
	}
	
	public void setPageName(String s) {
		mPageName = s;
	}

	public String getSiteName() {
		return mSiteName;
	}
	
	public void setSiteName(String s) {
		mSiteName = s;
	}
	
	public Map getPageMetadata() {
		return mPageMetadata;
	}

	public void setPageMetadata(Map map) {
		mPageMetadata = map;
	}
	
	/**
	 * Cached on first call; anything written to the buffer afterwards is not included, and parse
	 * makes this first call.
	 */
	public String getFullOutput() {
		if ( mFullOutput == null )
			mFullOutput = mWriter.toString();
		
		return mFullOutput;
	}
	
	/**
	 * Never returns null: an unknown name adds an unavailable section, which then also appears in
	 * getAllSections.
	 */
	public RenderingOutputSection getSection(String name) {
		EmbeddedRenderingOutputSection section = 
			(EmbeddedRenderingOutputSection) mSections.get ( name );
		
		if ( section == null ) {
			section = new EmbeddedRenderingOutputSection ( name );
			mSections.put ( name, section );
		}
		return section;
	}
	
	public List getAllSections() {
		return new ArrayList ( mSections.values() );
	}
	
	/**
	 * Example: in "a<!--ls:begin[x]-->hi<!--ls:end[x]-->b" the begin marker ends at 19 and the end
	 * marker starts at 21, so section x gets "hi". Call once only; a second parse appends every
	 * section's text again.
	 */
	public void parse () {
		String fullOutput = getFullOutput();
		
		// "mark" the section if we have one for later begin/end tokens below
		// once its been marker return the same thing back to the caller.
		// so first mark it since we have it.
		Matcher m = SECTION_PATTERN.matcher(fullOutput);
		
		while ( m.find() ) {
			String token = m.group(GROUP_TOKEN);
			String sectionName = m.group(GROUP_SECTION_NAME);
			EmbeddedRenderingOutputSection section =
				(EmbeddedRenderingOutputSection) getSection ( sectionName );
			
			// any token other than begin is treated as end.
			if ("begin".equals(token)) {
				// Passing the begin marker's end and the end marker's start keeps both markers out
				// of the section text.
				section.beginToken( m.end() );
			} else {
				section.endToken( m.start(), fullOutput );
			}
		}
	}	
	
}
