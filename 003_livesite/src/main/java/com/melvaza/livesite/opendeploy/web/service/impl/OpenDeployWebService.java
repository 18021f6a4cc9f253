/*
 * Connects to a remote OpenDeploy web service through an Axis2 stub, starts deployments on it and
 * turns OpenDeploy status codes into service responses. initService builds the stub and probes it
 * by fetching the version and a CSSDK context; startService calls it when no stub exists and sets
 * the running flag from the result. Each deployment request checks the connection through
 * isServiceRunning, which re-fetches the version and clears the running flags on failure, so a
 * later request restarts the service. A CSClient for the proxy user is cached and recreated when
 * missing or invalid, and a new CSContext is filled from it on each call.
 */
package com.melvaza.livesite.opendeploy.web.service.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.livesite.common.service.ServiceResponse;
import com.melvaza.livesite.common.web.service.AbstractWebService;
import com.melvaza.livesite.deployment.DeploymentDescriptor;
import com.melvaza.livesite.deployment.impl.BaseDeploymentServiceResponse;
import com.melvaza.livesite.deployment.model.Deployment;
import com.melvaza.livesite.opendeploy.OpenDeployService;
import com.melvaza.livesite.opendeploy.model.OpenDeployDeployment;
import com.melvaza.livesite.opendeploy.web.service.CSKeyValuePairUtils;
import com.melvaza.opendeploy.web.service.CSException;
import com.melvaza.opendeploy.web.service.OpenDeployServiceStub;
import com.melvaza.opendeploy.web.service.common.CSDeployLogLevels;
import com.melvaza.opendeploy.web.service.oddeploy.CSGeneralDeploymentStatus;
import com.melvaza.opendeploy.web.service.oddeploy.CSStartDeploymentParm;
import com.melvaza.opendeploy.web.service.types.CSContext;
import com.melvaza.opendeploy.web.service.types.CSVersion;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;

public class OpenDeployWebService extends AbstractWebService implements OpenDeployService {

    /**
     * Five minutes in milliseconds: 1000 * 60 * 5 = 300000, applied as the Axis2 client timeout
     * before each remote startDeployment call.
     */
    public static final int SERVICE_TIMEOUT = (1000 * 60 * 5);

    /** Cached CSSDK client, recreated when missing or no longer valid */
    private CSClient mCSClient;
    
    /**
     * Deployment status codes reported by OpenDeploy.
     */
    public static enum DeploymentStatus {
        Running(1),
        RollingBack(2),
        Completed(3),
        CompletedWithErrors(4),
        Failed(5),
        CancelPending(6),
        Cancelling(7),
        Cancelled(8),
        WaitingForNextTierDeployment(9),
        ScheduledActive(10),
        ScheduledInactive(11),
        CommandLineError(12),
        DeploymentException(13),
        Undefined(99);

        /** OpenDeploy-defined integer code value */
        private int mCode = 99;

        private DeploymentStatus(int code) {
            mCode = code;
        }

        public int getCode() { return mCode; }

        /**
         * Looks-up a {@code DeploymentStatus} enum from given integer code.
         *
         * @param code
         * @return
         * @throws java.lang.IllegalArgumentException if there is no enum constant associated with this code.
         */
        public static DeploymentStatus lookup(int code) {
            // Scans every constant from Running through Undefined in declaration order; that range
            // covers all fourteen because they are the first and last constants. For example, code
            // 4 yields CompletedWithErrors, while code 50 matches nothing and throws.
            DeploymentStatus status = null;
            for(DeploymentStatus tmp : EnumSet.range(Running, Undefined)) {
                if(tmp.getCode() == code) {
                    status = tmp;
                    break;
                }
            }
            if(status == null) {
                throw new IllegalArgumentException("Invalid Status: " + code);
            }
            return status;
        }
    }

    /** Remote stub to access OpenDeployService */
    private OpenDeployServiceStub mOpenDeployService = null;

    /** List of registered OpenDeploy deployment descriptors. */
    private List<DeploymentDescriptor> mDeploymentDescriptors;

    /** Proxy user login name. The proxy user that is authenticated when using the OpenDeployService */
    private String mProxyUserName;

    // Dependencies
    /** Connection Service SDK Factory */
    protected CSFactory mCSFactory;

    /** Locates the OpenDeploy service stub and verifies the connection; disables the service on failure. */
    public void initService() {
        // The host name must be set before the stub is located, because the service URL is built
        // from it.
        setHostName(determineHostName());
        // Runs outside the try block, so a malformed URL or a stub creation failure propagates as
        // a RuntimeException out of initService instead of disabling the service.
        mOpenDeployService = locateOpenDeployService();
        try {
            // Fetching the version and a context serves as a connection probe: both wrap their
            // checked failures in RuntimeException, so either failure sends control to the catch
            // block below.
            String description = getServiceDescription();
            getOrCreateCSContext();
            if (mLogger.isInfoEnabled()) {
                mLogger.info("init: successfully initialized OpenDeployService: " + description);
            }
        }
        catch (RuntimeException e) {
            if (mLogger.isWarnEnabled()) {
                // Prefers the wrapped cause, since the RuntimeExceptions raised in this class
                // carry the underlying remote or CSSDK exception as cause.
                Throwable t = e.getCause();
                if (t == null) t = e;
                mLogger.warn("init: could not initialize OpenDeployService: " + mOpenDeployService + ", message: " + t.getMessage() +
                             ", nested exception: " + t.getClass().getName());
                mLogger.warn("init: OpenDeploy services are now disabled.");
            }
            try {
                // The configuration context is captured before the service client is cleaned up
                // and terminated after it, releasing what was built from axis2.xml.
                ConfigurationContext staleContext = mOpenDeployService._getServiceClient().getServiceContext().getConfigurationContext();
                mOpenDeployService._getServiceClient().cleanup();
                staleContext.terminate();
            }
            catch (AxisFault af) {
                if (mLogger.isWarnEnabled()) {
                    mLogger.warn("init: could not release OpenDeployService stub, message: " + af.getMessage());
                }
            }
            // A null stub is what startService reads as a failed initialization.
            mOpenDeployService = null;
        }
    }

    /** Initializes the service if needed and marks it as running when a stub is available. */
    public void startService() {
        // Initializes only when no stub exists; a stub kept from an earlier init is reused without
        // a new probe here.
        if (mOpenDeployService == null) {
            initService();
        }

        if (mOpenDeployService != null) {
            // isServiceRunning probes the remote side only while this inherited flag is true.
            mServiceRunning = true;
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("startService: successfully started OpenDeployService.");
            }
        }
        else {
            mServiceRunning = false;
            if (mLogger.isErrorEnabled()) {
                mLogger.error("startService: unable to start service; make sure that OpenDeploy is running and correctly configured.");
            }
        }
    }

    /** Marks the service as stopped. */
    public void stopService() {
        if (mServiceRunning) {
            mServiceRunning = false;
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("stopService: successfully stopped OpenDeployService.");
            }
        }
        else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("stopService: service is not currently running.");
            }
        }
    }

    /** {@inheritDoc} */
    public void destroyService() {
        // Clears the running flag first; dropping the stub makes the next startService call
        // initService again.
        if (mServiceRunning) stopService();

        mOpenDeployService = null;
    }

    /** {@inheritDoc} */
    public String getServiceDescription() {
        // Builds "auxInfo major.minor", e.g. aux info "Build" with 7 and 2 gives "Build 7.2"; if
        // the remote returns no version object the result is the empty string.
        String versionString = "";
        try {
            CSVersion version = mOpenDeployService.getODWebServiceVersion();
            if (version != null) {
                versionString = new StringBuffer()
                                .append(version.getAuxInfo()).append(" ")
                                .append(version.getMajorNumber())
                                .append(".")
                                .append(version.getMinorNumber())
                                .toString();
            }
            return versionString;
        } catch (RemoteException e) {
            // Rethrown as RuntimeException, which initService and isServiceRunning catch to detect
            // a dead connection.
            throw new RuntimeException("Could not retrieve service version: " + e.getMessage(), e);
        } catch (CSException e) {
            throw new RuntimeException("Could not retrieve service version: " + e.getMessage(), e);
        }
    }

    /** {@inheritDoc} */
    public Collection<ServiceResponse> startDeployments(Collection<Deployment> deployments) {
        List<ServiceResponse> responses = new ArrayList<ServiceResponse>();
        // One context is built for the whole batch and shared by every deployment in it.
        CSContext context = getOrCreateCSContext();
        for (Deployment deployment : deployments) {
            ServiceResponse tmp = startDeployment(deployment, context);
            responses.add(tmp);

            // check fail-safe mode
            if (tmp.getStatusCode() == ServiceResponse.ERROR && deployment.getDescriptor().isFailOnError()) {
                if (mLogger.isErrorEnabled()) {
                    mLogger.error("startDeployments: caught error for deployment: " + deployment.getName() + ", message: " + tmp.getParameter("errors"));
                    mLogger.error("startDeployments: failOnError: true, no other deployments will be processsed; returning error serviceresponse.");
                }
                // Stops at the first ERROR whose descriptor has failOnError set; responses
                // gathered so far, the failing one included, are returned and later deployments
                // get none. Three deployments with the second failing return two responses.
                break;
            }
        }
        return responses;
    }

    /** {@inheritDoc} */
    public ServiceResponse startDeployment(Deployment deployment) {
        return startDeployment(deployment, getOrCreateCSContext());
    }

    protected ServiceResponse startDeployment(Deployment deployment, CSContext context) {
        // Requires an OpenDeployDeployment; any other Deployment type throws ClassCastException
        // before a response is built.
        OpenDeployDeployment odDeployment = (OpenDeployDeployment)deployment;
        BaseDeploymentServiceResponse response = new BaseDeploymentServiceResponse();

        // check status of service connection
        if(!isServiceRunning()) {
            if (mLogger.isWarnEnabled()) {
                mLogger.warn("startDeployment: service is not running -- attempting to restart service...");
            }
            startService();
            if(isServiceRunning()) {
                if (mLogger.isWarnEnabled()) {
                    mLogger.warn("startDeployment: service started successfully.");
                }
            }
        }

        // make sure service is running before attempting to start the deployment.  If not error is returned.
        if(isServiceRunning()) {

            DeploymentDescriptor desc = deployment.getDescriptor();
            response.setDeployment(deployment);

            CSStartDeploymentParm param = new CSStartDeploymentParm();
            param.setSimulate(odDeployment.isSimulation());
            param.setAsynchronous(odDeployment.isAsynchronous());
            // The external task ID is sent only when it is zero or greater; the default -1 becomes
            // an empty string.
            param.setExternalTaskID(odDeployment.getExternalTaskId() > -1 ? Long.toString(odDeployment.getExternalTaskId()) : "");
            // OpenDeploy is told the descriptor's config file as the deployment name, not the
            // deployment's own name.
            param.setDeploymentName(desc.getConfigFile());
            // Each parameter becomes "key=value" with backslashes doubled and nulls made empty; a
            // key containing '=' throws IllegalArgumentException, which is outside the try block
            // and reaches the caller.
            param.setKeyValuePairs(CSKeyValuePairUtils.toArray(deployment.getParameterMap()));

            String instance = deployment.getInstance();
            // A null, empty or whitespace-only instance is not sent, leaving the request's
            // instance unset.
            if (instance != null && !"".equals(instance.trim())) {
                param.setDeploymentInstance(instance);
            }
            
            param.setLogLevel(CSDeployLogLevels.VERBOSE);

            try {
                if(mLogger.isDebugEnabled()) {
                    mLogger.debug("startDeployment: starting deployment: " + deployment.toString());
                }
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Axis time out : time out mentioned is : " + SERVICE_TIMEOUT );
                }

                // Set on the stub's client options before each call.
                mOpenDeployService._getServiceClient().getOptions().setTimeOutInMilliSeconds(SERVICE_TIMEOUT);

                CSGeneralDeploymentStatus status = mOpenDeployService.startDeployment(context, param);
                if(mLogger.isDebugEnabled()) {
                    mLogger.debug("startDeployment: received status: " + status.getDeploymentStatus().getDeploymentStatus() + ", elapsed time: " + status.getDeploymentElapsedTime() + "ms");
                }
                response.setParameter("ElapsedTime", status.getDeploymentElapsedTime());
                // lookup throws IllegalArgumentException for unknown codes; the catch below turns
                // that into an ERROR response.
                DeploymentStatus statusEnum = DeploymentStatus.lookup(status.getDeploymentStatus().getDeploymentStatusCode());

                // Completed maps to SUCCESS and Running to RUNNING; every other status,
                // CompletedWithErrors included, maps to ERROR.
                response.setStatusCode(statusEnum.equals(DeploymentStatus.Completed) ? ServiceResponse.SUCCESS :
                                       statusEnum.equals(DeploymentStatus.Running) ? ServiceResponse.RUNNING :
                                                                                      ServiceResponse.ERROR);
                response.addMessage(status.getDeploymentStatus().getDeploymentStatus());
            }
            catch(Exception e) {
                // Any exception raised from here on ends as an ERROR response naming the exception
                // type and message instead of propagating.
                response.setStatusCode(ServiceResponse.ERROR);
                response.addMessage("Caught " + e.getClass().getSimpleName() + " while executing deployment, message: " + e.getMessage());
            }
        }
        else {
            response.setStatusCode(ServiceResponse.ERROR);
            response.addMessage("Unable to connect to the OpenDeploy Web Service, please ensure that the service is running and correctly configured.");
        }

        return response;
    }

    /** {@inheritDoc} */
    public boolean isServiceRunning() {
        // Only when the inherited flag says running is the remote side probed; otherwise false is
        // returned without a remote call.
        boolean running = super.isServiceRunning();
        if (running) {
            // super implementation will return false only when this.mServiceRunning == false
            try {
                getServiceDescription(); // will throw in invalid
                running = true;
            }
            catch (RuntimeException re) {
                // Clears both inherited flags so the next startDeployment calls startService,
                // which keeps the existing stub, sets the flag again and is then re-probed.
                running = false;
                mServiceInitialized = false;
                mServiceRunning = false;
            }
        }

        return running;
    }

    /**
     * Attempts to retrieve remote service stub of OpenDeployService.
     *
     * @return
     */
    protected OpenDeployServiceStub locateOpenDeployService() {
        OpenDeployServiceStub service = null;
        String urlText = getTransportType() + "://" + getHostName() + ":" + getPort() + "/iw/services/cd/1.2/opendeployservice";
        URL url = null;
        try {
            // The URL object is used only to validate the text and for messages; the stub is given
            // the raw string.
            url = new URL(urlText);
        }
        catch (MalformedURLException murle) {
            throw new RuntimeException("Could not create a java.net.URL from string: " + urlText + ", message: " + murle.getMessage(), murle);
        }

        try {
            // load the Axis2 configuration from the directory containing this class's code source
            String path = OpenDeployWebService.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            // The code source location is URL-encoded, e.g. a space arrives as %20. Decoding
            // yields a usable file-system path, and any '+' is kept as a literal plus sign.
            String decodedPath = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
            decodedPath = decodedPath.substring(0, decodedPath.lastIndexOf("/")); // strip off name of this jar file
            // The Axis2 repository and axis2.xml both come from the directory holding this class's
            // code source; e.g. a decoded path /opt/app/lib/x.jar gives repository /opt/app/lib
            // and config /opt/app/lib/axis2.xml.
            ConfigurationContext configContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem(decodedPath, decodedPath + "/axis2.xml");

            service = new OpenDeployServiceStub(configContext, urlText);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("locateOpenDeployService: successfully retrieved service reference: " + service.toString() +
                              ", from URL: " + url.toString());
            }
        }
        catch (AxisFault se) {
            throw new RuntimeException("Error while retrieving OpenDeployService stub from URL: " + url.toString() +
                                         ", message: " + se.getMessage(), se);
        }
        catch (Exception e) {
            // Any other failure while resolving the path or building the stub is wrapped the same
            // way.
            throw new RuntimeException("Error while retrieving OpenDeployService stub from URL: " + url.toString() +
                                         ", message: " + e.getMessage(), e);
        }

        return service;
    }

    protected CSContext getOrCreateCSContext() {
        CSClient client = mCSClient;

        CSContext context = new CSContext();
        // A new client is requested only when none is cached or the cached one is no longer valid;
        // otherwise the cached session is reused.
        if(client == null || !client.isValid()) {
            try {
                // Requested for the proxy user with the JVM default locale; a CSSDK CSException
                // becomes a RuntimeException naming that user and locale.
                client = mCSFactory.getClientForTrustedUser(getProxyUserName(), null, Locale.getDefault(),
                                                            "SitePublisherOpenDeployWebService", "localhost");
                mCSClient = client;
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("getOrCreateCSContext: successfully retrieved CSClient from CSFactory.");
                }
            } catch (com.melvaza.cssdk.common.CSException cse) {
                throw new RuntimeException("Could not create CSClient from credentials; make sure the proxy user credentials are correct." +
                                           "\r\nUserName: " + getProxyUserName() + "\r\nLocale: " + Locale.getDefault(), cse);
            }
        }

        // Each call fills a new CSContext from the client's context, so callers never share one
        // across calls; cookie name and domain are set to empty strings.
        context.setAppContext(client.getContext().getAppContext());
        context.setSessionString(client.getContext().getSessionString());
        context.setLocale(client.getContext().getLocale().toString());
        context.setServerName(client.getContext().getServerName());
        context.setCookieDomain("");
        context.setCookieName("");

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("getOrCreateCSContext: CSContext created.");
        }

        return context;
    }

    /**
     * @see OpenDeployService#getDeploymentDescriptors()
     */
    public List<DeploymentDescriptor> getDeploymentDescriptors() { return mDeploymentDescriptors; }

    /**
     * Setter for the registered OpenDeploy deployment descriptors.
     */
    public void setDeploymentDescriptors(List<DeploymentDescriptor> deployments) { mDeploymentDescriptors = deployments; }

    /**
     * Getter for the proxy user login name.
     */
    public String getProxyUserName() { return mProxyUserName; }

    /**
     * Setter for the proxy user login name.
     */
    public void setProxyUserName(String login) { mProxyUserName = login; }

    /**
     * Getter for <strong>CSFactory</strong> component.
     *
     * @return
     */
    public CSFactory getCSFactory() {
        return mCSFactory;
    }

    /**
     * Setter for <strong>CSFactory</strong> component. Injected via setter injection.
     *
     * @param factory
     */
    public void setCSFactory(CSFactory factory) {
        this.mCSFactory = factory;
    }

    /**
     * Test main
     *
     * @param args
     */
    public static void main(String[] args) {
        // Manual runner: targets localhost on port 11111 with a CSSDK factory built from empty
        // properties, using the livesite.cs.masterUser system property as proxy user, or else the
        // user.name property.
        OpenDeployWebService service = new OpenDeployWebService();
        service.setHostName("localhost");
        service.setPort(11111);
        service.setCSFactory(CSFactory.getFactory(new Properties()));
        service.setProxyUserName(System.getProperty("livesite.cs.masterUser", System.getProperty("user.name")));
        service.startService();
        System.out.println(service.getServiceDescription());
    }
}
