/*
 * Adapts a wrapped node filter to file trees: a readable file is judged by the wrapped filter, and
 * a readable directory is accepted once one of its children is accepted. Subclasses narrow the
 * file test by overriding fileMatches. Because directories recurse through matches, that override
 * applies to files nested at any depth.
 */
package com.melvaza.livesite.file;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.util.NodeFilter;

public class FileListFilter extends NodeFilter.FilterWrapper {

    public FileListFilter(NodeFilter filter) {
        super(filter);
    }

    public boolean matches(CSNode node) throws CSException {
        // Unreadable nodes, and nodes that are neither simple files nor directories, are rejected.
        if (node.isReadable()) {
            if (node instanceof CSSimpleFile) {
                return fileMatches((CSSimpleFile) node);
            } else if (node instanceof CSDir) {
                return anyChildMatches((CSDir) node);
            }
        }
        return false;
    }

    protected boolean fileMatches(CSSimpleFile file) throws CSException {
        return super.matches(file);
    }

    /**
     * Stops at the first accepting child; an empty directory is rejected.
     */
    protected boolean anyChildMatches(CSDir node) throws CSException {
        CSNode[] children = getChildren(node);
        for (int i = 0; i < children.length; i++) {
            CSNode child = children[i];
            if (matches(child)) {
                return true;
            }
        }
        return false;
    }
}
