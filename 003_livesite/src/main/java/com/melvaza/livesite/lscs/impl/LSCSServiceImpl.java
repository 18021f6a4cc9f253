/*
 * Runs a content-services deployment for one Deployment: it checks the required parameters and
 * writes the override manifest XML into a per-deployment scratch file. It then builds a
 * command-line style argument list, starting with options read from a per-target properties file
 * (the branch's section, or else the target's section). The manifest, deployment mode, commit
 * config and custom options are appended, and the list is passed to
 * StartDeployment.queueAndRunDeployment, whose integer status becomes the ServiceResponse code.
 * overrideProperties writes the shared flag mDeploymentEnabled, which startDeployment reads under
 * the instance lock. The setters for mLscsDirPath and mOdHome fix the directories that the config
 * and commit files are resolved against.
 */
package com.melvaza.livesite.lscs.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.common.service.ServiceResponse;
import com.melvaza.livesite.deployment.impl.BaseDeploymentServiceResponse;
import com.melvaza.livesite.deployment.model.Deployment;
import com.melvaza.livesite.lscs.LSCSService;
import com.melvaza.livesite.lscs.model.LSCSDeploymentImpl;
import com.melvaza.livesite.lscs.processor.LSCSContentHelper;
import com.melvaza.livesite.opendeploy.web.service.impl.OpenDeployWebService;
import com.melvaza.livesite.util.TeamsiteConfig;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.wcm.iwrr.deployment.StartDeployment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance can serve concurrent calls, because the per-call enabled flag is read and written
 * under a lock on the instance.
 */
public class LSCSServiceImpl implements LSCSService {

    protected final Log mLogger = LogFactory.getLog(getClass());
    /**
     * Markers for the hand-written properties parser: brackets enclose a section header, '='
     * splits a key from its value, '#' starts a comment line and a newline ends an entry.
     */
    private static final char CONSTANT_OPEN_BRACKET = '[';
    private static final char CONSTANT_CLOSE_BRACKET = ']';
    private static final char CONSTANT_EQUAL = '=';
    private static final char CONSTANT_COMMENT = '#';
    private static final char CONSTANT_NEW_LINE = '\n';
    private static final String CONSTANT_NEW_LINE_STRING = new String("\n");
    /**
     * Equals what String.indexOf returns when nothing is found; searchSection and extractPairs
     * compare their search results against it.
     */
    private static final int CONSTANT_INVALID_VALUE = -1 ;
    /**
     * Compared case-insensitively with the deployment target; startDeployment returns success
     * early for it, and overrideProperties maps it to the mode value preview.
     */
    private static final String TARGET_DEVELOPMENT = "development";
    /**
     * Passed as the deployment mode value for every target that is not development.
     */
    protected static final String TARGET_PRODUCTION = "production";

    /**
     * Written only by overrideProperties, which first resets it to true and then applies
     * lscs.enabled when the section holds it, so a section that lacks the key leaves it true.
     */
    private boolean mDeploymentEnabled = true;

    /**
     * Section key that switches deployment on or off; it is checked first and never forwarded as
     * an option.
     */
    private static final String DEPLOYMENT_ENABLED = "lscs.enabled";

    private static final String BOOLEAN_TRUE = "true";
    private static final String BOOLEAN_FALSE = "false";

    /**
     * Relative directory appended to the web root's WEB-INF/conf directory; left empty, the
     * properties files are read straight from that conf directory.
     */
    private String mLscsDirPath = "";

    /**
     * Base directory for the commit config XML, which is resolved as odHome/conf/name.xml.
     */
    private String mOdHome = "";

    /**
     * Returns String describing the current version of this service.
     * @return description of this service.
     */
    public String getServiceDescription(){
        return "Livesite Content Services 1.0";
    }

    /**
     * Returns a response on every handled path: ERROR for a missing lscs.home, scratch directory
     * or manifest XML, SUCCESS without deploying for a development target, and otherwise the
     * mapped status of the queued deployment; failures inside the main block are caught and
     * reported, not thrown.
     */
    public ServiceResponse startDeployment(final Deployment deployment)
    {

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("LSCS StartDeployment: Starting deployment " + deployment.getName() + " for target " + deployment.getTargetEnvironment());
        }

        int status = -1;
        // The cast throws ClassCastException for any other Deployment type, and it happens before
        // any try block.
        LSCSDeploymentImpl lscsDeployment = (LSCSDeploymentImpl)deployment;
        // Spaces in the name become underscores, so name "My Site" with instance 3 gives
        // "My_Site.3", and the scratch file below is "My_Site.3.filelist".
        String ManifestFileName = deployment.getName().replace(' ', '_') + "." + deployment.getInstance();
        String fileLocFileName = ManifestFileName + ".filelist";

        BaseDeploymentServiceResponse response = new BaseDeploymentServiceResponse();
        response.setDeployment(deployment);

        // Passed unchanged to queueAndRunDeployment; without it nothing else is attempted.
        String lscsHome = (String)deployment.getParameter("lscs.home");
        if (lscsHome == null) {
            response.setStatusCode(ServiceResponse.ERROR);
            String errmsg = "lscs home directory not set.";
            response.addMessage(errmsg);
            mLogger.error(errmsg);
            return response;
        }

        /* check if the target environment is only development, then return with a success message */
        if (LSCSServiceImpl.TARGET_DEVELOPMENT.equalsIgnoreCase(deployment.getTargetEnvironment())) {
            response.setStatusCode(ServiceResponse.SUCCESS);
            String statusMsg = "LSCS is disabled for the target Environment : " + LSCSServiceImpl.TARGET_DEVELOPMENT;
            response.addMessage(statusMsg);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug(statusMsg);
            }
            return response;
        }

        // Holds the manifest XML text itself, not a path; when it is null the final else branch
        // reports an error.
        String xml = (String)deployment.getParameter("StartDeploy_OverrideManifest");

        // The scratch directory is keyed by deployment id, so parallel deployments write separate
        // manifest files.
        File tmpDir = WorkflowUtils.getDeploymentScratchDir((CSClient) deployment.getParameter("CSCLIENT") , deployment.getId());

        if (tmpDir == null){
            response.setStatusCode(ServiceResponse.ERROR);
            String errmsg = "Error occured while getting deployment dir.";
            response.addMessage(errmsg);
            mLogger.error(errmsg);
            return response;
        }

        // Absolute path of the file that will receive the manifest XML.
        String tmpFilePath = tmpDir.getAbsolutePath() + "/" + fileLocFileName ;

        File overridemanifestfile = null;

        if (xml != null)
        {
            overridemanifestfile = new File(tmpFilePath);
            try{
                // The config must be initialised from the client before getWebRoot is read on the
                // next line.
                TeamsiteConfig.init((CSClient)deployment.getParameter("CSCLIENT"));
                String configDirPath = TeamsiteConfig.getWebRoot() + "/WEB-INF/conf/" + mLscsDirPath;
                List<String> propertyList;
                boolean deploymentEnabled;
                // overrideProperties resets and then sets the shared flag, so the call and the
                // read are done under one lock; otherwise a concurrent deployment could overwrite
                // the flag between them.
                synchronized (this) {
                    propertyList = overrideProperties(deployment.getTargetEnvironment(), (String)deployment.getParameter("ast_branch_name"), configDirPath);
                    deploymentEnabled = mDeploymentEnabled;
                }
                
                /* if LSCS is disabled, report success and remove the LSCS definition from the config file */
                if(!deploymentEnabled) {
                    // No return follows this block, so the manifest step below still runs and may
                    // set the status code again.
                    response.setStatusCode(ServiceResponse.SUCCESS);
                    String statusMsg = "LSCS is disabled for this branch: " + (String)deployment.getParameter("ast_branch_name");
                    response.addMessage(statusMsg);
                    response.setParameter("LSCSEnable", "false");
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug(statusMsg);
                    }
                    String commitConfigFile = (String)deployment.getParameter("DeploymentCommitConfigFile");
                    if (commitConfigFile != null) {
                    // For example, odHome "/opt/od" and commit file "lscsCommit" give
                    // "/opt/od/conf/lscsCommit.xml", which is read, edited and written back in
                    // place.
                    String tmpConfigFileName = getOdHome() + "/conf/" + commitConfigFile + ".xml"; 
                    File tmpLscsConfigFile = new File (tmpConfigFileName);
                    String content = FileUtil.readText(tmpLscsConfigFile);
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("LSCS Deployment definition is removed in the config file");
                    }
                    LSCSContentHelper lscsContentHelper = new LSCSContentHelper(content);
                    // Removes the exec definition carrying that literal name from the XML before
                    // the file is rewritten.
                    content = lscsContentHelper.removeExecDefiniton("MYDEFINITIONNAME");
                    FileUtil.writeText(tmpLscsConfigFile,content);
                    }
                    // Set the dep config file.
                    if (commitConfigFile != null)
                    {
                        propertyList.add("-StartDeploy_DeployConfigFile");	
                        propertyList.add(commitConfigFile);
                    }
                }


                // createNewFile returns false when the file already exists; in that case nothing
                // is queued and the response keeps whatever status was set before.
                if (overridemanifestfile != null && overridemanifestfile.createNewFile())
                {
                    FileUtil.writeText(overridemanifestfile, xml);

                    String OverrideManifestKey = "-StartDeploy_OverrideManifest";
                    propertyList.add(OverrideManifestKey);
                    propertyList.add(overridemanifestfile.getAbsolutePath());

                    // The list from overrideProperties already ends with a mode pair, so this adds
                    // a second -StartDeploy_DeploymentMode pair after the manifest path.
                    String deploymentModeKey = "-StartDeploy_DeploymentMode";
                    propertyList.add(deploymentModeKey);
                    if(deployment.getTargetEnvironment().compareToIgnoreCase(LSCSServiceImpl.TARGET_DEVELOPMENT) == 0) {
                        propertyList.add("preview");
                    }
                    else {
                        propertyList.add(LSCSServiceImpl.TARGET_PRODUCTION);
                    }
                    String commitConfigFile = (String)deployment.getParameter("DeploymentCommitConfigFile");
                    if (null!=commitConfigFile){
                        propertyList.add("-StartDeploy_CommitConfigFile");
                        propertyList.add(commitConfigFile);
                    }

                    // The value for this option is the single semicolon-separated string that
                    // follows.
                    propertyList.add("-StartDeploy_CustomDeploymentConfigOptions");

                    // Include the cache settings only when both cache parameters are set
                    if (lscsDeployment.getParameter("cacheArea") != null && lscsDeployment.getParameter("cacheFileList") != null)
                    {
                        // Produces text such as
                        // "cacheArea=c;cacheFileList=l;fileList=f;area=a;Area=a;...", and any
                        // unset parameter is concatenated as the text "null".
                        propertyList.add("cacheArea=" + lscsDeployment.getParameter("cacheArea")
                                + ";cacheFileList=" + lscsDeployment.getParameter("cacheFileList")
                                + ";fileList=" + lscsDeployment.getParameter("fileList")
                                + ";area=" + lscsDeployment.getParameter("area")
                                + ";Area=" + lscsDeployment.getParameter("area")
                                + ";areaFileSystemPath=" + lscsDeployment.getParameter("areaFileSystemPath")
                                + ";targetNode=" + lscsDeployment.getParameter("targetNode")
                                + ";targetArea=" + lscsDeployment.getParameter("targetArea"));
                    }
                    else
                    {
                        propertyList.add("fileList=" + lscsDeployment.getParameter("fileList")
                                + ";area=" + lscsDeployment.getParameter("area")
                                + ";Area=" + lscsDeployment.getParameter("area")
                                + ";areaFileSystemPath=" + lscsDeployment.getParameter("areaFileSystemPath")
                                + ";targetNode=" + lscsDeployment.getParameter("targetNode")
                                + ";targetArea=" + lscsDeployment.getParameter("targetArea"));
                    }
                    // Copies the list into the String[] form that queueAndRunDeployment takes,
                    // keeping order.
                    int count = propertyList.size();
                    String[] args = new String[count];
                    for(int i = 0; i < count; i++) {
                        args[i] = propertyList.get(i);
                    }

                    // A negative task id counts as unset and is passed as an empty string.
                    String externalTaskId = (lscsDeployment.getExternalTaskId() > -1) ? Long.toString(lscsDeployment.getExternalTaskId()) : "";
                    status = com.melvaza.wcm.iwrr.deployment.StartDeployment.queueAndRunDeployment(args,
                            (CSClient)deployment.getParameter("CSCLIENT"), lscsHome, externalTaskId, (String)deployment.getParameter("BranchVpath"));


                    // The integer status returned by the call is converted to the web-service
                    // status enum before mapping.
                    OpenDeployWebService.DeploymentStatus statusEnum = OpenDeployWebService.DeploymentStatus.lookup(status);

                    // Completed maps to SUCCESS and Running to RUNNING; every other status maps to
                    // ERROR.
                    response.setStatusCode(statusEnum.equals(OpenDeployWebService.DeploymentStatus.Completed) ?
                            ServiceResponse.SUCCESS :
                            statusEnum.equals(OpenDeployWebService.DeploymentStatus.Running) ? ServiceResponse.RUNNING : ServiceResponse.ERROR);

                    if (!statusEnum.equals(OpenDeployWebService.DeploymentStatus.Completed) && !statusEnum.equals(OpenDeployWebService.DeploymentStatus.Running))
                    {
                        Properties lscserrorcodes = new Properties();
                        // The error-code messages live next to the properties files in the same
                        // config directory.
                        String propertyFileString = configDirPath.concat("/lscscode.properties");

                        try (FileInputStream codesStream = new FileInputStream(propertyFileString)) {
                            lscserrorcodes.load(codesStream);
                            // getProperty returns null for a code with no entry, so the message
                            // then reads "Deployment Status: null".
                            String errmsg = "LSCS StartDeployment: Error while deploying to LSCS. Deployment Status: " + lscserrorcodes.getProperty(Integer.toString(status)) + " Please look OD/LSCS logs for more details.";
                            response.addMessage(errmsg);
                            mLogger.error(errmsg); 
                        } catch (IOException e) {
                            // A missing or unreadable code file still leaves the ERROR status set
                            // above; only the message changes.
                            mLogger.error("LSCS StartDeployment: Error while reading the lscs status code message from lscscode.properties file.");
                            response.addMessage("Error while deploying to LSCS. Look content center and OD logs for more details.");
                        }
                    }
                }
            }
            catch(Throwable e){
                // Catches Throwable, so an invalid lscs.enabled value, file I/O failures and
                // errors from the deployment call all end as ERROR here.
                response.setStatusCode(ServiceResponse.ERROR);
                String errmsg = "LSCS StartDeployment: Error while deploying to LSCS.  Please look in the ContentCenter logs for more details.";
                response.addMessage(errmsg);
                mLogger.error("LSCS StartDeployment: Error while deploying to LSCS: " + e, e);
            } 
            finally{
                // At debug level the manifest and scratch directory are kept on disk so they can
                // be inspected.
                if (overridemanifestfile != null && !mLogger.isDebugEnabled()){
                    overridemanifestfile.delete();
                }
                // File.delete removes a directory only when it is empty, so the manifest has to be
                // deleted first for this step to succeed.
                if (tmpDir != null && !mLogger.isDebugEnabled()){
                    tmpDir.delete();
                }
            }
        }
        else
        {
            // Reached when the deployment carries no manifest XML; no files are created in this
            // case.
            response.setStatusCode(ServiceResponse.ERROR);
            String errmsg = "Error in startDeployment: Override Manifest File is empty.";
            response.addMessage(errmsg);
            mLogger.error(errmsg);
        }
        return response;
    }
    public Collection<ServiceResponse> startDeployments(final Collection<Deployment> release) {
        return null;
    }

    /**
     * Reads configDirPath/target_plc_lscs.properties, takes the section named by sectionName (or
     * by target if that section is absent), and turns each pair into two list entries, -key and
     * value, ending with the deployment-mode pair; it also sets mDeploymentEnabled from
     * lscs.enabled.
     */
    protected List<String> overrideProperties(String target, String sectionName, String configDirPath)
    {
        String content = null;
        Map<String, String> properties = null;
        ArrayList<String> args = new ArrayList<String>();
        // Reset on every call so that a disabled value from an earlier deployment does not carry
        // over.
        mDeploymentEnabled = true;
        File propertyFile = null;

        // For target "production" this reads "production_plc_lscs.properties".
        String propertyFilePath = configDirPath.concat("/"+ target + "_plc_lscs.properties");
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("LSCS overrideProperties: LSCS properties being read from " + propertyFilePath + "  file.");
        }

        propertyFile = new File(propertyFilePath);
        if (propertyFile.exists()) {
            content = getFileContent(propertyFile);

            if (content != null) {
                // With no branch name no section is read at all, and the result holds only the
                // mode pair.
                if (sectionName != null) {
                    properties = getProperties(target, content, sectionName);
                    if (null == properties) { // fall back to the section named after the target
                        properties = getProperties(target, content, target);
                    }
                }
            }
        }

        if (properties != null && properties.keySet() != null) {

            // Before we process the properties let's look for lscs.enabled, if it is set to false then
            // LSCS will not be run for the requested branch for the requested target.

            if (properties.containsKey(DEPLOYMENT_ENABLED))
            {
                // the value must be true or false, anything else is rejected
                String valStr = properties.get(DEPLOYMENT_ENABLED);
                // An empty value leaves deployment enabled; only true or false, in any case, is
                // accepted otherwise.
                if (valStr != null && !"".equals(valStr)) {
                    if (valStr.compareToIgnoreCase(LSCSServiceImpl.BOOLEAN_TRUE) == 0) {
                        mDeploymentEnabled = true;
                    } else if (valStr.compareToIgnoreCase(LSCSServiceImpl.BOOLEAN_FALSE) == 0) {
                        mDeploymentEnabled = false;
                    }
                    else {
                        // startDeployment's catch reports this as an ERROR response.
                        throw new RuntimeException ("overrideProperties: Property " + DEPLOYMENT_ENABLED
                                + " holds unidentifiable value " + valStr);
                    }
                }
            }

            // Hashtable iteration order is not defined, so option pairs can come out in any order,
            // though each key is always followed by its own value.
            Iterator<String> keyItr = properties.keySet().iterator();

            while (keyItr != null && keyItr.hasNext()) {
                String key = keyItr.next();

                String value = properties.get(key);

                // The enabled key is skipped here case-insensitively, while the check above
                // matched it exactly.
                if (key != null && value != null && !key.equalsIgnoreCase(DEPLOYMENT_ENABLED)) {
                    // Remove lscs. from the property key and pass it on as an option,
                    // i.e. lscs.fileSystemPath becomes -fileSystemPath
                    String tmpKey = key.replaceFirst("lscs.","");
                    // The pattern given to replaceFirst is a regular expression, so its dot
                    // matches any character and only the first match is removed; a key without
                    // that prefix, such as timeout, just becomes -timeout.
                    tmpKey = "-" + tmpKey;
                    args.add(tmpKey.trim());
                    args.add(value.trim());
                }
            }
        }
        // This pair is added even when no file or section was found, so the list is never empty.
        args.add("-StartDeploy_DeploymentMode");
        if(target.compareToIgnoreCase(LSCSServiceImpl.TARGET_DEVELOPMENT) == 0) {
            target = "preview";
        }
        args.add(target);
        return args;
    }

    /**
     * Returns null when the section header is not present, which lets overrideProperties fall back
     * to the target section.
     */
    private Map<String, String> getProperties(String target, String content, String sectionName)
    {
        Map<String,String> properties = null;
        String sectionContent = null;

        sectionContent = searchSection(content,sectionName);
        if (sectionContent != null) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("LSCS getProperties: Overriding LSCS properties from section " + sectionName + 
                        " for deploying content to target " + target + " using property file.");
            }
            // Passing a null key name makes extractPairs return every pair in the section.
            properties=extractPairs(sectionContent,null);
        }

        return properties;
    }

    /**
     * Returns the whole file with every line ended by a single newline, since readLine strips the
     * original terminators; a null file gives an empty string.
     */
    private String getFileContent(File inputFile)
    {
        String content = new String();
        BufferedReader reader = null;


        try {
            if(inputFile != null) {
                reader = new BufferedReader(new FileReader(inputFile));

                String line;
                while((line = reader.readLine()) != null) {
                    content = content.concat(line);
                    content = content.concat(CONSTANT_NEW_LINE_STRING);
                }
                reader.close();
            }
        }
        catch (FileNotFoundException e) {
            // I/O failures are rethrown unchecked and carry only the original message.
            throw new RuntimeException(e.getMessage());
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }

        return content;
    }

    /**
     * Returns the text between the [sectionName] header and the next '['; for
     * "[a]\nx=1\n[b]\ny=2\n" and section "a" it returns "\nx=1", or null when no bracketed header
     * matches.
     */
    private String searchSection(String content, String sectionName)
    {
        if (content== null) return content;
        int index=-1;
        // Each pass searches from the start of the shrinking content, so earlier non-matching
        // occurrences are dropped one at a time.
        while ((index=content.indexOf(sectionName))!=CONSTANT_INVALID_VALUE){
            // A match counts only when the name sits directly between '[' and ']'.
            if ((content.charAt(index-1)==CONSTANT_OPEN_BRACKET)&&(content.charAt(index+sectionName.length())==CONSTANT_CLOSE_BRACKET)){
                content = content.substring(index+sectionName.length()+1);
                break;
            }
            // Skips unbracketed hits such as "prod" inside "[production]", where the character
            // after the name is 'u' rather than ']'.
            content = content.substring(index+sectionName.length()+1);
            index=-1;
        }
        // After a match the loop breaks with index still at the match position, so only a search
        // that found nothing reaches -1 here.
        if(index==CONSTANT_INVALID_VALUE) return null;
        // the section ends where the next section starts
        index = content.indexOf(CONSTANT_OPEN_BRACKET);
        if(index != CONSTANT_INVALID_VALUE){
            // Cutting at index-1 also drops the character just before the next '[', usually the
            // newline; a '[' inside a value ends the section too.
            content = content.substring(0, index-1);
        }
        return content;
    }


    /**
     * Parses key=value lines into a Hashtable; with keyName null it takes every non-blank,
     * non-comment line, otherwise only the first uncommented line that contains keyName.
     */
    private Map extractPairs(String content, String keyName)
    {
        if (content== null) return null;
        // The extra newline ensures the last line is terminated, which the keyName search needs
        // when it looks for the end of a line.
        content = content.concat(CONSTANT_NEW_LINE_STRING);
        Map<String, String> nvPair = new Hashtable<String,String>();
        String[] keyValueStrPair = null ;
        int location = -1;
        int count = 0 ;
        //let's extract the key from the string,
        if (keyName != null) {
            int lastIdx = 0;
            keyValueStrPair = new String[1];
            keyValueStrPair[0] = new String();

            location=0;
            //let's grab the string keyName= and upto next \n

            do{
                if (location==CONSTANT_INVALID_VALUE) break ;

                //Let's get the key name before doing the indexOf
                location=content.indexOf(keyName,location);
                //ok now let's get the whole key value pair substring
                if (location != CONSTANT_INVALID_VALUE) {
                    // lastIndexOf returns -1 when the key is on the first line, so lastIdx+1 still
                    // gives index 0.
                    lastIdx=content.lastIndexOf(CONSTANT_NEW_LINE,location);
                    location=content.indexOf(CONSTANT_NEW_LINE_STRING,lastIdx+1);
                    keyValueStrPair[0] = content.substring(lastIdx+1,location);
                    keyValueStrPair[0] = keyValueStrPair[0].trim();
                }
                else {
                    break;
                }
                //ok we have got the key value pair, is it a comment
            }while(keyValueStrPair[0].charAt(0) == CONSTANT_COMMENT);

            // only a found key counts as a pair
            if (location != CONSTANT_INVALID_VALUE) {
                // count stays 0 when the key was never found, so no pair is parsed.
                count = 1 ;
            }
        }
        else {
            int validStrPairCount = 0;
            //ok let's break the entire string into lines, then further break those lines into name and value pairs later
            keyValueStrPair = content.split(CONSTANT_NEW_LINE_STRING);
            //Now let's loop through and remove entries that are comments and whitespaces
            count = keyValueStrPair.length;

            // Valid lines are moved to the front of the same array, and count is cut down to how
            // many remain.
            for(int j=0;j<count;j++) {
                if (keyValueStrPair[j] != null) {
                    if((keyValueStrPair[j].trim().length() > 0) && (keyValueStrPair[j].trim().charAt(0) != CONSTANT_COMMENT)){
                        keyValueStrPair[validStrPairCount++] = keyValueStrPair[j].trim();
                    }
                }
            }
            count = validStrPairCount;
        }
        if (keyValueStrPair != null && keyValueStrPair.length > 0) {
            for (int i=0; i< count; i++) {
                // Only the first '=' splits the line, so "a=b=c" gives key "a" and value "b=c";
                // lines without '=' are ignored.
                location = keyValueStrPair[i].indexOf(CONSTANT_EQUAL);
                if (location != CONSTANT_INVALID_VALUE) {
                    String keyStr = keyValueStrPair[i].substring(0,location);
                    String valStr = keyValueStrPair[i].substring(location+1,keyValueStrPair[i].length());
                    if (keyStr != null && valStr != null) {
                        // A duplicate key replaces the earlier value, so the last occurrence in
                        // the section wins.
                        nvPair.put(keyStr.trim(), valStr.trim());
                    }
                }
            }
        }
        return nvPair;
    }

     /**
      * Should be set before deployments run, because startDeployment builds the config directory
      * from this value.
      */
     public void setLscsDirPath (String relativePath){
            this.mLscsDirPath = relativePath;
     }

     public String getLscsDirPath() {
            return this.mLscsDirPath;
     }
     public void setOdHome(String odHome){
         // A null argument is ignored, which leaves the previous value or the empty default.
         if (odHome != null){
             this.mOdHome = odHome;
         }
     }
     public String getOdHome(){
       return this.mOdHome;
     }
}
