/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.search;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;

/** A condition of a search over files, their content and their extended attributes. */
public abstract class CSConstraint {

    abstract boolean matches(CSSimpleFile file) throws CSException;

    /** The text searched by a word or phrase: the content and every extended attribute value, lower case. */
    static String text(CSSimpleFile file) throws CSException {
        StringBuilder sb = new StringBuilder();
        try (java.io.InputStream in = file.getInputStream(true)) {
            sb.append(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new CSException(e);
        }
        for (com.melvaza.cssdk.filesys.CSExtendedAttribute ea : file.getExtendedAttributes(null)) {
            sb.append(" ").append(ea.getValue());
        }
        return sb.toString().toLowerCase();
    }
}
