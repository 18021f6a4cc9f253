/*
 * Treats the property element's text as a file path or URL. getDependantURIs and updateReferences
 * match that text against the inherited DEPENDANT_URI_PATTERN and strip the URL prefix so the
 * result can serve as a lookup key. When a new path is written back, updateReferences adds the
 * prefix again. setValue stores the text as a single CDATA node, and validate accepts only empty
 * text, a URL with a scheme, or a $URL_PREFIX reference.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class FileProperty extends Property {

    private static final long serialVersionUID = 1L;

    protected static final String REGEX_URL_SCHEME = "^[A-Z0-9.+-]+://.*$";

    public FileProperty(PropertyParentIfc parent, Element element) {
        super(parent, element);
    }

    public FileProperty(Replicant r) {
        super(r);
    }

    @Override
    public Set<DependentURI> getDependantURIs(EndUserSite site) {
        final String value = getValue();

        final Matcher m = DEPENDANT_URI_PATTERN.matcher(value);
        if (m.matches()) {
            String uri = m.group();

            // A .page reference is only logged; it is still returned as a file dependency.
            if (uri.endsWith(".page")) {
                mLogger.warn("invalid use of page reference " + uri);
            }

            uri = stripUrlPrefix(uri);

            Set<DependentURI> uris = new HashSet<DependentURI>();
            uris.add(DependentURI.createFileURI(uri));
            return uris;
        }

        return Collections.EMPTY_SET;
    }

    @Override
    public boolean updateReferences(EndUserSite site,
            Map<String, String> paths) {

        final String value = getValue();
        final Matcher m = DEPENDANT_URI_PATTERN.matcher(value);
        if (m.matches()) {
            String uri = m.group();
            // The prefix is stripped the same way as in getDependantURIs, so the map keys must be
            // unprefixed paths.
            uri = stripUrlPrefix(uri);
            final String newPath = paths.get(uri);
            if (newPath != null) {
                // The result is false when the rewritten value equals the current one.
                return setValue((appendUrlPrefix(newPath)));
            }
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("skipping asset " + uri);
            }
        }
        return false;
    }

    @Override
    public boolean setValue(String value) {
        String nodeValue = getValue();
        // Returns false when nothing differs; otherwise all content, including child elements, is
        // replaced by one CDATA node.
        if (!nodeValue.equals(value)) {
            mElement.clearContent();
            mElement.add(DocumentHelper.createCDATA(value));
            return true;
        }
        return false;
    }

    @Override
    public void validate(List l) {
        super.validate(l);

        // check for proper file path
        final Node n = mElement.selectSingleNode("./*");
        if (n != null && n.getNodeType() == Node.ELEMENT_NODE) {

            // see if there's some xml tags in there - not a url
            l.add(new PropertyError(new String[] { getID() },
            		"ComponentProperties.Error.Validation.file"));

        } else {

            // leading URL scheme or known var - skip it
            String val = getValue().toUpperCase();
            // Non-empty values must carry a URL scheme or start with $URL_PREFIX; "images/a.gif"
            // fails, while "" and "$URL_PREFIX/images/a.gif" pass.
            if (0 != val.length()
                    && !(val.matches(REGEX_URL_SCHEME) ||
                            val.startsWith("$URL_PREFIX"))) {

                l.add(new PropertyError(new String[] { getID() }, "ComponentProperties.Error.Validation.fileinternal"));
            }
        }
    }

    public static void processDatum(Hashtable h, Element e) {
        final String name = BaseProperty.getName(e);

        final String value;

        if (e.hasContent()) {
            value = e.getText();
        } else {
            value = "";
        }

        // disregard the URL prefix on the front
        h.append(name, value.replaceFirst("\\$URL_PREFIX/?", ""));
    }
}
