/*
 * Command-line entry point that migrates dependency data for one workarea or for every branch of
 * every store not excluded by configuration. After parsing options it initialises the LiveSite
 * context from the lsconfig.dir system property and takes its CS client. Workarea mode runs DCR
 * and then SitePub migration inline. Store mode updates template dependencies once, starts one
 * StoreMigrator thread per store and joins them all. Exceptions reaching main are logged, and the
 * process exits with status -1.
 */
package com.melvaza.livesite.tools.migration.dependency;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSStore;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.business.BusinessDependencyService;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.ui.formspub.tools.migration.dependency.WorkAreaMigrator;
import com.melvaza.ui.teamsite.tools.migration.MigrationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MigrateOldDependency
{
	private static Log logger = LogFactory.getLog(MigrateOldDependency.class);

	private static final String MIGRATE_SITES_OPTION_ID = "s";
	private static final String MIGRATE_SITES_SKIP_DCR_OPTION_ID = "n";
	private static final String MIGRATE_WORKAREA_OPTION_ID = "w";

	private MigrateOldDependency()
	{
	}

	public static void main(String[] args)
	{
		org.apache.commons.cli.Options opt = new org.apache.commons.cli.Options();

		// Options to the migration tool
		opt.addOption("h", "help", false, "Print help for this application");
		opt.addOption(MIGRATE_WORKAREA_OPTION_ID, "workarea", true, "Migrates a given workarea <vpath> for all content");
		opt.addOption(MIGRATE_SITES_OPTION_ID, "stores", false, "Migrates all sites across all stores");
		opt.addOption(MIGRATE_SITES_SKIP_DCR_OPTION_ID, "noDcr", false, "no DCR migration for sites");

		BasicParser parser = new BasicParser();
		CommandLine cl = null;
		try
		{
			// parse the command line arguments
			cl = parser.parse(opt, args);
		}
		catch (ParseException e)
		{
			System.out.println("Error parsing command line options");
			e.printStackTrace();
			System.exit(-1);
		}

		if(cl.hasOption('h') || args.length == 0)
		{
			HelpFormatter f = new HelpFormatter();

			f.printHelp("OptionsTip", opt);

			System.exit(0);
		}

		// The noDcr flag applies to both modes; in store mode it is passed down to each branch
		// worker.
		boolean skipDcr = cl.hasOption(MIGRATE_SITES_SKIP_DCR_OPTION_ID);

		logger.info("Starting migration tool ......");
		try
		{

			// Loading configuration first makes a bad factory.config.file fail before any context
			// or migration work starts.
			CSUtil csUtil = CSUtil.getInstance();

			String configdir = System.getProperty("lsconfig.dir");
			// The context is initialised here before getInstance, and Worker objects built later
			// call LiveSiteContext.getInstance and share it.
			LiveSiteContext.init(configdir, true);
			LiveSiteContext context = LiveSiteContext.getInstance();
			CSClient client = context.getCSClient();
			logger.info("Obtained Initial CS Client Sucessfully......");

			// The workarea option takes precedence; without it store mode runs even if the stores
			// flag was not given, for example with only -n.
			if(cl.hasOption(MIGRATE_WORKAREA_OPTION_ID))
			{
				//Migrating a workarea - Call workarea migrator
				logger.info("Migrate workarea option is selected");
				CSVPath argVPath = new CSVPath(cl.getOptionValue(MIGRATE_WORKAREA_OPTION_ID));
				WorkAreaMigrator waMigrator = new WorkAreaMigrator(client);
				List<MigrationException> errors = Collections.emptyList();

				if(skipDcr)
				{
					logger.info("DCR migration skipped");
				}
				else
				{
					errors = waMigrator.migrateWorkArea(argVPath);
				}

				// SitePub migration runs only when DCR produced no errors; with noDcr the list
				// stays empty, so SitePub always runs.
				if(errors.isEmpty())
				{
					logger.info("Running SitePub migration");
					BusinessDependencyService bService = new BusinessDependencyService(context);
					// The vpath must resolve to a file inside a workarea, because the area is cast
					// to CSWorkarea; migration then starts at the workarea root, not at the given
					// path.
					CSWorkarea wa = (CSWorkarea) (client.getFile(argVPath).getArea());
					bService.migrateWorkarea(wa.getRootDir());
				}

				for(MigrationException error : errors)
				{
					logger.error("Failed file : " + error.getVpath(), error);
				}

			}
			else
			{
				logger.info("Migrate sites option is selected");
				// migrating sites across all stores
				String excludeStoresStr = csUtil.getProperty("exclude.stores","");
				// Store names are matched exactly, so the value "a, b" excludes "a" and " b" with
				// its leading space.
				String[] excludeStores = excludeStoresStr != null ? excludeStoresStr.split(",") : null;
				List<String> listOfExcludedStores = new ArrayList<String> ();
				if(excludeStores!=null && excludeStores.length > 0) {
					listOfExcludedStores.addAll(Arrays.asList(excludeStores));
				}
				
				BusinessPage bPage = new BusinessPage(context);
				bPage.updateTemplateDependencies();
				
				CSStore[] stores = client.getRoot().getStores();
				LinkedList<StoreMigrator> listOfMigratorThreads = new LinkedList<StoreMigrator>();
				for (int i=0; stores!=null && i < stores.length; i++)
				{
					if(listOfExcludedStores.contains(stores[i].getName())) {
						logger.info("Excluding store: "+stores[i].getName()+", from migration...");
						continue;
					}
					logger.info("Processing Store :: "+stores[i].getName());
					StoreMigrator storeMigratorThread = new StoreMigrator(stores[i], skipDcr);
					listOfMigratorThreads.add(storeMigratorThread);
					// process starts the thread at once, so stores migrate concurrently, each with
					// its own pool; 3 stores with threadpool.size 10 allow up to 30 branch workers
					// at a time.
					storeMigratorThread.process();
				}
				// Waits for every store; errors inside store threads are logged there, not
				// rethrown here.
				while(listOfMigratorThreads.size()>0) {
					StoreMigrator storeMigratorThread = listOfMigratorThreads.removeFirst();
					storeMigratorThread.join();
				}
				logger.info("Migration execution done. Check logs for any errors.");
			}
		}
		catch(Exception e)
		{
            logger.error("Error while migrating", e);
            System.exit(-1);
		}
	}
}
