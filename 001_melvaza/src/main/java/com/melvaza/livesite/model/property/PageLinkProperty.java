/*
 * Models a link property whose value is either an internal token $PAGE_LINK[name] or an external
 * address. getDependantURIs reports an internal token as a page URI resolved through getPagePath,
 * and anything else as an external URI. Values are written as CDATA, and validate adds no errors.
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

public class PageLinkProperty extends Property {

    private static final long serialVersionUID = 1L;

    public static final String TOKEN_PAGE_LINK = "$PAGE_LINK";
    /**
     * Builds the pattern from the token, escaping its "$". Flags make it case-insensitive and let
     * "." cross line breaks, and group 1 captures the page name up to the first "]".
     */
    public static final String PAGE_LINK_REGEX = "(?si)\\" + TOKEN_PAGE_LINK + "\\[(.*?)\\]";

    public PageLinkProperty(PropertyParentIfc parent, Element element) {
        super(parent, element);
    }

    public PageLinkProperty(Replicant r) {
        super(r);
    }

    public boolean getIsInternal() {
        // Case-sensitive prefix test on the raw value; the text after the token is not checked.
        return getValue().startsWith(TOKEN_PAGE_LINK);
    }

    public Set<DependentURI> getDependantURIs(EndUserSite site) {
        String value = getValue();
        Set<DependentURI> uris = new HashSet<DependentURI>();
        // An empty value yields the immutable empty set; otherwise exactly one dependency is
        // added.
        if (!StringUtils.isEmpty(value)) {
            if (getIsInternal()) {
                // Example: "$PAGE_LINK[news]" on site "demo" becomes a page URI for
                // "sites/demo/news.page".
                uris.add(DependentURI.createPageURI(getPagePath(site, value.replaceFirst(PAGE_LINK_REGEX, "$1"))));
            } else {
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
            // Clears existing text and CDATA before writing, so the element keeps a single CDATA
            // node. It changes nothing and returns false when the value is equal.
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
        // Passing a name that still starts with the token prints a stack trace but does not stop
        // the path being built.
        if (page.startsWith(TOKEN_PAGE_LINK)) {
            new Exception("bad pagelink").printStackTrace();
        }

        return "sites/" + site.getName() + "/" + page + ".page";
    }
}
