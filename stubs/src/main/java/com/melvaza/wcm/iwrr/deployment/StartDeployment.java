/* Stand-in for the maker's content query service deployment, written from the project's callers. */
package com.melvaza.wcm.iwrr.deployment;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.wcm.lscs.Client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Deploys content records to the content query service stand-in: each argument is
 * "key=value;key=value..." with fileList (a file listing area-relative paths, one a line), area
 * (an area vpath in the content server stand-in's folder cssdk.root) or areaFileSystemPath, and
 * optionally cacheFileList with cacheArea. Each listed file, with its extended attributes
 * (.cs-&lt;name&gt; beside it), is copied to &lt;lscs.root&gt;/&lt;branch vpath&gt;/&lt;path&gt;.
 * Answers the deployment status code: 3 completed, 4 completed with errors, 5 failed.
 */
public final class StartDeployment {

    private StartDeployment() {
    }

    public static int queueAndRunDeployment(String[] args, CSClient client, String lscsHome, String externalTaskId, String branchVpath) {
        File target = new File(Client.getRoot(), String.valueOf(branchVpath).replaceFirst("^//[^/]*", "").replaceFirst("^/+", ""));
        int status = 3;
        for (String arg : args) {
            Map<String, String> params = new HashMap<String, String>();
            for (String pair : arg.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            try {
                status = Math.max(status, copy(area(params.get("area"), params.get("areaFileSystemPath")), params.get("fileList"), target));
                if (params.get("cacheFileList") != null && !"null".equals(params.get("cacheFileList"))) {
                    status = Math.max(status, copy(new File(params.get("cacheArea")), params.get("cacheFileList"), target));
                }
            } catch (IOException e) {
                return 5;
            }
        }
        return status;
    }

    private static File area(String areaVpath, String areaFileSystemPath) {
        File root = new File(System.getProperty("cssdk.root", new File(System.getProperty("java.io.tmpdir"), "livesite-cs").getPath()));
        if (areaVpath != null && !"null".equals(areaVpath)) {
            File area = new File(root, areaVpath.replaceFirst("^//[^/]*", ""));
            if (area.isDirectory()) {
                return area;
            }
        }
        return (areaFileSystemPath == null) ? null : new File(areaFileSystemPath);
    }

    private static int copy(File area, String fileList, File target) throws IOException {
        if (area == null || fileList == null) {
            return 5;
        }
        int status = 3;
        for (String line : Files.readAllLines(new File(fileList).toPath(), StandardCharsets.UTF_8)) {
            String path = line.trim().replaceFirst("^/+", "");
            if (path.isEmpty()) {
                continue;
            }
            File source = new File(area, path);
            if (!source.isFile()) {
                status = 4;
                continue;
            }
            File dest = new File(target, path);
            dest.getParentFile().mkdirs();
            Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            File side = new File(source.getParentFile(), ".cs-" + source.getName());
            if (side.isFile()) {
                Files.copy(side.toPath(), new File(dest.getParentFile(), side.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return status;
    }
}
