package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.business.BusinessComponentUpdater;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.metadata.SiteInfo;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.GetLatestForm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/** GetLatest Templates Action Implementation.
 *
 * Action class used for the updating of the Templates.
 *
 */
public class GetLatestTemplatesAction extends LivesiteAction
{
    /** in-context bean name for whether the vpath refers to a templates area */
    private static final String BEAN_IS_TEMPLATES =         "isTemplates";

    /** in-context bean name for the templates, if there are any */
    private static final String BEAN_TEMPLATES =            "templates";

    /** in-context bean name for pages, if there are any templates */
    private static final String BEAN_PAGES =                "pages";

    /** in-context bean name for site name, if there are any templates */
    private static final String BEAN_SITE_NAME =            "siteName";

    /** error key for update error */
    private static final String MESSAGE_RESOURCE_ERROR_UPDATE =
            "Template.View.Error.Update";

    /** error key for overwrite error */
    private static final String MESSAGE_RESOURCE_ERROR_OVERWRITE =
            "Template.View.Error.Overwrite";

    /** error key for load error */
    private static final String MESSAGE_RESOURCE_ERROR_SELECT =
            "Template.View.Error.Load";

    /** method name to use when the form should update for the require templates and overwrite */
    private static final String METHOD_TEMPLATES_SELECTIVE_UPDATE_BY_PAGE = "templatesSelectiveUpdateByPage";

    /** method name to use when the form should update for the require templates and overwrite */
    private static final String METHOD_TEMPLATES_SELECTIVE_UPDATE_BY_TEMPLATE = "templatesSelectiveUpdateByTemplate";

    /** mapping name to use for the templats form section */
    private static final String TARGET_TEMPLATES_VIEW_BY_PAGE_FORM = "templatesFormViewByPage";

    /** mapping name to use for the templats form section */
    private static final String TARGET_TEMPLATES_VIEW_BY_TEMPLATE_FORM = "templatesFormViewByTemplate";

    /** mapping name for the final updating section */
    private static final String TARGET_UPDATING = "updating";

    /**
     * Templates form viewing logic.
     *
     * @param mapping The ActionMapping used to select this instance.
     * @param form The ActionForm describing the content.
     * @param request The HTTP Request we are processing.
     * @param response The HTTP Response we are processing.
     *
     * @return the forward to be used
     *
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     */
    public ActionForward templatesFormViewByTemplate( ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response )
            throws IOException, ServletException
    {
        // Entry point for the by-template view. It starts with an empty message collection, so
        // only errors raised while loading are shown.
        return templatesFormViewByTemplate( mapping,
                                form,
                                request,
                                response,
                                new ActionMessages() );
    }

    /** Lower level command to get the templates details.
     *
     * @param mapping The ActionMapping used to select this instance.
     * @param form The ActionForm describing the content.
     * @param request The HTTP Request we are processing.
     * @param response The HTTP Response we are processing.
     * @param messages the collection used to store any messages/errors.
     * @return the action forward to use, or null if none was reached.
     *
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     */
    protected ActionForward templatesFormViewByTemplate( ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response,
                                     ActionMessages messages )
            throws IOException, ServletException
    {
        // The form must be a GetLatestForm. Any other form bean configured for this mapping fails
        // here with a ClassCastException before anything is read.
        GetLatestForm updateForm = (GetLatestForm) form;

        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

        // get the templates/info from the business component.
        try
        {
            BusinessComponentUpdater bizUpdater = lsContext.getBusinessComponentUpdater();
            // The form's vpath is passed on unchanged. Every request attribute set below comes
            // from this one SiteInfo, so they all describe the same site.
            SiteInfo siteInfo = bizUpdater.getTemplateUpdateInfo( updateForm.getVpath() );

            // work out in context values from the site info
            request.setAttribute( BEAN_IS_TEMPLATES,
                                  Boolean.valueOf(siteInfo.isTemplateBranch()) );
            // Only the by-template view publishes the templates bean. The pages bean is left unset
            // here and is set only by templatesFormViewByPage.
            request.setAttribute( BEAN_TEMPLATES,
                                  siteInfo.getBaseTemplatesForUpdate() );

            request.setAttribute( BEAN_SITE_NAME,
                                      siteInfo.getName() );
        }
        catch ( BusinessException e )
        {
            // On failure the isTemplates and templates beans stay unset and only siteName gets a
            // value, so the view must cope with those two being absent.
            setStackTrace( request, e );
            messages.add( "selectError",
                          new ActionMessage( MESSAGE_RESOURCE_ERROR_SELECT ) );

            // make sure some value is present
            request.setAttribute( BEAN_SITE_NAME, "" );
        }

        // save errors if present
        if ( !messages.isEmpty() )
        {
            // Messages passed in by a caller are saved here together with any load error, which is
            // why this overload takes the collection instead of creating its own.
            saveMessages( request, messages );
        }


        // set the form's method
        updateForm.setMethod(
                METHOD_TEMPLATES_SELECTIVE_UPDATE_BY_TEMPLATE );

        // The method set above must keep matching the public templatesSelectiveUpdateByTemplate
        // method, because the next submission dispatches on that name. This forward is returned
        // even after a load error, so the form page always shows.
        return mapping.findForward( TARGET_TEMPLATES_VIEW_BY_TEMPLATE_FORM );
    }

    /**
     * Templates form viewing logic.
     *
     * @param mapping The ActionMapping used to select this instance.
     * @param form The ActionForm describing the content.
     * @param request The HTTP Request we are processing.
     * @param response The HTTP Response we are processing.
     *
     * @return the forward to be used
     *
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     */
    public ActionForward templatesFormViewByPage( ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response )
            throws IOException, ServletException
    {
        // Same flow as the by-template view, but it publishes the pages bean instead of templates
        // and arms the by-page update.
        return templatesFormViewByPage( mapping,
                                form,
                                request,
                                response,
                                new ActionMessages() );
    }

    /** Lower level command to get the templates details.
     *
     * @param mapping The ActionMapping used to select this instance.
     * @param form The ActionForm describing the content.
     * @param request The HTTP Request we are processing.
     * @param response The HTTP Response we are processing.
     * @param messages the collection used to store any messages/errors.
     * @return the action forward to use, or null if none was reached.
     *
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     */
    protected ActionForward templatesFormViewByPage( ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response,
                                     ActionMessages messages )
            throws IOException, ServletException
    {
        GetLatestForm updateForm = (GetLatestForm) form;

        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

        // get the templates/info from the business component.
        try
        {
            BusinessComponentUpdater bizUpdater = lsContext.getBusinessComponentUpdater();
            SiteInfo siteInfo = bizUpdater.getTemplateUpdateInfo( updateForm.getVpath() );

            // work out in context values from the site info
            request.setAttribute( BEAN_IS_TEMPLATES,
                                  Boolean.valueOf(siteInfo.isTemplateBranch()) );
            // Pages come from getPagesForTemplateUpdate. The templates bean is not set on this
            // path.
            request.setAttribute( BEAN_PAGES,
                                  siteInfo.getPagesForTemplateUpdate() );

            request.setAttribute( BEAN_SITE_NAME,
                                      siteInfo.getName() );
        }
        catch ( BusinessException e )
        {
            // As in the by-template view, a failure leaves isTemplates and pages unset and
            // siteName empty.
            setStackTrace( request, e );
            messages.add( "selectError",
                          new ActionMessage( MESSAGE_RESOURCE_ERROR_SELECT ) );

            // make sure some value is present
            request.setAttribute( BEAN_SITE_NAME, "" );
        }

        // save errors if present
        if ( !messages.isEmpty() )
        {
            saveMessages( request, messages );
        }

        // set the form's method
        updateForm.setMethod(
                METHOD_TEMPLATES_SELECTIVE_UPDATE_BY_PAGE );

        // templatesSelectiveUpdateByPage must keep the name set as the form method above, or the
        // next submission will not reach it.
        return mapping.findForward( TARGET_TEMPLATES_VIEW_BY_PAGE_FORM );
    }

	/**
	 * Common template's selective update implementation
	 *
	 * @param mapping     The ActionMapping used to select this instance.
	 * @param form        The ActionForm describing the update form.
	 * @param request     The HTTP Request we are processing.
	 * @param response    The HTTP Response we are processing.
	 * @param isViewByPage the templates are viewed by page
	 *
	 * @return the forward to be used
	 * @exception IOException      if an input/output error occurs
	 * @exception ServletException if a servlet exception occurs
	 */
	protected ActionForward templatesSelectiveUpdate( ActionMapping mapping,
													  ActionForm form,
													  HttpServletRequest request,
													  HttpServletResponse response,
													  boolean isViewByPage )
			throws IOException, ServletException
	{
		// Both selective update entry points end in the same single updatePages call below.
		GetLatestForm updateForm = (GetLatestForm) form;

		// call only the form validate
		ActionMessages messages = updateForm.doValidate( mapping, request );
		if ( !messages.isEmpty() )
		{
			return isViewByPage
					? templatesFormViewByPage( mapping, form, request, response, messages )
					: templatesFormViewByTemplate( mapping, form, request, response, messages );
		}

		// work out which operation is required
		boolean isOverwrite = updateForm.getOverwrite();

		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		BusinessComponentUpdater bizUpdater = lsContext.getBusinessComponentUpdater();

		try

		{
			// Only the first vpath of the form is used. An empty vpath array throws
			// ArrayIndexOutOfBoundsException before the update starts.
			bizUpdater.updatePages( updateForm.getVpath()[0],
				null,
				updateForm.getUpdateIDs(),
				isOverwrite,
				true );
		}
		catch ( BusinessException e )
		{
			// cancel the update
			bizUpdater.cancelUpdate();

			setStackTrace( request, e );
			// The error key follows the mode passed to updatePages: overwrite failures report the
			// overwrite message and plain updates report the update message.
			String message = isOverwrite
					? MESSAGE_RESOURCE_ERROR_OVERWRITE
					: MESSAGE_RESOURCE_ERROR_UPDATE;
			messages.add( "updateError",
					new ActionMessage( message ) );
			saveMessages( request, messages );
		}

		// The updating forward is used whether or not the update failed.
		return mapping.findForward( TARGET_UPDATING );
	}

	/**
	 * Gives the page-content tree template's selective update implementation
	 *
	 * @param mapping     The ActionMapping used to select this instance.
	 * @param form        The ActionForm describing the update form.
	 * @param request     The HTTP Request we are processing.
	 * @param response    The HTTP Response we are processing.
	 *
	 * @return the forward to be used
	 * @exception IOException      if an input/output error occurs
	 * @exception ServletException if a servlet exception occurs
	 */
	public ActionForward templatesSelectiveUpdateByTemplate(ActionMapping mapping,
													  ActionForm form,
													  HttpServletRequest request,
													  HttpServletResponse response)
			throws IOException, ServletException
	{
        // false marks the by-template view; this flag is the only difference from
        // templatesSelectiveUpdateByPage.
        return templatesSelectiveUpdate(mapping,form,request,response,false);
	}

    /**
     * Gives the pages-content tree template's selective update implementation
     *
     * @param mapping     The ActionMapping used to select this instance.
     * @param form        The ActionForm describing the update form.
     * @param request     The HTTP Request we are processing.
     * @param response    The HTTP Response we are processing.
     *
     * @return the forward to be used
     * @exception IOException      if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     */
    public ActionForward templatesSelectiveUpdateByPage(ActionMapping mapping,
                                                  ActionForm form,
                                                  HttpServletRequest request,
                                                  HttpServletResponse response)
            throws IOException, ServletException
    {
        // true marks the by-page view; otherwise identical to templatesSelectiveUpdateByTemplate.
        return templatesSelectiveUpdate(mapping,form,request,response,true);
    }
}
