package com.melvaza.livesite.iw.portlet;

import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.ccstd.portal.GetMyModifiedContentCommand;
import com.melvaza.ui.teamsite.filesys.context.FileContext;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * invokes the command to get the list of files modified by the specified user
 * and then uses the business site to generate the back-end site beans.
 */
public class LiveSiteMyModifiedContentCommand extends GetMyModifiedContentCommand
{
  protected final Log mLogger = LogFactory.getLog(getClass());

  /**
   * standard constructor.
   * 
   * @param params
   *          Java Bean config parameters
   */
  public LiveSiteMyModifiedContentCommand(CommandParameters params)
  {
    super(params);
  }

  /**
   * Command specific part of the Command execution is invoked by execute()
   * method. Implement the Command logic within this method.
   * 
   * @param contextSet
   *          The ContextSet instance that contains Contextes to carry the input
   *          data and collect output data
   * @return FORWARD_SUCCESS when the command has been successfully executed or
   *         FORWARD_ERROR when any error occurred. You could use any other
   *         command forward as well.
   */
  @Override
  public CommandForward execute(ContextSet contextSet)
  {
    CommandForward forward = null;
    try
    {
      forward = super.execute(contextSet);
      // An error from the superclass is passed through unchanged.
      if (CommandForward.ERROR.equals(forward))
      {
        return forward;
      }
      // Without the license, the superclass forward is renamed rather than replaced. For example,
      // a forward named n becomes default_n, and no site beans are built.
      if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
      {
      	return new CommandForward("default_" + forward.getName());
      }
      // Site page beans are built only for SUCCESS. Any other forward is returned as is.
      if (CommandForward.SUCCESS.equals(forward))
      {
        LiveSiteContext context = LiveSiteContext.getInstance(contextSet);
        FileContext fileContext = (FileContext) contextSet.getContext(FileContext.class);
        SitePagesBean[] sitePagesBeans = context.getBusinessSite().getSitePagesBeans(
            fileContext.getFiles());
        // The beans are exposed to the view as the request attribute "sitePagesBeans".
        context.getScope().getRequestScope().setAttribute("", "sitePagesBeans", sitePagesBeans);
      }
      return forward;
    }
    catch (Exception e)
    {
      // Every exception, including those from the superclass, is logged and turned into ERROR
      // instead of propagating.
      mLogger.error("Unable to calculate site resources.", e);
      return CommandForward.ERROR;
    }
  }
}
