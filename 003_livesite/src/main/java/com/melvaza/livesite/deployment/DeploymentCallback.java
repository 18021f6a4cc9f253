package com.melvaza.livesite.deployment;

/**
 * The callback interface for objects wishing to receive status
 * updates on deployment progress.
 */
public interface DeploymentCallback
{

   /**
    * Invoked with the state information for a descriptor in a running
    * deployment context.
    *
    * @param context Deployment context
    * @param status Deployment status
    * @param exception Associated exception, possibly null
    */
   void doCallback(
      DeploymentContext context,
      DeploymentStatus status,
      Throwable exception
   );
}
