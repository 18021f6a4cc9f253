/*
 * Command-line tool that takes a workarea vpath and an optional locale, asks the experience-center
 * service to recover the tracker JSON for that workarea, and prints the outcome to standard
 * output. main reads args[0] either as a help option (-help, ?, -helpG11) or as a workarea vpath.
 * Once args[0] is non-empty, main first initializes LiveSiteContext from the lsconfig.dir system
 * property and stores its CSClient in the static client field, which the later service calls
 * receive. For a vpath, args[1] must be in the workarea's locale set before persistTrackingInfoCLT
 * runs, and showHelp prints the text for each option.
 */
package com.melvaza.livesite.tools;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.experiencecenter.impl.ECCLTServiceImpl;
import com.melvaza.livesite.experiencecenter.service.ECCLTService;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class RecoverECTracker {

    /**
     * 
     * CSClient
     */
    private static CSClient client;

    /**
     * Constructor
     */
    private RecoverECTracker(){};

    /**
     * Main method
     *
     *
     * @param args String[]
     * @throws CSException
     *
     */
   
    public static void main(String[] args)
                        throws CSException {
        // With no arguments, only usage hints are printed and nothing is initialized.
        if( args.length == 0) {
            System.out.println("Please provide workarea path and locale as input parameter");
            System.out.println("Please add -help or ? to know more about the utility");
            System.out.println("Please add -helpG11 to know more about the supported locale for the workArea");
        } else {
            String waPath = args[0];
            // An empty first argument falls through with no output and no context initialization.
            if(!StringUtils.isEmpty(waPath)){
                ECCLTServiceImpl impl = new ECCLTServiceImpl();
                System.out.println("WorkArea VPath:"+waPath);
                // The system property is read and printed as is and then passed to
                // LiveSiteContext.init, even when it is unset and prints as null.
                String configDir = System.getProperty("lsconfig.dir");
                System.out.println("config dir:"+configDir);
                LiveSiteContext.init(configDir, Boolean.TRUE);
                LiveSiteContext context = LiveSiteContext.getInstance();
                // The context is set up before the option checks, so the help options also go
                // through initialization.
                client = context.getCSClient();
                // Option matching in main is exact and case-sensitive, so an argument such as
                // -HELP is handled as a workarea vpath.
                if(StringUtils.equals(waPath,"-help")){
                    showHelp(waPath,null);
                }else if(StringUtils.equals(waPath,"?")){
                    showHelp(waPath,null);
                }else if(StringUtils.equals(waPath,"-helpG11")){
                    // the workarea follows the option
                    if(args.length > 1){
                        // For this option, args[1] is the workarea vpath, not a locale.
                        Set<String> getAllWorkareaLocales = ((ECCLTService) impl).getWorkAreaLocales(client,
                                args[1], Boolean.FALSE);
                        showHelp(waPath, getAllWorkareaLocales);
                    }else{
                        System.out.println("Please provide workarea path after -helpG11");
                    }
                }else{
                    // Any other first argument is taken as a workarea vpath, and its branch name
                    // is printed before any service call.
                    CSVPath vpath = new CSVPath(waPath);
                    System.out.println("Branch Name:"+vpath.getBranch().getName());
                    // With a single argument the locale stays empty, and recovery then goes ahead
                    // only if the returned set contains that empty name.
                    String localeName = "";
                    if(args.length > 1 ){
                        localeName = args[1];
                    }
                    System.out.println("localeName:"+localeName);
                    Set<String> getAllWorkareaLocales = ((ECCLTService) impl).getWorkAreaLocales(client, waPath, Boolean.FALSE);
                    System.out.println("Locale supported:"+getAllWorkareaLocales.toString());
                    // An empty locale set fails this check whatever locale is given, and otherwise
                    // the locale must be contained in the set.
                    if(getAllWorkareaLocales.isEmpty() || !getAllWorkareaLocales.contains(localeName)){
                        System.out.println("Locale not supported:");
                        System.out.println("supported locales are :"+getAllWorkareaLocales.toString());
                    }else{
                        // The boolean result is only printed, and main returns normally either
                        // way.
                        boolean recStatus = ((ECCLTService) impl).persistTrackingInfoCLT(client, waPath, Boolean.FALSE, localeName);
                        System.out.println(recStatus?"Tracker Json file recovered Successfully":"Unable to recover the tracker Json file");
                    }
                }
            }
        }
    }

    /**
     *
     *@param waPath String
     *@param localeSet Set<String>
     */
    private static void showHelp(String waPath, Set<String> localeSet){
        // "-help" is matched ignoring case here, while the other options are matched exactly.
        if (StringUtils.equalsIgnoreCase(waPath, "-help")) {
            System.out.println("<WORKAREA_VAPTH>  <LOCALE> - empty is for all master and non localized sites");
            System.out.println("VPath example is ://<serverName>/default/main/<projectName>/WORKAREA/default");
        }else if (StringUtils.equals(waPath, "?")) {
            System.out.println("<WORKAREA_VAPTH>  <LOCALE> - empty is for all master and non localized sites");
            System.out.println("VPath example is ://<serverName>/default/main/<projectName>/WORKAREA/default");
            System.out.println("To find supported Locale use the command -helpG11");
        }else if(StringUtils.equals(waPath, "-helpG11")){
            // localeSet must be non-null for this option, and main passes the set returned by
            // getWorkAreaLocales.
            System.out.println("all supported locales are:"+localeSet.toString());
        }else{
            System.out.println("Help not supported");
        }
    }
}
