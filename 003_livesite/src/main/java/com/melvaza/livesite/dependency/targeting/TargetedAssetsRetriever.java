package com.melvaza.livesite.dependency.targeting;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.rules.actions.SampleContentRetrieverAction;
import com.melvaza.livesite.rules.engine.RuleActionContext;
import com.melvaza.ui.teamsite.lscs.LscsClientFactory;
import com.melvaza.wcm.lscs.Client;
import com.melvaza.wcm.lscs.Document;
import com.melvaza.wcm.lscs.LSCSException;
import com.melvaza.wcm.lscs.LSCSIterator;
import com.melvaza.wcm.lscs.query.Constraint;
import com.melvaza.wcm.lscs.query.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Custom Rule action extending SampleContentRetreiverAction
 *
 */
public class TargetedAssetsRetriever extends SampleContentRetrieverAction {

	private static final transient Log LOGGER = LogFactory
			.getLog(TargetedAssetsRetriever.class);

	public TargetedAssetsRetriever() {
		super();
	}


	/***
	 * This method builds and executes the LSCS query of the first content retrieval action
	 *
	 * @param context
	 * @return
	 */
	public List<TargetedAsset> getTargetedAssets(RuleActionContext context) {

		// The cast requires a DependencyRuleActionContext; any other RuleActionContext fails with
		// ClassCastException.
		DependencyRuleActionContext dependencyRuleActionContext = (DependencyRuleActionContext)context;
		List<Element> actionElements = dependencyRuleActionContext.getActions();

		// Filtering again is harmless when createRuleActionContext has already filtered the
		// actions.
		List<Element> contentRetrievalActions=TargetingDependencyUtilsHelper.filterContentRetrievalActions(actionElements);

		// The early returns hand back this immutable empty list, so callers must not add to it.
		List<TargetedAsset> targetedAssetList = Collections.<TargetedAsset>emptyList();		

		if(contentRetrievalActions==null||contentRetrievalActions.size()==0)
		{
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("No content retrieval actions  in the action file");
			return targetedAssetList;

		}

		//we will consider only the first element
		Element contentRetrievalAction=contentRetrievalActions.get(0);
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Executing TargetedAssetsRetriever.getTargetedAssets: " + contentRetrievalAction.asXML());
		}

		Map<String, List<Constraint>> constraintMap = new LinkedHashMap<String, List<Constraint>>();

		// Initialize constraint map
		for (String operator : CONDITION_OPERATORS) {
			// Every operator starts with an empty list, so each operator key is present even when
			// no Section fills it.
			constraintMap.put(operator, new LinkedList<Constraint>());
		}

		List<Element> sections = contentRetrievalAction.elements("Section");

		// Map the constraints of each Section to a condition operator
		int sectionIteratorIndex = 0;
		// Each Section gets a fresh list. The first replaces the ContentSingleValuedEquals list
		// and each later one is added to the ContentMultiValuedContainsAny list, so with three
		// Sections that key holds the second and third Sections' constraints.
		for (Element section : sections)
		{
			List<Constraint> sectionConstraintList = new LinkedList<Constraint>();
			parseAndBuildConstraintsFromSection(section, sectionConstraintList);
			// The first Section Element is stored under the single valued equals operator.
			if (sectionIteratorIndex == 0)
			{
				constraintMap.put("ContentSingleValuedEquals", sectionConstraintList);
			}
			else
			{
				// Every subsequent section is stored under the multi valued contains any operator.
				constraintMap.get("ContentMultiValuedContainsAny").addAll(sectionConstraintList);
			}
			sectionIteratorIndex++;
		}

		// A null list skips content-type constraints entirely, while an empty list is rejected
		// with an exception.
		List<String> contentTypes = context.getContentTypes();

		if (null != contentTypes)
		{
			if (contentTypes.size() == 0)
			{
				throw new RuntimeException("The ContentTypes are empty. Please specify a valid Content Type");
			}

			//build the constraint based on the passed context                          
			boolean buildContentTypeConstraints = true;
			// Order matters here: the first "$ALL" or "$NONE" wins. ["$ALL","$NONE"] runs the
			// query without type constraints, while ["$NONE","$ALL"] returns an empty list.
			for (String contentType : contentTypes) {
				if (StringUtils.equals(contentType, "$ALL"))
				{
					buildContentTypeConstraints = false;
					break;
				}
				else if (StringUtils.equals(contentType, "$NONE"))
				{
					return targetedAssetList;			
				}
			}

			if (buildContentTypeConstraints)
			{
				buildConstraintsFromContentTypes(context, constraintMap);
			}
		}

		// Date constraints are added in all cases, after the content-type step.
		buildDateConstraints(context, constraintMap);
		Query query = buildQuery(context, constraintMap);

		// When buildQuery yields null, the empty list from above is returned.
		if (query != null) {
			targetedAssetList = executeLSCSQuery(context, query);
		}

		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Response from LSCS " + targetedAssetList.size());

		return targetedAssetList;
	}

	/***
	 * This method will get the list of physical documents for the LSCSQuery passed.
	 *
	 * @param context
	 * @param query
	 * @return
	 */
	protected List<TargetedAsset> executeLSCSQuery(RuleActionContext context, Query query) {

		List<TargetedAsset> targetedAssetList = null;
		Map<String, String> additionalParameterMap = context.getActionParameters();

		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Executing targetedAssetRetriever.executeQuery: " + query.toString());

		// create Profiling object to create profilings for different segments of the query execution
		EventTimer timer = null;
		// The timer exists only when info logging is on, and every use below repeats the same
		// check.
		if (LOGGER.isInfoEnabled()) {
			timer = new EventTimer(query.toString());
		}

		Element contentListElement = DocumentHelper.createElement("ContentList");

		if (query != null) {
			Client client;

			if (LOGGER.isInfoEnabled()) {
				timer.set("Get LSCS client");
			}
			// With no parameter map or no MaxContentCount entry, the limit becomes "-1". A
			// non-numeric value makes parseInt fail inside the try and surface as a
			// RuntimeException.
			String maxContentCount = (additionalParameterMap != null) ? additionalParameterMap
					.get("MaxContentCount")
					: "";
			maxContentCount = StringUtils.defaultIfEmpty(
					maxContentCount, "-1");

			DependencyRuleActionContext dependencyRuleActionContext = (DependencyRuleActionContext)context;
			client=LscsClientFactory.getLscsClient(dependencyRuleActionContext.getCsClient());

			try {
				String projectName="";
				String contextName="";      

				if (LOGGER.isInfoEnabled())
				{
					timer.set("Build LSCS request");
				}

				// The project comes from the branch and the context from the area of the action
				// file's vpath.
				CSVPath projVPath = dependencyRuleActionContext.getCsFile().getVPath().getBranch();
				projectName = projVPath.getPathNoServer().toString();
				client.setProject(projectName);

				CSVPath contextVPath = dependencyRuleActionContext.getCsFile().getVPath().getArea();
				contextName = contextVPath.getPathNoServer().toString();
				client.setContextString(contextName);

				if(LOGGER.isDebugEnabled())
				{
					LOGGER.debug("ProjectName is " + projectName);
					LOGGER.debug("ContextName is " + contextName);
					LOGGER.debug("Executing LSCS query " + query);

					Element debug= contentListElement.addElement("debug");
					Element queryElement=debug.addElement("query");
					queryElement.addCDATA(query.toString());
					Element projectElement=debug.addElement("project");
					projectElement.addText(projectName);

				}

				if (LOGGER.isInfoEnabled()) {
					timer.set("Execute LSCS request");
				}

				String queryString =query.toString();

				LSCSIterator<Document> iter=client.getDocuments(queryString, 0, Integer.parseInt(maxContentCount));

				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("LSCS Query returned " + iter.getTotalSize()+" results");
				}

				if (LOGGER.isInfoEnabled()) {
					timer.set("Build response ");
				}

				// Every document the iterator yields becomes one TargetedAsset, in iterator order.
				targetedAssetList=parseLSCSResponse( iter);

			} catch(LSCSException lscsException){
				// LSCS failures keep the query text in the message; any other exception is wrapped
				// as it is.
				throw new RuntimeException(
						"TargetedAssetRetriever.executeQuery -- LSCS Exception occured while executing query " + query.toString(),lscsException);
			}
			catch (Exception cse) {
				throw new RuntimeException(cse);
			}

		}
		if (LOGGER.isInfoEnabled()) {
			// stop profiling
			timer.reset();
			LOGGER.info(timer);
		}

		return targetedAssetList;
	}

	/**
	 * This method iterates the response of the LSCS and provies the list of physical document names.
	 *
	 * @param lscsIter
	 * @return
	 */
	protected List<TargetedAsset> parseLSCSResponse(LSCSIterator<Document> lscsIter) {

		List<TargetedAsset> targetedAssetList = new ArrayList<TargetedAsset>();

		while (lscsIter.hasNext()) {
			Document doc = lscsIter.next();
			TargetedAsset targetedAsset=buildTargetedAsset(doc);
			targetedAssetList.add(targetedAsset);
		}

		return targetedAssetList;
	}

	/**
	 * Builds a TargetedAsset holding the path of the given document.
	 *
	 * @param doc
	 * @return
	 */
	protected TargetedAsset buildTargetedAsset(Document doc) {


		// A null document path becomes "", so relativeVPath is never null.
		String documentPath = StringUtils.defaultString(doc.getPath());

		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Building response using the metadata information of the document " + documentPath);
		}

		TargetedAsset targetedAsset=new TargetedAsset();
		targetedAsset.setRelativeVPath(documentPath);

		return targetedAsset;
	}
}
