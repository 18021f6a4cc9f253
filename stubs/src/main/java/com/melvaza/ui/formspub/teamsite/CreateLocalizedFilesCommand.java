/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.formspub.teamsite;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.sharedutils100.TUserMessage;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.context.VPathContext;
import com.melvaza.ui.teamsite.g11n.GlobalizationHelper;
import com.melvaza.ui.teamsite.g11n.LocalizeBaseCommand;
import com.melvaza.ui.teamsite.g11n.ResultsContext;
import com.melvaza.ui.teamsite.g11n.TranslationContext;
import com.melvaza.ui.teamsite.g11n.naming.Schemes;

import java.util.List;
import java.util.Locale;

/**
 * Makes a rendition of each selected file in each chosen locale, beside the master (see
 * {@link Schemes}). With no locale chosen yet it forwards to "prompt_for_locales".
 */
public class CreateLocalizedFilesCommand extends LocalizeBaseCommand
{
    public static final CommandForward PROMPT_FOR_LOCALES = new CommandForward("prompt_for_locales");

    public CreateLocalizedFilesCommand()
    {
    }

    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        List<Locale> locales = contextSet.getContext(TranslationContext.class).getTranslationLocales();
        if (locales.isEmpty())
        {
            return PROMPT_FOR_LOCALES;
        }
        CSClient client = contextSet.getContext(CSClientContext.class).getCSClient();
        ResultsContext results = contextSet.getContext(ResultsContext.class);
        GlobalizationHelper helper = GlobalizationHelper.getInstance(client);
        for (CSVPath vpath : contextSet.getContext(VPathContext.class).getVPaths())
        {
            for (Locale locale : locales)
            {
                CSVPath rendition = Schemes.getLocaleRenditionVpathByFile(vpath, locale);
                try
                {
                    helper.createLocalizedFile(vpath, locale, rendition);
                    results.addSuccessResult(rendition);
                }
                catch (CSException e)
                {
                    results.addFailureResult(new TUserMessage(e.getMessage(), null), vpath.toString(), locale);
                }
            }
        }
        return results.getFailureData().isEmpty() ? SUCCESS : ERROR;
    }
}
