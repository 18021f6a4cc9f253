/*
 * Command-line entry point that parses the report, workarea, branch and store options, initialises
 * LiveSiteContext from the lsconfig.dir system property and hands each given vpath to a
 * SitesValidator. With no arguments or with -h it only prints help.
 */
package com.melvaza.livesite.tools.validation;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.tools.migration.dependency.CSUtil;

import java.io.FileNotFoundException;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Command line tool that retrieves folders and calls the appropriate
 * validator.
 * 
 */

public final class SitesValidatorClt
{
    private SitesValidatorClt()
    {
    }

    /**
     * The main entry point for the application.
     * @param args The command line arguments.
     */
    public static void main(String[] args)
        throws Exception
    {
        Options opt = new Options();

        opt.addOption("h", "help", false, "Print help for this application");
        opt.addOption("r", "report", true, "The file to output report to");
        opt.addOption("w", "workarea", true, "The vpath of a workarea");
        opt.addOption("b", "branch", true, "The vpath of a branch");
        opt.addOption("s", "store", true, "The vpath of a store");

        BasicParser parser = new BasicParser();
        CommandLine cl = null;
        try
        {
            cl = parser.parse(opt, args);
        }
        catch (ParseException e)
        {
            System.out.println("Error parsing command line options");
            e.printStackTrace();
            // Exits with status -1, so cl is never used while still null.
            System.exit(-1);
        }

        if (cl.hasOption('h') || (args.length == 0))
        {
            HelpFormatter f = new HelpFormatter();
            f.printHelp("OptionsTip", opt);
        }
        else
        {
            CSUtil.getInstance();
            // If the property is unset, null is passed to LiveSiteContext.init.
            String configdir = System.getProperty("lsconfig.dir");
            LiveSiteContext.init(configdir, true);
            LiveSiteContext context = LiveSiteContext.getInstance();

            SitesValidator sitesValidator = new SitesValidator(context);

            // The report file is set before any validation so that every report line goes to it;
            // an unwritable path ends the program with status -1.
            String reportFilePath = cl.getOptionValue("r");
            if (reportFilePath != null)
            {
                try
                {
                    sitesValidator.setReportFile(reportFilePath);
                }
                catch (FileNotFoundException e)
                {
                    System.out.println("Error report file: " +
                        reportFilePath + " is not writable.");
                    e.printStackTrace();
                    System.exit(-1);
                }
            }

            // The options are independent: any combination can be given, and they run in the order
            // workarea, branch, store, all writing to the same report. An exception from
            // validateBranch or validateStore leaves main and skips the later options.
            if (cl.hasOption("w"))
            {
                String workareaVpath = cl.getOptionValue("w");
                sitesValidator.validateWorkArea(
                    new CSVPath(workareaVpath));
            }
            if (cl.hasOption("b"))
            {
                String branchVpath = cl.getOptionValue("b");
                sitesValidator.validateBranch(
                    new CSVPath(branchVpath));
            }
            if (cl.hasOption("s"))
            {
                String storeVpath = cl.getOptionValue("s");
                sitesValidator.validateStore(
                    new CSVPath(storeVpath));
            }
        }
    }
}
