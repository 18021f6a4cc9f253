package com.melvaza.livesite.deployment;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.common.util.PatternWrapper;
import com.melvaza.livesite.model.NamedModel;

import java.util.Collection;
import java.util.List;

/**
 * An interface representing the core deployment definition to be processed
 * during a deployment.
 */
public interface DeploymentDescriptor extends NamedModel
{
   /**
    * Returns the distinct name for this descriptor.
    *
    * @return String Name
    */
   @Override
   String getName();

   /**
    * Returns a List of Pattern objects to use to filter the file
    * list into a target file list for deployment.
    *
    * @return List
    */
   List<PatternWrapper> getFilterPatterns();

   /**
    * Runs the pattern matchers over the collection of files given and returns
    * the result as a collection. The given collection is not modified.
    *
    * @param files Collection to base the filtering off of
    * @return Filtered collection of files
    */
   List<CSFile> filterFiles(final Collection<CSFile> files);

   /**
    * Returns the adapter class to use for all files processed, if any.
    *
    * @return Adapter implementation class
    */
   Class getDeploymentClass();

   /**
    * Returns ConfigFile.
    *
    * @return Config file path
    */
   String getConfigFile();

   /**
    * Whether or not the deployment should fail if this deployment fails to
    * complete
    *
    * @return True if fail on error
    */
   boolean isFailOnError();

   /**
    * Returns the isDisabledInMinimalDeployMode.
    * @return If this deployment descriptor should be disabled in minimal
    * deployment mode.
    */
   boolean isDisabledInMinimalDeployMode();
}
