/* Stand-in for the deployment server's web service client (a server that commands other machines), written from the project's callers. */
package com.melvaza.opendeploy.web.service;

import com.melvaza.opendeploy.web.service.common.CSKeyValuePair;
import com.melvaza.opendeploy.web.service.oddeploy.CSDeploymentStatus;
import com.melvaza.opendeploy.web.service.oddeploy.CSGeneralDeploymentStatus;
import com.melvaza.opendeploy.web.service.oddeploy.CSStartDeploymentParm;
import com.melvaza.opendeploy.web.service.types.CSContext;
import com.melvaza.opendeploy.web.service.types.CSVersion;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.client.Options;
import org.apache.axis2.context.ConfigurationContext;

/**
 * Instead of commanding remote machines, a deployment copies files on this machine: every path
 * listed in the file named by the parameter fileList (one area-relative path a line) is copied
 * from the area (parameter area, a vpath in the content server stand-in's folder cssdk.root, or
 * else parameter areaFileSystemPath) to the target folder: system property opendeploy.target
 * (default ${java.io.tmpdir}/livesite-od-target) joined with parameter targetArea when given.
 * Likewise cacheFileList from cacheArea. A simulated deployment copies nothing.
 */
public class OpenDeployServiceStub {

    /** The client whose options callers set. */
    public static class ServiceClient {

        private final Options mOptions = new Options();
        private final ServiceContext mServiceContext;

        ServiceClient(ConfigurationContext configurationContext) {
            mServiceContext = new ServiceContext(configurationContext);
        }

        public Options getOptions() {
            return mOptions;
        }

        public ServiceContext getServiceContext() {
            return mServiceContext;
        }

        /** Nothing is held open on this machine, so there is nothing to release. */
        public void cleanup() {
        }
    }

    /** The context of the client, with the configuration it was made with. */
    public static class ServiceContext {

        private final ConfigurationContext mConfigurationContext;

        ServiceContext(ConfigurationContext configurationContext) {
            mConfigurationContext = configurationContext;
        }

        public ConfigurationContext getConfigurationContext() {
            return mConfigurationContext;
        }
    }

    private final String mEndpoint;
    private final ServiceClient mServiceClient;

    public OpenDeployServiceStub(ConfigurationContext configurationContext, String endpoint) {
        // The endpoint is only kept for the version text, and no connection is made to it.
        mEndpoint = endpoint;
        mServiceClient = new ServiceClient(configurationContext);
    }

    public ServiceClient _getServiceClient() {
        return mServiceClient;
    }

    public CSVersion getODWebServiceVersion() throws RemoteException, CSException {
        // The version is a fixed value built from the endpoint text, and no request is sent to a
        // deployment server, whereas the web service client this imitates asks that server for it,
        // which is why it declares RemoteException.
        return new CSVersion("OpenDeploy stand-in (" + mEndpoint + ")", 1, 2);
    }

    public CSGeneralDeploymentStatus startDeployment(CSContext context, CSStartDeploymentParm parm) throws RemoteException, CSException {
        long start = System.currentTimeMillis();
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (CSKeyValuePair pair : parm.getKeyValuePairs()) {
            String kv = pair.getKeyValuePair();
            int eq = kv.indexOf('=');
            params.put(kv.substring(0, eq), kv.substring(eq + 1).replace("\\\\", "\\"));
        }
        File target = new File(System.getProperty("opendeploy.target", new File(System.getProperty("java.io.tmpdir"), "livesite-od-target").getPath()));
        if (params.get("targetArea") != null && !params.get("targetArea").isEmpty()) {
            target = new File(target, params.get("targetArea").replaceFirst("^[A-Za-z]:", "").replaceFirst("^[/\\\\]+", ""));
        }
        StringBuilder report = new StringBuilder();
        int copied = 0;
        int missing = 0;
        try {
            File area = areaFolder(params.get("area"), params.get("areaFileSystemPath"));
            if (params.get("fileList") == null || area == null) {
                return status(5, "Deployment " + parm.getDeploymentName() + " failed: no fileList or area parameter", start);
            }
            int[] counts = copy(area, new File(params.get("fileList")), target, parm.isSimulate(), report);
            copied += counts[0];
            missing += counts[1];
            if (params.get("cacheFileList") != null && params.get("cacheArea") != null) {
                counts = copy(new File(params.get("cacheArea")), new File(params.get("cacheFileList")), target, parm.isSimulate(), report);
                copied += counts[0];
                missing += counts[1];
            }
        } catch (IOException e) {
            return status(5, "Deployment " + parm.getDeploymentName() + " failed: " + e.getMessage(), start);
        }
        String message = "Deployment " + parm.getDeploymentName() + (parm.isSimulate() ? " (simulated)" : "") + ": "
            + copied + " file(s) to " + target + (missing > 0 ? ", " + missing + " missing:" + report : "");
        return status(missing > 0 ? 4 : 3, message, start);
    }

    private static File areaFolder(String areaVpath, String areaFileSystemPath) {
        if (areaVpath != null && !areaVpath.isEmpty()) {
            File root = new File(System.getProperty("cssdk.root", new File(System.getProperty("java.io.tmpdir"), "livesite-cs").getPath()));
            String path = areaVpath.replaceFirst("^//[^/]*", "");
            File area = new File(root, path);
            if (area.isDirectory()) {
                return area;
            }
        }
        return (areaFileSystemPath == null) ? null : new File(areaFileSystemPath);
    }

    private static int[] copy(File from, File fileList, File to, boolean simulate, StringBuilder report) throws IOException {
        int[] counts = new int[2];
        List<String> lines = Files.readAllLines(fileList.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            String path = line.trim().replaceFirst("^/+", "");
            if (path.isEmpty()) {
                continue;
            }
            File source = new File(from, path);
            if (!source.exists()) {
                counts[1]++;
                report.append(' ').append(path);
                continue;
            }
            if (!simulate) {
                File dest = new File(to, path);
                dest.getParentFile().mkdirs();
                if (source.isDirectory()) {
                    dest.mkdirs();
                } else {
                    Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            counts[0]++;
        }
        return counts;
    }

    private static CSGeneralDeploymentStatus status(int code, String message, long start) {
        return new CSGeneralDeploymentStatus(new CSDeploymentStatus(code, message), System.currentTimeMillis() - start);
    }
}
