/*
 * Creates localized copies of EU form message files, which are simple files with a non-null
 * IsEstudio extended attribute value and a LiveSite Type of form-messages. canHandle offers the
 * command only for such a file on a branch that the branch config provider reports as
 * G11N-enabled. execute collects the qualifying files from the selected paths and maps each one to
 * the requested translation locales. It sends that map to an EU form rendition processor in a
 * single request and records the response as success and failure entries in the results context.
 * With no translation locales it falls back to the parent's localize behaviour.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.euform.EUFormRenditionException;
import com.melvaza.livesite.euform.EUFormRenditionProcessor;
import com.melvaza.livesite.euform.EUFormRenditionProcessorFactory;
import com.melvaza.livesite.euform.EUFormRenditionRequest;
import com.melvaza.livesite.euform.EUFormRenditionResponse;
import com.melvaza.sharedutils100.TUserMessage;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.context.LocaleContext;
import com.melvaza.ui.formspub.teamsite.CreateLocalizedFilesCommand;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentFileContext;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;
import com.melvaza.ui.teamsite.filesys.context.VPathContext;
import com.melvaza.ui.teamsite.g11n.ResultsContext;
import com.melvaza.ui.teamsite.g11n.TranslationContext;
import com.melvaza.ui.teamsite.g11n.TranslationMessageContext;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderFactory;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderIfc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This command is based on CreateLocalizedFilesCommand.
 * It creates localized copies of EU form message files.
 */
@SuppressWarnings("serial")
public class EUFormLocalizeCommand extends CreateLocalizedFilesCommand
{
   private static final Log LOGGER = LogFactory.getLog(EUFormLocalizeCommand.class);


   /**
    * When no object is passed, the current file from the context is checked instead. Any exception
    * during the checks is logged and answered with CANTHANDLE rather than thrown to the caller.
    */
   public CommandForward canHandle(final ContextSet contextSet, Object currentObject) {
      try
      {
         CSClientContext clientCtx = (CSClientContext) contextSet.getContext(CSClientContext.class);
         CSClient csClient = clientCtx.getCSClient();
         if (currentObject == null)
         {
            CurrentFileContext cnCtx = (CurrentFileContext) contextSet.getContext(CurrentFileContext.class, true);
            currentObject = cnCtx.getCurrentFile();
         }

         BranchConfigProviderIfc blc = BranchConfigProviderFactory.getProvider();
         /*
          * only EU form message files on G11N-enabled branches are handled.
          */
         if (currentObject instanceof CSSimpleFile && isEUFormMessageFile((CSSimpleFile) currentObject))
         {
            CSSimpleFile messageFile = (CSSimpleFile) currentObject;
            // The branch is looked up from the file's own path, so the G11N check applies to the
            // branch the file lives on.
            CSBranch branch = csClient.getBranch(messageFile.getVPath().getBranch(), true);
            if (blc.isG11NEnabled(csClient, branch))
            {
               return CommandForward.SUCCESS;
            }
         }
      }
      catch (Exception e)
      {
         LOGGER.error("Failed to check", e);
      }
      return Command.CANTHANDLE;
   }

   @SuppressWarnings("unchecked")
   @Override
   public CommandForward execute(ContextSet contextSet) throws Exception
   {
      TranslationContext localeCtx = (TranslationContext) contextSet.getContext(TranslationContext.class);
      // A missing translation context and an empty locale list both take the parent's path at the
      // end of this method.
      if (localeCtx != null && localeCtx.getTranslationLocales().size() != 0)
      {
         VPathContext filesCtx = (VPathContext) contextSet.getContext(VPathContext.class);
         CSClientContext clientCtx = (CSClientContext) contextSet.getContext(CSClientContext.class);
         ResultsContext resultsCtx = (ResultsContext) contextSet.getContext(ResultsContext.class, true);
         ErrorContext errorCtx = (ErrorContext) contextSet.getContext(ErrorContext.class);

         CSClient client = clientCtx.getCSClient();
         CSVPath[] files = filesCtx.getVPaths();
         List<CSVPath> filesNeedingProcessing = new ArrayList<CSVPath>(Arrays.asList(files));
         EUFormRenditionProcessor euFormRenditionHelper = EUFormRenditionProcessorFactory.getInstance(client);
         List<CSSimpleFile> filesToLocalize = new ArrayList<CSSimpleFile>();
         EUFormRenditionResponse response = null;

         List<Locale> locales = localeCtx.getTranslationLocales();

         // Keys are the master message files, and each one gets its own copy of the full locale
         // list. For example, files A and B with locales fr and de give {A: {fr, de}, B: {fr,
         // de}}.
         Map<CSSimpleFile, Set<Locale>> masterFileLocalesMap = new HashMap<CSSimpleFile, Set<Locale>>();

         for (CSVPath path : filesNeedingProcessing)
         {
            // A path that resolves to null or to anything other than a simple file is skipped with
            // no result entry. The same goes for a simple file that is not an EU form message
            // file.
            CSFile file = client.getFile(path);
            // kind 1 is a simple file
            if (file != null && file.getKind() == 1)
            {
               CSSimpleFile formFile = (CSSimpleFile) file;
               if (isEUFormMessageFile(formFile))
               {
                  filesToLocalize.add(formFile);
                  masterFileLocalesMap.put(formFile, new HashSet<Locale>(locales));
               }

            }
         }

         /*
          * construct EUFormRenditionRequest with this information
          */
         if (filesToLocalize.size() > 0)
         {
            EUFormRenditionRequest eufromRenditionRequest = new EUFormRenditionRequest();

            try {
               /*
                * call api to localize message files
                */
               eufromRenditionRequest.setMasterFileLocalesMap(masterFileLocalesMap);
               response = euFormRenditionHelper.createLocalizedEUFormMessageFiles(eufromRenditionRequest);

            } catch (EUFormRenditionException e) {
               // A rendition failure aborts the whole request: one error message is added and
               // ERROR is returned, and no per-file results are recorded.
               LOGGER.error("EuformLocalizeCommand: failed to localize the euform message files due to error " + e.getMessage() ,e );
               TUserMessage tum = new TUserMessage("livesite.localize.error", "com.melvaza.livesite.common");
               errorCtx.addError(tum,e);
               return CommandForward.ERROR;

            }

            /*
             * Iterate over the response and record success and failure results appropriately if any
             */
            List<CSVPath> renditionedFileList = response.getRenditionVpathList();
            // Failures are keyed by locale, not by file. Continuing the example, if only the fr
            // copy of A failed, the map is {fr: [A]} and yields one failure entry for A tagged fr.
            Map<Locale,List<CSVPath>> failedMasterVPathLocaleMap = response.getFailedMasterVPathLocaleMap();

            // Each localized copy listed in the response becomes one success entry.
            for (CSVPath vpath : renditionedFileList)
            {
               resultsCtx.addSuccessResult(vpath);
            }
            // A null or empty failure map adds no failure entries.
            if (failedMasterVPathLocaleMap != null && failedMasterVPathLocaleMap.size() > 0)
            {

               Set<Locale> localeSet = failedMasterVPathLocaleMap.keySet();
               for (Locale locale : localeSet)
               {
                  List<CSVPath> failedVPathList = failedMasterVPathLocaleMap.get(locale);

                  for (CSVPath failedVPath : failedVPathList)
                  {
                     resultsCtx.addFailureResult(new TUserMessage("livesite.localize.file.error",
                           "com.melvaza.livesite.common"), failedVPath.toString(), locale);

                  }

               }
            }

         }

         // SUCCESS is returned even when some copies failed or no file qualified; failures show up
         // only as entries in the results context.
         return CommandForward.SUCCESS;
      }
      else
      {
         return super.execute(contextSet);
      }

   }

   /**
    * Lists the contexts this command declares it needs. Each is given by class, and the
    * disabled-locales translation message context is also given by name.
    */
   public CommandContextDescriptor[] getNeededContexts()
   {
      return new CommandContextDescriptor[] { new CommandContextDescriptor(CSClientContext.class),
            new CommandContextDescriptor(CurrentNodeContext.class), new CommandContextDescriptor(VPathContext.class),
            new CommandContextDescriptor(ResultsContext.class),
            new CommandContextDescriptor(TranslationContext.class),
            new CommandContextDescriptor(TranslationMessageContext.class, "disabledLocales"),
            new CommandContextDescriptor(LocaleContext.class) };
   }
   
   /**
    * Method to check if the path is an euform message file
    * 
    * @param messageFile - the messageFile whose path will be checked
    *           
    * @return - true if the path is a euform message file, false otherwise
    * 
    * @throws CSException
    */
  private boolean isEUFormMessageFile(final CSSimpleFile messageFile) throws CSException {
     boolean isMessageFile = false;

     CSExtendedAttribute isEstudioEA = messageFile.getExtendedAttribute("TeamSite/LiveSite/IsEstudio");
     CSExtendedAttribute liveSiteTypeEA = messageFile.getExtendedAttribute("TeamSite/LiveSite/Type");

     // Any non-null IsEstudio value qualifies, because its content is not parsed as a boolean.
     // Calling equals on the literal keeps a null Type value from matching.
     if (isEstudioEA.getValue() != null
         && "form-messages".equals(liveSiteTypeEA.getValue())
         ) {
        isMessageFile = true;
     }

     return isMessageFile;
  }

}
