package com.melvaza.livesite.dependency.targeting;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAssociation;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.rules.engine.RuleActionContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Helper class for TargetingDependencyUtils
 *
 *
 */
public class TargetingDependencyUtilsHelper {

	// This is a utility class
	protected TargetingDependencyUtilsHelper() {

	}

	private static final transient Log LOGGER = LogFactory.getLog(TargetingDependencyUtilsHelper.class);

	/**
	 * Suffixes are compared against lower-cased file names, so "Home.RULE" matches too.
	 */
	private static final String RULE_FILE_SUFFIX = ".rule";
	private static final String ACTION_FILE_SUFFIX = ".actions";
	/**
	 * This is matched as a substring of the ObjectMethod attribute, not as an exact value.
	 */
	public static final String SAMPLE_CONTENT_RETRIEVER_ACTION="SampleContentRetrieverAction";

	/**
	 *
	 * This method retrieves the action files dependent on a given file. It has taken care of the indirect
	 * dependency as well.
	 *
	 * @param csFile
	 * @return
	 * @throws CSException
	 */
    public static CSFile[] getDependentActionFiles(CSFile csFile) throws CSException {
        CSFile[] dependentActionFiles = null;

        // There are two hops: first the file's Sitepub.Deployable parents that are rule files,
        // then those rule files' Sitepub.Deployable parents that are action files.
        CSAssociation[] associations = csFile.getParentAssociations("Sitepub.Deployable");

        List<CSAssociation> dependentActionAssociations = filterRuleActions(associations);
        // The array is sized from the filtered list, so every slot is filled by the loop below.
        dependentActionFiles = new CSFile[dependentActionAssociations.size()];

        int i = 0;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Total dependent action files " + dependentActionAssociations.size());
        }

        for (CSAssociation csAssociation : dependentActionAssociations) {
            // The secondary side is cast to CSFile, and a secondary that is not a file fails with
            // ClassCastException.
            dependentActionFiles[i++] = (CSFile) csAssociation.getSecondary();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Action file is " + dependentActionFiles[i - 1].getVPath().toString());
            }
        }

        return dependentActionFiles;
    }

    /**
     * This method will reconstruct the RuleActionContext to be passed to the TargetedAssetsRetriever.
     *
     * @param csFile
     * @param client
     * @param contentTypes
     * @return
     */
    public static RuleActionContext createRuleActionContext(CSFile csFile, CSClient client, List<String> contentTypes) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating RuleActionContext for File " + csFile.getVPath());
        }

        // Load the XML and create the action elements
        Element actionRootElement = loadActionXML(csFile);


        // get the action element from actionRootElement
        List<Element> actionElements = getActionsElements(actionRootElement);
        // Only content retrieval actions are kept. Their order is preserved, and the retriever
        // uses the first one.
        List<Element> contentRetrievalActions=filterContentRetrievalActions(actionElements);

        // No RequestContext and no action parameters are given, so getContext throws and
        // MaxContentCount falls back to "-1".
        RuleActionContext ruleActionContext = new DependencyRuleActionContext(null, contentRetrievalActions, null, contentTypes, client, csFile);

        return ruleActionContext;
    }

    /**
     * This loads the action element from the CSFile.
     *
     * @param csFile
     * @return
     */
    private static Element loadActionXML(CSFile csFile) {
        try  {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Loading Action File " + csFile.getVPath());
            }

            // Action files must be CSSimpleFile, and other file types fail with
            // ClassCastException. Only CSException is wrapped into a RuntimeException.
            CSSimpleFile file = (CSSimpleFile) csFile;
            InputStream is = file.getInputStream(true);
            Document doc = Dom4jUtils.newDocument(is);
            return doc.getRootElement();

        } catch (CSException e) {
            LOGGER.error("Problem while reading action file", e);
            throw new RuntimeException("Problem while reading action file", e);
        }
    }

    /**
     * This method find all the action elements from the root action element.
     *
     * @param actionRootElement
     * @return
     */
    public static List<Element> getActionsElements(Element actionRootElement) {
        // Only direct children named Action are returned; nested ones are ignored.
        List<Element> actionElements = actionRootElement.elements("Action");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Number of action elements " + actionElements.size());
        }
        return actionElements;
    }

    /**
     * This method filters the action elements and returns only the action elements of
     * SampleContentRetrieverAction
     *
     * @param allActions
     * @return
     */
    public static List<Element> filterContentRetrievalActions(List<Element> allActions){
    	List<Element> contentRetrievalActions=new ArrayList<>();

    	for (Element actionElement : allActions) {
    		String pathObjectAndMethod = actionElement.attributeValue("ObjectMethod");

            // Actions with a missing or blank ObjectMethod attribute are skipped.
            if (!StringUtils.isBlank(pathObjectAndMethod) && pathObjectAndMethod.contains(SAMPLE_CONTENT_RETRIEVER_ACTION)) {
            	contentRetrievalActions.add(actionElement);
            }
    	}

    	return contentRetrievalActions;
    }

    /**
     * It finds out the associative files, filters out the rule files and then again gets the parent associations
     * of rule file to find all the associated action files dependent on the rule file.
     *
     * @param associations
     * @return
     * @throws CSException
     */
    private static List<CSAssociation> filterRuleActions(CSAssociation[] associations) throws CSException {
        List<CSAssociation> associatedActionFiles = new ArrayList<>();

        for (CSAssociation association : associations) {
            CSFile file = (CSFile) association.getSecondary();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Associated files " + file.getVPath().toString());
            }

            // Parents that are not rule files are ignored, so an action file that depends on the
            // file directly, with no rule file between, is not found.
            if (file.getName().toLowerCase().endsWith(RULE_FILE_SUFFIX)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("This is rule file " + file.getVPath());
                }

                // get the parent associations of the rule file and find the action files
                CSAssociation[] ruleParentAssociations = file.getParentAssociations("Sitepub.Deployable");

                for (CSAssociation ruleParentAssociation : ruleParentAssociations) {
                    CSFile actionFile = (CSFile) ruleParentAssociation.getSecondary();

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Associated files with rule file is " + actionFile.getVPath());
                    }

                    if (actionFile.getName().toLowerCase().endsWith(ACTION_FILE_SUFFIX)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("This is action file " + actionFile.getVPath());
                        }
                        // The association from the rule file is kept; getDependentActionFiles
                        // reads the action file from its secondary side.
                        associatedActionFiles.add(ruleParentAssociation);
                    }
                }
            }
        }

        return associatedActionFiles;
    }
}
