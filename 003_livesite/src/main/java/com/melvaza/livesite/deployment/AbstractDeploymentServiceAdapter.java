package com.melvaza.livesite.deployment;

import com.melvaza.livesite.common.util.UniqueIDGenerator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract base class for service adapters.
 */
public abstract class AbstractDeploymentServiceAdapter
   implements DeploymentServiceAdapter
{
   /** Logging handle. */
   protected final Log mLogger = LogFactory.getLog(getClass());

   /**
    * Default constructor.
    */
   public AbstractDeploymentServiceAdapter()
   {
   }

   /**
    * Generates a unique ID for use with a deployment event and parent
    * deployment context. This will prevent an event from having the same
    * deployment ID as another event.
    *
    * @param context Deployment context given
    * @return DeploymentId
    */
   protected String generateInstance(DeploymentContext context)
   {
      // The execution id prefix ties each generated id to its context, and the fresh suffix keeps
      // the ids of different events within one context apart.
      return context.getExecutionId() + UniqueIDGenerator.newStringID36();
   }
}
