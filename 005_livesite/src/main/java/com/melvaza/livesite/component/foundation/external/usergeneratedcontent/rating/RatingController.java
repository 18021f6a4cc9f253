package com.melvaza.livesite.component.foundation.external.usergeneratedcontent.rating;

import com.melvaza.livesite.component.foundation.external.controller.BaseController;
import com.melvaza.livesite.component.foundation.external.controller.ComponentConfigurationException;
import com.melvaza.livesite.component.foundation.external.usergeneratedcontent.DuplicateSubmissionException;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.runtime.RequestContext;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RatingController extends BaseController {

	private static final long serialVersionUID = 1L; 
	//component parameter names
	private static final String PARAMETER_NAME_SUBMITTED_RATING = "submittedRating";
	private static final String PARAMETER_NAME_COMPONENT_ID = "componentId";
	private static final String PARAMETER_NAME_TARGET_ID_KEY = "targetIdKey";
	private static final String PARAMETER_NAME_TARGET_ID_VALUE = "targetIdValue";
	private static final String RATING_TYPE_LOGIN_URL = "loginUrl";
	private static final String PARAMETER_NAME_RATING_TYPE = "ratingType";
	private static final String PARAMETER_NAME_RATING_SERVICE = "ratingService";
	private static final String PARAMETER_NAME_ANONYMOUS_SUBMISSION_ALLOWED = "anonymousSubmissionAllowed";
	
	//ephemeral member instance(s)
	private transient RatingService mRatingService;
	
	private static final String MESSAGE_AUTHENTICATION_REQUIRED = "User is not authenticated.";
	private static final String MESSAGE_DUPLICATE_SUBMISSION = "User has already submitted a rating.";
	
	/**
	 * Returns an xml document for the rating component.  If a rating was submitted,
	 * the submission is handled and a SubmissionResult document is returned;
	 * otherwise a RatingResult document with the current rating statistics is returned.
	 * @param context Request context provides access to the component configuration,
	 *                the request parameters, the current site and page, and the current 
	 *                runmode allowing model visitors to render content in alternative ways
	 *                depending on whether they are rendering content in edit, preview,
	 *                or runtime mode.
	 * @return document wrapping rating state information
	 */
	public Document handleRequest(RequestContext context) { 

		Document result;
		//check if this is an initial rendering request or a rating submission request
		if(getSubmittedRating(context) != null) {
			result = handleSubmission(context);
		} else {
			result = handleInitialRendering(context);
		}
		return result;
	}

	/**
	 * Handles initial rendering of the rating bar, which provides current rating statistics,
	 * a login url if no user is authenticated, and the current run mode.
	 * @param context Request context provides access to the component configuration,
	 *                the request parameters, the current site and page, and the current 
	 *                runmode allowing model visitors to render content in alternative ways
	 *                depending on whether they are rendering content in edit, preview,
	 *                or runtime mode.
	 * @return document wrapping rating state information
	 */
	protected Document handleInitialRendering(RequestContext context) {
		Document doc = Dom4jUtils.newDocument();
		Element resultElement = doc.addElement("RatingResult");
		final String targetId = getTargetId(context);
		final String userId = getUserId(context);
		final String ratingType = getRatingType(context);
		final RatingService.RatingStatistics stats = getRatingService(context).getRatingStatistics(targetId, ratingType, userId);
		final Element ratingStatisticsElement = toXml(stats, userId, targetId);
		resultElement.add(ratingStatisticsElement);

		if (userId == null)
		{
			resultElement.addElement("LoginUrl").setText(getLoginUrl(context));
		}
		resultElement.addElement("RunMode").setText(context.isRuntime() ? "runtime" : (context.isPreview() ? "preview" : "edit"));
		
		return doc;
	}

	/**
	 * Handles submission of a user rating for the specified target, returning
	 *   an xml document that reports whether the submission succeeded and,
	 *   on success, the updated rating statistics.
	 * 
	 * @param context Request context provides access to the component configuration,
	 *                the request parameters, the current site and page, and the current 
	 *                runmode allowing model visitors to render content in alternative ways
	 *                depending on whether they are rendering content in edit, preview,
	 *                or runtime mode.
	 * @return document wrapping rating state information
	 */
	protected Document handleSubmission(RequestContext context) {
		
		//get submission info
		final Double submittedRating = getSubmittedRating(context);
		final String targetId = getTargetId(context);
		final String userId = getUserId(context);
		final String ratingType = getRatingType(context);
		//setup variables for success/failure status
		RatingService.RatingStatistics stats = null;
		boolean success;
		String message = null;
		//make sure a user is authenticated unless anonymous submissions are allowed
		if (!isAnonymousSubmissionAllowed(context) && userId == null)
		{
			//trying to submit rating for anonymous user when anonymous submissions are disabled.
			//  don't store the anonymous user's rating and notify the view.
			success = false;
			message = MESSAGE_AUTHENTICATION_REQUIRED;
			System.err.println(new StringBuffer()
								.append("RatingController.getRatingState()")
								.append(" attempt to submit '")
								.append(ratingType)
								.append("' rating ")
								.append(submittedRating)
								.append(" for target '")
								.append(targetId)
								.append("' will be ignored because user is not authenticated.")
								.toString());
		}
		else
		{
			//user is authenticated, or anonymous submissions are allowed
			try
			{
				//store the rating
				getRatingService(context).submitRating(targetId, ratingType, userId, submittedRating.doubleValue());
				//notify view that submission was a success
				success = true;
				//create statistics to display back to viewer
				stats = getRatingService(context).getRatingStatistics(targetId, ratingType, userId);
			}
			catch (DuplicateSubmissionException dse)
			{
				//user has already submitted a rating for this target, and duplicate submissions are not allowed.
				//  don't store the duplicate submission and notify the view.
				success = false;
				message = MESSAGE_DUPLICATE_SUBMISSION;
				System.err.println(new StringBuffer()
									.append("RatingController.getRatingState()")
									.append(" attempt to submit '")
									.append(ratingType)
									.append("' rating ")
									.append(submittedRating)
									.append(" for target '")
									.append(targetId)
									.append("' will be ignored because user '")
									.append(userId)
									.append("' has already submitted a rating.")
									.toString());
			}
		}
		
		//create document to wrap response to the client
		Document doc = Dom4jUtils.newDocument();		
		Element submissionResultElement = doc.addElement("SubmissionResult");
		Element submissionElement = submissionResultElement.addElement("Submission");
		submissionElement.addAttribute("success", success ? "true" : "false");
		
		if(message != null) {
			submissionElement.setText(message);
		}
		if(stats != null) {
			
			//get rating stats and add to doc
			final Element ratingStatisticsElement = toXml(stats, userId, targetId);
			submissionResultElement.add(ratingStatisticsElement);
		}
		
		return doc;
	}

	protected Element toXml(RatingService.RatingStatistics stats, final String userId, final String targetId)
	{
		final Element ratingStatisticsElement = DocumentHelper.createElement("RatingStatistics");
		ratingStatisticsElement.addAttribute("targetId", targetId);
		ratingStatisticsElement.addElement("AverageRating").setText(String.valueOf(stats.getAverageRating()));
		ratingStatisticsElement.addElement("RatingCount").setText(String.valueOf(stats.getRatingCount()));
		ratingStatisticsElement.addElement("RatingTotal").setText(String.valueOf(stats.getRatingTotal()));
		if (userId != null)
		{
			final Element userRatingElement = ratingStatisticsElement.addElement("SubmitterRating");
			userRatingElement.addAttribute("submitterId", userId);
			userRatingElement.setText(String.valueOf(stats.getUserRating()));
		}
		return ratingStatisticsElement;
	}
	
	/**
	 * Returns an instance of the rating service that is configured to process
	 *   requests handled by this rating controller instance.
	 * @param context Request context provides access to the component configuration,
	 *                the request parameters, the current site and page, and the current 
	 *                runmode allowing model visitors to render content in alternative ways
	 *                depending on whether they are rendering content in edit, preview,
	 *                or runtime mode.
	 * @return an instance of the rating service to use to provide rating functionality.
	 */
	protected RatingService getRatingService(RequestContext context) {
		
		if(mRatingService == null) {
			try
			{
				mRatingService = createRatingService(context);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		return mRatingService;
	}

	protected RatingService createRatingService(final RequestContext context) throws ComponentConfigurationException
	{
		final String ratingServiceClassName = context.getParameterString(PARAMETER_NAME_RATING_SERVICE);
		final String className = StringUtils.trimToNull(ratingServiceClassName)
			   == null ? (defaultRatingServiceClass == null ? (defaultRatingServiceClass = loadClass("com.melvaza.livesite.component.foundation.external.usergeneratedcontent.rating.DefaultRatingService")) : defaultRatingServiceClass).getName()
			   : ratingServiceClassName;
		// Use createServiceInstance inherited from BaseController to create instance of the
		// specified class.
		return (RatingService)createServiceInstance(context, className);
	}

	// Default rating service class, resolved by name on first use.
	static Class defaultRatingServiceClass;
	static Class loadClass(String className) {
	  try {
	    return Class.forName(className);
	  } catch (ClassNotFoundException e) {
	    throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
	  }
	}

	/**
	 * Returns the rating value submitted by the user, if any.  Returns null if no
	 *   rating was submitted.
	 * @param context Request context provides access to the component configuration,
	 *                the request parameters, the current site and page, and the current 
	 *                runmode allowing model visitors to render content in alternative ways
	 *                depending on whether they are rendering content in edit, preview,
	 *                or runtime mode.
	 * @return a Double wrapping the submitted rating value, or null if no rating was submitted.
	 */
	protected Double getSubmittedRating(RequestContext context) {
		final String submittedRatingString = context.getParameterString(PARAMETER_NAME_SUBMITTED_RATING);
		final Double rating;
		if (submittedRatingString != null && submittedRatingString.trim().length() > 0)
		{
			Double parsed;
			try
			{
				parsed = new Double(submittedRatingString);
			}
			catch (NumberFormatException nfe)
			{
				parsed = null;
			}
			rating = (parsed != null && !parsed.isNaN() && !parsed.isInfinite()) ? parsed : null;
		}
		else
		{
			rating = null;
		}
		return rating;
	}
	
	//falls back to the component id parameter that may have been served up from an ajax request
	protected String getComponentId(RequestContext context) {
		String componentId = context.getComponentId();
		if(componentId == null) {
			componentId = context.getParameterString(PARAMETER_NAME_COMPONENT_ID);
		}
		return componentId;
	}
	
	protected String getTargetId(RequestContext context)
	{
		String targetId = context.getParameterString(PARAMETER_NAME_TARGET_ID_VALUE);
		if (targetId == null || targetId.trim().length() == 0)
		{
			// Try explicit key instead.
			final String key = context.getParameterString(PARAMETER_NAME_TARGET_ID_KEY);
			if (key != null && key.trim().length() > 0)
			{
				// Expect the key value to reside in the request context.
				targetId = (String)context.getRequest().getAttribute(key);
				if (targetId == null)
				{
					// If not found in request attributes, check configuration parameters.
					targetId = context.getParameterString(key);
					if (targetId == null)
					{
						// If not found in configuration parameters, check standard parameters
						// on the request.
						targetId = context.getRequest().getParameter(key);
					}
					if (targetId == null)
					{
						if (context.isRuntime())
						{
							throw new IllegalStateException(new StringBuffer()
									.append("Rating component configured to rate target defined by key '")
									.append(key)
									.append("', but no such parameter or attribute can be found.  (")
									.append(context.getParameters())
									.append(")")
									.toString());
						}
						else
						{
							System.err.println(new StringBuffer()
								.append("RatingController.getTargetId()  WARNING: No request or component parameter value found for '")
								.append(key)
								.append("'.  Ignoring in ")
								.append(context.isPreview() ? "preview" : "edit")
								.append(" mode.")
								.toString());
							targetId = "componentpreviewid";
						}
					}
				}
			}
			else
			{
				// If neither a target id nor a target id key are specified, the configuration is wrong.
				System.err.println(new StringBuffer().append("No targetIdValue or targetIdKey found: ").append(context.getParameters()).toString());
				throw new IllegalStateException("Expected a targetIdValue or targetIdKey parameter.");
			}
		}
		return targetId;
	}
	
	protected String getLoginUrl(RequestContext context)
	{
		String url = context.getParameterString(RATING_TYPE_LOGIN_URL);
		if (url == null || url.trim().length() == 0)
		{
			url = context.getPageLink(context.getSite().getLoginPage());
		}
		return url;
	}
	
	protected String getRatingType(RequestContext context)
	{
		final String type = context.getParameterString(PARAMETER_NAME_RATING_TYPE);
		return type != null ? type : "";
	}

	protected boolean isAnonymousSubmissionAllowed(RequestContext context)
	{
		return Boolean.valueOf(context.getParameterString(PARAMETER_NAME_ANONYMOUS_SUBMISSION_ALLOWED, "false")).booleanValue();
	}	
}
