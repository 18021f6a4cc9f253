/*
 * Wraps the incoming servlet request so that preview rendering sees paths built from the
 * SeedParser instead of the real URL. The context path and request URI are rebuilt from the
 * parser's context, ajax target and target path. getRequestDispatcher rebases absolute and
 * relative paths under the context, session id and seed id before delegating. The attribute
 * helpers copy request attributes to and from a plain map, and toString dumps parameters and
 * attributes for logging.
 */
package com.melvaza.livesite.iw.servlet.preview.seed;

import com.melvaza.livesite.runtime.servlet.LiveSiteRequest;
import com.melvaza.livesite.util.VPathHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.util.UriUtils;

public class PreviewRequest extends LiveSiteRequest {

	protected final Log mLogger = LogFactory.getLog(getClass());

	protected SeedParser mSeedParser;
	protected Seed seed;
	protected PreviewSession mPreviewSession;

	public PreviewRequest(HttpServletRequest request, PreviewSession session, SeedParser seedParser, Seed seed) {
		super(request);
		mPreviewSession = session;
		mSeedParser = seedParser;
		this.seed = seed;
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("PreviewRequest: seed parser:\n" + mSeedParser.toString());
		}
	}

	/**
	 * The preview's own context, the first segment of the seed URL (e.g. "/iw-preview"), so that it
	 * begins getRequestURI() and the links built from it stay within the preview.
	 */
	public String getContextPath() {
		return "/" + mSeedParser.getContextPath();
	}

	public String getRequestURI() {
		// Example: context iw-preview with an ajax request for site s, page p and component c
		// gives /iw-preview/s/p/c.ajax, and any target path is appended after that.
		String uri = "/" + mSeedParser.getContextPath();
        String targetPath = mSeedParser.getTargetPath();
		if (mSeedParser.isAjaxRequest()) {
			uri += "/" + mSeedParser.getSiteName() + "/" + mSeedParser.getPageName() + "/" + mSeedParser.mComponentId
					+ ".ajax";
		}
		if (null != targetPath) {
			// check if this is alias. If so, strip it off
			int lastIndex = targetPath.lastIndexOf(".alias");
			// Only a match after the first character is cut, and everything from .alias on is
			// dropped: /site/home.alias becomes /site/home, while a path starting with .alias
			// stays whole.
			if (lastIndex > 0) {
				targetPath = targetPath.substring(0, lastIndex);
			}
			uri += targetPath;
		}
		return uri;
	}

	public Map<String, Object> getAttributes() {
		// A fresh map is returned, so changes to it do not reach the request; setAttributes writes
		// entries back.
		Map<String, Object> m = new HashMap<String, Object>();
		mLogger.info("******************** Attribute Names is : " + super.getAttributeNames());
		Enumeration<String> en = super.getAttributeNames();
		while (en.hasMoreElements()) {
			// A ClassCastException on one key is logged and that key skipped, so the remaining
			// attributes are still copied.
			try {
				String key = en.nextElement();
				m.put(key, super.getAttribute(key));
			} catch (ClassCastException ex) {
				mLogger.error("error getting request parameter value", ex);
			}
		}
		return m;
	}

	public void setAttributes(Map<String, Object> attributes) {
		// Each entry goes through the wrapped request and overwrites any attribute with the same
		// key.
		for (String key : attributes.keySet()) {
			super.setAttribute(key, attributes.get(key));
		}
	}

	public String toString() {
		// output parameters
		StringBuffer buff = new StringBuffer();
		buff.append("parameters\n");
		Enumeration e = this.getParameterNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			buff.append("[").append(key).append("]=[");
			// StringUtils.join without a separator runs multiple values together, so values a and
			// b print as ab.
			buff.append(StringUtils.join(this.getParameterValues(key))).append("]\n");
		}
		// output Attributes
		buff.append("Attributes\n");
		e = this.getAttributeNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			Object value = this.getAttribute(key);
			buff.append("[").append(key).append("]=[class:");
			buff.append(value.getClass().getName()).append("][");
			// Array values are listed element by element, since an array's own toString shows only
			// its type and hash.
			if (value.getClass().isArray()) {
				buff.append(Arrays.asList((Object[]) value)).append("]\n");
			} else {
				buff.append(value).append("]\n");
			}
		}

		return buff.toString();
	}
	
	@Override
    public RequestDispatcher getRequestDispatcher(final String path) {
        String newPath = null;
        //we need to rebase the URL with our own context so relative URLs work
        StringBuilder pathBuilder = new StringBuilder("/");
        // Example base: context iw-preview, session S and seed D give /iw-preview/S/D.
        pathBuilder.append( mSeedParser.getContextPath() )
					.append("/" )
					.append( mSeedParser.getSessionId())
					.append("/" )
					.append( mSeedParser.getSeedId());
        if(path.startsWith("/")) {
            // An absolute path is appended to the base as is: /img/a.png becomes
            // /iw-preview/S/D/img/a.png.
            pathBuilder.append( path );
            newPath = pathBuilder.toString();

        } else {
        	//must be a relative url
        	if(!mSeedParser.isSeedUrl()) {
            	//extract path after context
        		pathBuilder.append( StringUtils.substringAfter(getRequestURI(),  mSeedParser.getContextPath()) );
            } else {
            	//construct path we can use to determine relative path to
            	pathBuilder.append(StringUtils.substringAfterLast(
            			seed.getVPath()
            			, VPathHelper.getInstance().getSitesDirVPath(seed.getVPath()))
            		);

            }
        	
        	// For a relative path, the base is first extended with the current location and then
        	// its last segment is dropped. That location is the request URI after the context for
        	// a non-seed URL, otherwise the seed vpath after the sites directory. Example: base
        	// /iw-preview/S/D, URI /iw-preview/site/a/page.page and path img.png give
        	// /iw-preview/S/D/site/a/img.png.
        	String baseURI = StringUtils.substringBeforeLast( pathBuilder.toString() , "/" );
        	newPath = baseURI.concat("/").concat(path);
        }
                
        String encodedPath;
        try{
            // Decoding before encoding keeps already-encoded input from being encoded twice: %20
            // decodes to a space and re-encodes to %20. URLDecoder also turns + into a space.
            encodedPath = UriUtils.encodePath(URLDecoder.decode(newPath,"UTF-8"), "UTF-8");
        }catch(UnsupportedEncodingException impossible){
            // Every Java platform must support UTF-8, so this branch is not expected; it falls
            // back to the unencoded path.
            mLogger.error("getRequestDispatcher: There was an error encoding the new path: " + newPath, impossible);
            encodedPath = newPath;
        }
        
        RequestDispatcher dispatcher = super.getRequestDispatcher(encodedPath);
        return dispatcher;
    }
}
