/*
 * Finds the files selected by the content retrieval actions of each action file reached from a
 * given file through rule files. For each such action file it builds a context whose only content
 * type is $ALL, runs the retriever, and gathers every returned relative path. It then resolves
 * each path against the given file's area into a CSFile. The result keeps retrieval order and is
 * not deduplicated, so a file targeted twice appears twice.
 */
package com.melvaza.livesite.dependency.targeting;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.rules.engine.RuleActionContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class. All the public functions are available here.
 *
 */
public class TargetingDependencyUtils {

    private static final transient Log LOGGER = LogFactory.getLog(TargetingDependencyUtils.class);

    // This is a utility class
    protected TargetingDependencyUtils(){}

    /**
     * This method finds the files targeted by the content retrieval actions of the action files
     * which depend on the given file.
     *
     * @param csClient
     * @param file
     * @return
     * @throws CSException
     */
    public static List<CSFile> getParentTargetedAssociations(CSClient csClient,CSFile file) throws CSException {
    	
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Finding targeting associations for " + file.getVPath().toString());
        }

        List<CSFile> dependencies = new ArrayList<>();
        CSFile[] dependentActionFiles = TargetingDependencyUtilsHelper.getDependentActionFiles(file);
        // With $ALL the retriever builds no content-type constraints, so its query is not narrowed
        // by type.
        List<String> contentTypes = new ArrayList<>(1);
        contentTypes.add("$ALL");
        TargetedAssetsRetriever targetedAssetRetriever = new TargetedAssetsRetriever();
        List<TargetedAsset> allTargetedAssetList = new ArrayList<>();

        // If the helper finds no action files, both loops are skipped and an empty list is
        // returned.
        for (CSFile actionFile : dependentActionFiles)
        {
            RuleActionContext ruleActionContext =
            		TargetingDependencyUtilsHelper.createRuleActionContext(actionFile, csClient, contentTypes);

            // Only the first content retrieval action of each file is queried, and a file with
            // none contributes an empty list. LSCS failures come back as a RuntimeException and
            // end the whole lookup.
            List<TargetedAsset> targetedAssetList = targetedAssetRetriever.getTargetedAssets(ruleActionContext);


            allTargetedAssetList.addAll(targetedAssetList);

        }

        CSVPath vpath = null;

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Area Vpath " + file.getArea().getVPath().toString());
        }

        for (TargetedAsset targetedAsset : allTargetedAssetList)
        {
            // Each relative path is joined to the given file's area, not to the action file's
            // area.
            vpath = file.getArea().getVPath();

            vpath = vpath.concat(targetedAsset.getRelativeVPath());

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("full vpath " + vpath.toString());
            }

            CSFile csFile = csClient.getFile(vpath);

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Adding below dependency to the set of dependencies" + csFile.getVPath());
            }

            dependencies.add(csFile);
        }

        return dependencies;
    }
}
