/*
 * Restricts component-node filtering: a file passes only when the wrapped component filter accepts
 * it and the filter string equals the match-all marker; any other filter string rejects every
 * file. Directories pass when a contained file passes.
 */
package com.melvaza.livesite.file;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.util.filter.NodeFilters;

public class ComponentTypeFilter extends FileListFilter {

    protected final String mFilter;

    public ComponentTypeFilter(String filter) {
        super(NodeFilters.COMPONENT_FILTER);
        mFilter = filter;
    }

    public static final String MATCH_ALL_COMPONENTS = "-match-all-components-";

    protected boolean fileMatches(CSSimpleFile file) throws CSException {
        if (super.fileMatches(file)) {
            if (MATCH_ALL_COMPONENTS.equals(mFilter)) {
                return true;
            }
            return false;
        }
        return false;
    }

}
