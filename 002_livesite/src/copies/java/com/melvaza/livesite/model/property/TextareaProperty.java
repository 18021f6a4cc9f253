/*
 * Treats the property's value as text that can hold asset and page references, checking the
 * property's XML element and tracking those references. validate rejects an element that has a
 * child element. getDependantURIs scans the value for $URL_PREFIX paths, which become file URIs,
 * and for $PAGE_LINK[...] targets, which become page URIs. updateReferences rewrites $URL_PREFIX
 * paths through a map of old path to new path.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Internal Textarea properties model.
 */
public class TextareaProperty extends Property {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Group 1 is everything after the prefix and an optional slash, up to the next double quote;
	 * for src="$URL_PREFIX/img/a.gif" it captures img/a.gif.
	 */
	protected static final Pattern URL_PREFIX_PATTERN = Pattern.compile("\\$URL_PREFIX/?([^\"]*)");

	/**
	 * Construct textarea property.
	 * @param parent parent property
	 * @param element XML data
	 */
	public TextareaProperty(PropertyParentIfc parent, Element element) {
		super(parent, element);
	}
	
	public TextareaProperty(Replicant r) {
		super(r);
	}

	@Override
	public void validate(List l) {
		// The error is added when the element contains at least one child element, so only plain
		// text passes.
		Node n = mElement.selectSingleNode("./*");
		 if (n != null && n.getNodeType() == Node.ELEMENT_NODE) {
			l.add(new PropertyError(new String[] { getID() }, "ComponentProperties.Error.Validation.textarea"));
		}
	}

	
	public Set<DependentURI> getDependantURIs(EndUserSite site) {
        String value = getValue();
        Set<DependentURI> uris = new HashSet<DependentURI>();
        
        // collect $URL_PREFIX references
        if (value.contains("$URL_PREFIX")) {
        	Matcher m = URL_PREFIX_PATTERN.matcher(value);
        
        	int matchPoint = 0;
        	// Each search resumes at the end of the previous match, so the captured paths are
        	// collected in order without overlapping.
        	while(m.find(matchPoint)) {
        		String uri = m.group(1);
        		if (uri.endsWith(".page")) {
        			mLogger.warn("invalid use of page reference " + uri);
        		}
        		uri = stripUrlPrefix(uri);
        		uris.add(DependentURI.createFileURI(uri));
        		matchPoint = m.end();
        	}
        	if (matchPoint == 0) {
        		mLogger.error("Missed url prefix match\n" + value);
        	}
        }

        // collect $PAGE_LINK references
        if (value.toUpperCase(Locale.ROOT).contains("$PAGE_LINK")) {
        	// The pattern is case-insensitive and lets . match newlines, to agree with the
        	// upper-cased check above; the lazy group stops at the first ], so $page_link[/a/b]
        	// yields /a/b. With no bracketed target, nothing matches and the error below is
        	// logged.
        	Pattern pageLink = Pattern.compile("(?si)\\$PAGE_LINK\\[(.*?)\\]");
        	Matcher m = pageLink.matcher(value);
        	int matchPoint = 0;
        	while (m.find(matchPoint)) {
        		uris.add(DependentURI.createPageURI(PageLinkProperty.getPagePath(site, m.group(1))));
        		matchPoint = m.end();
        	}
        	if (matchPoint == 0) {
            	mLogger.error("Missed page link match\n" + value);
            }
        }
        return uris;
    }
	
	@Override
	public boolean updateReferences(EndUserSite site, Map<String, String> paths) {
		String value = getValue();
        boolean isModified = false;
        // replace $URL_PREFIX
        if (value.contains("$URL_PREFIX")) {
        	StringBuffer buff = new StringBuffer();
        	Matcher m = URL_PREFIX_PATTERN.matcher(value);
        
        	int matchPoint = 0;
        	while(m.find(matchPoint)) {
        		// This copies the text between the previous match and this one unchanged, so only
        		// the captured paths are rewritten.
        		buff.append(value.substring(matchPoint, m.start()));
        		String uri = m.group(1);
        		
        		// The map key is the raw captured text, without the prefix or its leading slash.
        		String newPath = paths.get(uri);
        		if (newPath != null) {
        			buff.append(appendUrlPrefix(newPath));
        			isModified = true;
        		} else {
        			buff.append(appendUrlPrefix(uri));
        			if (mLogger.isDebugEnabled()) {
        				mLogger.debug("skipping asset " + uri);
        			}
        		}
        		
        		matchPoint = m.end();
        	}
            // If no path was remapped, the partial buffer is dropped, the value is left as it was,
            // and false is returned.
            if (isModified) {
            	buff.append(value.substring(matchPoint, value.length()));
                setValue(buff.toString());
            }

        }
        return isModified;
	}

	protected String resolveEntities(String htmlFragment) {
		return StringEscapeUtils.unescapeHtml(htmlFragment);
	}
	
	

}
