/* Stand-in for the maker's REST permission library, written from the project's callers. */
package com.melvaza.permission.util;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.support.service.util.VPathEncodeUtil;

/**
 * Ids in REST paths: a project id is a workarea vpath, a site or page id a vpath or a path
 * relative to the project's workarea; each may be Base64 encoded (see VPathEncodeUtil). Answers
 * null when the content server has no such file or folder.
 */
public final class StoreServiceHelper {

    private StoreServiceHelper() {
    }

    public static CSVPath getWorkAreaVPath(CSClient client, String projectId) {
        return existing(client, new CSVPath(VPathEncodeUtil.decode(projectId)));
    }

    public static CSVPath getSiteVPath(CSClient client, String projectId, String siteId) {
        return resolve(client, projectId, siteId);
    }

    public static CSVPath getPageVPath(CSClient client, String projectId, String pageId) {
        return resolve(client, projectId, pageId);
    }

    private static CSVPath resolve(CSClient client, String projectId, String id) {
        String path = VPathEncodeUtil.decode(id);
        if (path.startsWith("/")) {
            return existing(client, new CSVPath(path));
        }
        return existing(client, new CSVPath(VPathEncodeUtil.decode(projectId)).concat(path));
    }

    private static CSVPath existing(CSClient client, CSVPath vpath) {
        try {
            return (client.getFile(vpath) != null) ? vpath : null;
        } catch (CSException e) {
            return null;
        }
    }
}
