package com.melvaza.livesite.iw.portlet;

import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.ccstd.portal.GetMyWorkareaCommand;
import com.melvaza.ui.teamsite.filesys.context.AreaContext;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LiveSiteMyWorkareaCommand extends GetMyWorkareaCommand
{
  protected final Log mLogger = LogFactory.getLog(getClass());

  /**
   * Standard constructor.
   * 
   * @param params
   *          the params.
   */
  public LiveSiteMyWorkareaCommand(CommandParameters params)
  {
    super(params);
  }

  /**
   * Getter method for the descriptors of the contexts that this command needs as
   * resource. Delegates to the superclass.
   * 
   * @return the needed context descriptors.
   */
  @Override
  public CommandContextDescriptor[] getNeededContexts()
  {
    return super.getNeededContexts();
  }

  /**
   * Command specific part of the Command execution is invoked by execute() method. Implement the
   * Command logic within this method.
   * 
   * @param contextSet
   *          The ContextSet instance that contains Contextes to carry the input data and collect
   *          output data
   * @return FORWARD_SUCCESS when the command has been successfully executed or FORWARD_ERROR when
   *         any error occurred. You could use any other command forward as well.
   * @throws Exception
   *           on an error
   */
  @Override
  public CommandForward execute(ContextSet contextSet) throws Exception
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
      // Without the license, the forward is always named "default", whatever the superclass
      // returned. The modified-content command instead keeps the name behind a prefix.
      if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
      {
      	return new CommandForward("default");
      }
      // A null forward from the superclass throws here, and the catch below turns that into ERROR.
      if (forward.equals(CommandForward.SUCCESS))
      {
        LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
        BusinessSite bizSite = lsContext.getBusinessSite();
        AreaContext areaContext = (AreaContext) contextSet.getContext(AreaContext.class);
        CSArea[] areas = areaContext.getAreas();
        MyWorkareaBean[] areaBeans = bizSite.getWorkareaBeans(areas);
        // The workarea beans are exposed to the view as the request attribute "myWorkareas".
        lsContext.getScope().getRequestScope().setAttribute("", "myWorkareas", areaBeans);
      }
    }
    catch (Exception e)
    {
      // Although execute declares Exception, every failure is logged here and reported as ERROR
      // instead of being rethrown.
      mLogger.error("failed to get list of workareas", e);
      forward = CommandForward.ERROR;
    }

    return forward;
  }

}
