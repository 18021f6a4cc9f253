/*
 * Selects template files by the fixed-area layout canvas they use. A file must first pass the
 * template node filter. Its canvas path, read through the business page, is then compared with the
 * path given at construction. Directories pass when any contained file passes.
 */
package com.melvaza.livesite.file;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.util.filter.NodeFilters;

public class TemplateFileListFilter extends FileListFilter {

    /**
     * Either the match-all marker, null to select templates that have no canvas path, or a path
     * that must equal the template's canvas path exactly.
     */
    protected final String mFixedAreaLayoutPath;

    protected BusinessPage mBusinessPage;

    public TemplateFileListFilter(BusinessPage businessPage, String fixedAreaLayoutPath) {
        super(NodeFilters.TEMPLATE_FILTER);
        mBusinessPage = businessPage;
        mFixedAreaLayoutPath = fixedAreaLayoutPath;
    }

    public static final String MATCH_ALL_TEMPLATES = "-match-all-templates-";

    protected boolean fileMatches(CSSimpleFile file) throws CSException {
        if (super.fileMatches(file)) {
            if (MATCH_ALL_TEMPLATES.equals(mFixedAreaLayoutPath)) {
                return true;
            }
            String fileCanvasPath = mBusinessPage.getTemplateFixedLayoutCanvasPath(file);
            if (mFixedAreaLayoutPath == null) {
                return (fileCanvasPath == null);
            }
            return mFixedAreaLayoutPath.equals(fileCanvasPath);
        }
        return false;
    }
}
