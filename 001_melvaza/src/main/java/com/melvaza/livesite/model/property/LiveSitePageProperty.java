/*
 * Holds a link whose value is either an internal page token of the form $PAGE_LINK[name] or an
 * external address, and reports it as a page or an external dependency. Internal values are turned
 * into a site-relative page file path by getPagePath. The value is stored as a CDATA section, and
 * the property performs no validation.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class LiveSitePageProperty extends Property {

    private static final long serialVersionUID = 1L;

    /**
     * Case-insensitive and dot-matches-all. Group 1 is the page name between the brackets, taken
     * lazily up to the first "]".
     */
    public final static String PAGE_LINK_REGEX = "(?si)\\$PAGE_LINK\\[(.*?)\\]";

    public LiveSitePageProperty(PropertyParentIfc parent, Element element) {
        super(parent, element);
    }

    public LiveSitePageProperty(Replicant r) {
        super(r);
    }

    public boolean getIsInternal() {
        // Checks only the prefix, and case-sensitively, whereas the regex ignores case.
        return getValue().startsWith("$PAGE_LINK");
    }

    public Set<DependentURI> getDependantURIs(EndUserSite site) {
        String value = getValue();
        Set<DependentURI> uris = new HashSet<DependentURI>();
        // An empty value gives the shared immutable empty set; any other value gives exactly one
        // URI.
        if (!StringUtils.isEmpty(value)) {
            if (getIsInternal()) {
                // Example: on a site named "demo", "$PAGE_LINK[about]" yields the page URI for
                // "sites/demo/about.page".
                uris.add(DependentURI.createPageURI(getPagePath(site, value.replaceFirst(PAGE_LINK_REGEX, "$1"))));
            }
            else {
                uris.add(DependentURI.createExternalURI(value));
            }
            return uris;
        }
        return Collections.EMPTY_SET;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvaza.livesite.model.property.Property#setValue(java.lang.String)
     */
    public boolean setValue(String value) {
        String nodeValue = getValue();
        if (!nodeValue.equals(value)) {            
            // Replaces all content with a single CDATA section, so the value's characters need no
            // escaping. Returns false when the value is unchanged.
            mElement.clearContent();
            mElement.addCDATA(value);
            return true;
        }
        return false;
    }

    /**
     * No validation is performed for this property.
     */
    public void validate(List l) {
        return;
    }

    public String getPathFromValue(EndUserSite site) {
        return getPagePath(site, getValue().replaceFirst(PAGE_LINK_REGEX, "$1"));
    }

    public static String getPagePath(EndUserSite site, String page) {
        // A page that still carries the token only prints a stack trace, and the path is built
        // from it anyway.
        if (page.startsWith("$PAGE_LINK")) {
            new Exception("bad pagelink").printStackTrace();
        }

        return "sites/" + site.getName() + "/" + page + ".page";
    }
}
