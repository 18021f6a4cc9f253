/*
 * Runs the site validators over a work area, a branch or a whole store and prints a plain-text
 * report of the outcome. Each validate method collects ValidationException results from
 * WorkAreaSiteValidator, BranchSiteValidator or StoreSiteValidator. It then writes one summary
 * line for the target, followed by one line per error, through report. Output goes to System.out
 * until setReportFile or setReportPrintStream replaces the stream. The class keeps the file stream
 * it opened so it can close that stream when it is replaced.
 */
package com.melvaza.livesite.tools.validation;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSStore;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.ui.teamsite.tools.validation.ValidationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SitesValidator
{
    // Puts each report field on its own indented line
    public static final String SPACER = "\n        ";
    // The file prefix and vpath prefix used in printing errors
    public static final String FILE = SPACER + "file: ";
    public static final String VPATH = SPACER + "vpath: ";
    public static final String WORKAREA = SPACER + "workarea: ";
    public static final String BRANCH = SPACER + "branch: ";
    public static final String STORE = SPACER + "store: ";
    public static final String RESULT = SPACER + "result: ";
    public static final String SUCCESS = "success: no errors";
    public static final String FAILED = "failed: ";
    public static final String SKIPPED = "skipped: ";
    
    private static final Log LOGGER = LogFactory.getLog(SitesValidator.class);
    
    private LiveSiteContext liveSiteContext;
    private CSClient client;
    /**
     * Destination of every report line; defaults to standard output, which is never closed here.
     */
    private PrintStream report = System.out;
    // The stream opened by setReportFile, closed when the report stream is replaced
    private PrintStream fileReport;
    
    public SitesValidator(LiveSiteContext liveSiteContext) {
        this.liveSiteContext = liveSiteContext;
        this.client = this.liveSiteContext.getCSClient();
    }

    /**
    * Validate the Dependencies or Associations defined in Site File of LiveSite site in Work Area
    * @param vpath - VPATH of the Work Area
    * @see com.melvaza.livesite.tools.validation.LiveSiteValidator#validate(com.melvaza.cssdk.filesys.CSDir)
    */
    public void validateWorkArea(CSVPath vpath)    
    {
        List<ValidationException> errors =
            new ArrayList<ValidationException>();
        // Set when the validator throws, so the target is reported as failed even though no errors
        // were collected; the exception message line is then followed by a line ending in failed:
        // 0 errors.
        boolean hasError = false;

        WorkAreaSiteValidator validator = new WorkAreaSiteValidator(client);
        try
        {
            errors.addAll(validator.validateWorkArea(vpath));
        }
        catch (Exception e)
        {
            LOGGER.error("Error validating " + vpath +
                " using " + validator.getClass().getName(), e);
            report(WORKAREA, vpath, e.getMessage());
            hasError = true;
        }

        if (errors.size() == 0 && !hasError)
        {
            report(WORKAREA, vpath, SUCCESS);
        }
        else
        {
            report(WORKAREA, vpath, FAILED + errors.size() + " errors.");
            for (ValidationException error: errors)
            {
                report(FILE, error.getVpath(), error.getMessage());
            }
        }
    }
    /**
     * Validate the Dependencies or Associations defined in Site File of LiveSite site in Branch
     * @param vpath - VPATH of the Branch
     */
    public void validateBranch(CSVPath vpath)
        throws Exception
    {
        List<ValidationException> errors =
            new ArrayList<ValidationException>();
        boolean hasError = false;
        // Looking up the branch is outside the try, so a failure here propagates to the caller
        // instead of being reported.
        CSBranch branch = client.getBranch(vpath.getBranch(), false);
        BranchSiteValidator validator = new BranchSiteValidator(branch);
        try
        {
            errors.addAll(validator.validate());
        }
        catch (Exception e)
        {
            LOGGER.error("Error validating " + vpath +
                " using " + validator.getClass().getName(), e);
            report(BRANCH, vpath, e.getMessage());
            hasError = true;
        }

        if (errors.size() == 0 && !hasError)
        {
            report(BRANCH, vpath, SUCCESS);
        }
        else
        {
            report(BRANCH, vpath, FAILED + errors.size() + " errors.");
            for (ValidationException error: errors)
            {
                report(FILE, error.getVpath(), error.getMessage());
            }
        }
    }
    /**
     * Validate the Dependencies or Associations defined in Site File of LiveSite site in all branches of the Store.
     * @param vpath - VPATH of the Store
     */
    public void validateStore(CSVPath vpath)
    	throws Exception
    {
        List<ValidationException> errors =
            new ArrayList<ValidationException>();
        boolean hasError = false;
        // As in validateBranch, a failure to get the store is thrown rather than reported.
        CSStore store = client.getStore(vpath, false);
        StoreSiteValidator validator = new StoreSiteValidator(store);
        try
        {
            errors.addAll(validator.validate());
        }
        catch (Exception e)
        {
            LOGGER.error("Error validating " + vpath +
                " using " + validator.getClass().getName(), e);
            report(STORE, vpath, e.getMessage());
            hasError = true;
        }

        if (errors.size() == 0 && !hasError)
        {
            report(STORE, vpath, SUCCESS);
        }
        else
        {
            report(STORE, vpath, FAILED + errors.size() + " errors.");
            for (ValidationException error: errors)
            {
                report(FILE, error.getVpath(), error.getMessage());
            }
        }
    }
    /**
     * Builds a multi-line entry. For example, report(WORKAREA, v, SUCCESS) prints a line break and
     * eight spaces with workarea:, then the same break with vpath: and v, then the break with
     * result: success: no errors. The message is also returned.
     */
    public String report(String type, CSVPath vpath, String result)
    {
        String message = type + VPATH + vpath + RESULT + result;
        report(message);
        return message;
    }

    public void report(String message)
    {
        report.println(message);
    }

    /**
     * The new stream is installed before fileReport is updated, so setReportPrintStream still sees
     * the previous file stream and closes it; a FileNotFoundException leaves the current stream
     * unchanged.
     */
    public void setReportFile(String filePath)
        throws FileNotFoundException
    {
        File outputFile = new File(filePath);
        PrintStream filePrintStream =
            new PrintStream(new FileOutputStream(outputFile));
        setReportPrintStream(filePrintStream);
        fileReport = filePrintStream;
    }

    /**
     * Closes the stream opened by setReportFile unless it is the one being installed; streams
     * supplied directly by a caller are never closed here.
     */
    public void setReportPrintStream(PrintStream pSteam)
    {
        if (fileReport != null && fileReport != pSteam)
        {
            fileReport.close();
            fileReport = null;
        }
        this.report = pSteam;
    }
}
