package com.melvaza.livesite.deployment.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.deployment.DeploymentCallback;
import com.melvaza.livesite.deployment.DeploymentContext;
import com.melvaza.livesite.deployment.DeploymentDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base implementation class for deployment contexts. By default, a
 * synchronous deployment is assumed.
 */
public class BaseDeploymentContext
   implements DeploymentContext
{
   /** Logging handle. */
   protected final Log mLogger = LogFactory.getLog(getClass());

   /** Target nodes collection. */
   private Collection<String> mTargetNodes;

   /** Deployment execution id. */
   private String mExecutionId;

   /** The area which the deployment context will work with. */
   protected CSArea mArea;

   /** Collection of files. */
   private Collection<CSFile> mFiles;

   /** Deployment descriptors. */
   private Collection<DeploymentDescriptor> mDescriptors;

   /** Callbacks. */
   private Collection<DeploymentCallback> mCallbacks;

   /** Simulation flag. */
   private boolean mSimulation;

   /** Asynchronous flag. */
   private boolean mAsynchronous;

   /** Custom parameters. */
   private Map<String, String> mCustomParameters;

   /** The ID of a running external task, if any. */
   protected long mExternalTaskId = -1L;

   /** CS Client. */
   private CSClient mCSClient;

   /**
    * Constructor without descriptors.
    *
    * @param client CSClient
    * @param files Collection of files being deployed
    * @param targetNodes Collection of target node URI's
    */
   public BaseDeploymentContext(
      CSClient client,
      Collection<CSFile> files,
      Collection<String> targetNodes
   )
   {
      // Delegating with a new empty list means descriptors start empty and can be added later.
      this(client, files, targetNodes, new ArrayList<DeploymentDescriptor>());

      mCustomParameters = new HashMap<String, String>();
   }

   /**
    * Constructor with area.
    *
    * @param client CSClient
    * @param files Collection of files being deployed
    * @param targetNodes Collection of target node URI's
    * @param area The area on which the context works with.
    */
   public BaseDeploymentContext(
      CSClient client,
      Collection<CSFile> files,
      Collection<String> targetNodes,
      CSArea area
   )
   {
      // The area is set only here and by setArea; the other constructors leave it null.
      this(client, files, targetNodes);
      setArea(area);
   }

   /**
    * Copies the client, descriptors, files, target nodes, callbacks,
    * external task id and custom parameters of the given context.
    *
    * @param context DeploymentContext
    */
   public BaseDeploymentContext(DeploymentContext context)
   {
      // Only a BaseDeploymentContext can be copied; any other DeploymentContext implementation
      // throws ClassCastException here.
      BaseDeploymentContext base = (BaseDeploymentContext)context;
      // The copy gets a new execution id, not the source's.
      mExecutionId = UniqueIDGenerator.newStringID36();
      mCSClient = base.mCSClient;
      // The collections are copied into new ones, so adding to or removing from the copy leaves
      // the source unchanged. The elements themselves are shared. The simulation flag,
      // asynchronous flag and area are not copied, so the copy starts synchronous, non-simulated
      // and with a null area.
      mDescriptors = new ArrayList<DeploymentDescriptor>();
      mDescriptors.addAll(base.mDescriptors);
      mFiles = new ArrayList<CSFile>();
      mFiles.addAll(base.mFiles);
      mTargetNodes = new ArrayList<String>();
      mTargetNodes.addAll(base.mTargetNodes);
      // Callbacks are kept in a HashSet, so invocation order through getCallbacks is not
      // registration order.
      mCallbacks = new HashSet<DeploymentCallback>();
      mCallbacks.addAll(base.mCallbacks);
      mExternalTaskId = base.mExternalTaskId;
      mCustomParameters = new HashMap<String, String>();
      mCustomParameters.putAll(base.mCustomParameters);
   }

   /**
    * Constructor with descriptors.
    *
    * @param client CSClient
    * @param files Collection of files being deployed
    * @param targetNodes Collection of target node URI's
    * @param descriptors Collection of descriptors used to describe a deployment
    */
   public BaseDeploymentContext(
      CSClient client,
      Collection<CSFile> files,
      Collection<String> targetNodes,
      Collection<DeploymentDescriptor> descriptors
   )
   {
      mExecutionId = UniqueIDGenerator.newStringID36();
      mCSClient = client;
      // Non-null collections are stored by reference, so the add* methods write into the caller's
      // collection. An unmodifiable collection makes those methods throw
      // UnsupportedOperationException.
      mFiles = files == null ? new ArrayList<CSFile>() : files;
      mDescriptors = descriptors == null?
       new ArrayList<DeploymentDescriptor>() : descriptors;
      mTargetNodes = targetNodes == null ? new ArrayList<String>() : targetNodes;
      mCallbacks = new HashSet<DeploymentCallback>();

      mCustomParameters = new HashMap<String, String>();
   }

   /**
    * @see DeploymentContext#getTargetNodes
    */
   @Override
   public Collection<String> getTargetNodes()
   {
      return mTargetNodes;
   }

   /**
    * @see DeploymentContext#addTargetNode
    */
   @Override
   public void addTargetNode(String node)
   {
      if (!mTargetNodes.contains(node))
      {
         mTargetNodes.add(node);
      }
      else
      {
         if (mLogger.isWarnEnabled())
         {
            mLogger.warn("addTargetNode: duplicate found for node: "
               + node + ", a new target node was not added.");
         }
      }
   }

   /**
    * Sets the collection of targets this operation applies to.
    *
    * @param nodes Collection of target node URI's
    */
   public void setTargetNodes(Collection<String> nodes)
   {
      // A null argument clears the current collection in place, which can also empty a collection
      // the caller passed in earlier. A non-null argument replaces the reference.
      if (nodes == null)
      {
         mTargetNodes.clear();
      }
      else
      {
         mTargetNodes = nodes;
      }
   }

   /**
    * @see DeploymentContext#getCSClient
    */
   @Override
   public CSClient getCSClient()
   {
      return mCSClient;
   }

   /**
    * Sets the CSClient associated with this deployment context.
    *
    * @param client CSClient instance
    */
   public void setCSClient(CSClient client)
   {
      mCSClient = client;
   }

   /**
    * @see DeploymentContext#getFiles
    */
   @Override
   public Collection<CSFile> getFiles()
   {
      return mFiles;
   }

   /**
    * @see DeploymentContext#addFile
    */
   @Override
   public void addFile(CSFile file)
   {
      if (!mFiles.contains(file))
      {
         mFiles.add(file);
      }
      else
      {
         if (mLogger.isWarnEnabled())
         {
            mLogger.warn("addFile: duplicate found for file: "
               + file.getVPath().toString() + ", a new file was not added.");
         }
      }
   }

   /**
    * Sets the files of this context; null clears the current files.
    *
    * @param files Collection of files
    */
   public void setFiles(Collection<CSFile> files)
   {
      if (files != null)
      {
         mFiles = files;
      }
      else
      {
         // This clears in place rather than replacing, so any holder of the old collection sees it
         // emptied.
         mFiles.clear();
      }
   }

   /**
    * @see DeploymentContext#getDescriptors
    */
   @Override
   public Collection<DeploymentDescriptor> getDescriptors()
   {
      return mDescriptors;
   }

   /**
    * @see DeploymentContext#addDescriptor
    */
   @Override
   public void addDescriptor(DeploymentDescriptor descriptor)
   {
      if (!mDescriptors.contains(descriptor))
      {
         mDescriptors.add(descriptor);
      }
      else
      {
         if (mLogger.isWarnEnabled())
         {
            mLogger.warn("addDescriptor: duplicate found for descriptor: "
               + descriptor.getName() + ", a new descriptor was not added.");
         }
      }
   }

   /**
    * Sets the descriptors of this context; null clears the current ones.
    *
    * @param descriptors Collection of descriptors
    */
   public void setDescriptors(Collection<DeploymentDescriptor> descriptors)
   {
      if (descriptors == null)
      {
         mDescriptors.clear();
      }
      else
      {
         mDescriptors = descriptors;
      }
   }

   /**
    * @see DeploymentContext#getExecutionId
    */
   @Override
   public String getExecutionId()
   {
      return mExecutionId;
   }

   /**
    * @see DeploymentContext#isSimulation
    */
   @Override
   public boolean isSimulation()
   {
      return mSimulation;
   }

   /**
    * @see DeploymentContext#setSimulation
    */
   @Override
   public void setSimulation(boolean simulation)
   {
      mSimulation = simulation;
   }

   /**
    * @see DeploymentContext#isAsynchronous
    */
   @Override
   public boolean isAsynchronous()
   {
      return mAsynchronous;
   }

   /**
    * @see DeploymentContext#setAsynchronous
    */
   @Override
   public void setAsynchronous(boolean asynchronous)
   {
      mAsynchronous = asynchronous;
   }

   /**
    * @see DeploymentContext#setCustomParameters
    */
   @Override
   public void setCustomParameters(Map<String, String> customParams)
   {
      // The map is copied, so later changes to the caller's map do not reach this context. A null
      // argument yields an empty map.
      if (customParams == null)
      {
         mCustomParameters = new HashMap<String, String>();
      }
      else
      {
         mCustomParameters = new HashMap<String, String>(customParams);
      }
   }

   /**
    * @see DeploymentContext#addCustomParameter
    */
   @Override
   public void addCustomParameter(String name, String value)
   {
      mCustomParameters.put(name, value);
   }

   /**
    * @see DeploymentContext#removeCustomParameter
    */
   @Override
   public boolean removeCustomParameter(String name)
   {
      // A parameter stored with a null value is removed but still reported as false.
      return (mCustomParameters.remove(name) != null);
   }

   /**
    * @see DeploymentContext#getCustomParameters
    */
   @Override
   public Map<String, String> getCustomParameters()
   {
      // This is a read-only view that reflects later add and remove calls. Changes have to go
      // through addCustomParameter and removeCustomParameter.
      return Collections.unmodifiableMap(mCustomParameters);
   }

   /**
    * Overriding the equals method for deployment contexts, whereby the
    * attributes of two contexts should be compared rather than simple
    * reference.
    *
    * @param obj Object
    * @return true for equality
    */
   @Override
   public boolean equals(Object obj)
   {
      boolean eq = false;
      try
      {
         DeploymentContext that = (DeploymentContext)obj;

         // The execution id, callbacks, custom parameters and area are not compared, so contexts
         // with different execution ids can be equal. Collection comparison uses each collection's
         // own equals, so a List and a Set with the same elements differ.
         eq = that != null && mDescriptors.equals(that.getDescriptors())
            && mFiles.equals(that.getFiles())
            && mTargetNodes.equals(that.getTargetNodes())
            && mCSClient.equals(that.getCSClient())
            && mSimulation == that.isSimulation()
            && mAsynchronous == that.isAsynchronous()
            && mExternalTaskId == that.getExternalTaskId();
      }
      catch (ClassCastException cce)
      {
         // Any object that is not a DeploymentContext compares unequal.
         eq = false;
      }

      return eq;
   }

   /**
    * Hash code consistent with equals, built from the same attributes.
    *
    * @return hash code
    */
   @Override
   public int hashCode()
   {
      int result = mDescriptors.hashCode();
      result = 31 * result + mFiles.hashCode();
      result = 31 * result + mTargetNodes.hashCode();
      result = 31 * result + (mCSClient == null ? 0 : mCSClient.hashCode());
      result = 31 * result + (mSimulation ? 1 : 0);
      result = 31 * result + (mAsynchronous ? 1 : 0);
      result = 31 * result + (int)(mExternalTaskId ^ (mExternalTaskId >>> 32));
      return result;
   }

   /**
    * @see DeploymentContext#getCallbacks
    */
   @Override
   public Collection<DeploymentCallback> getCallbacks()
   {
      return mCallbacks;
   }

   /**
    * @param callbacks Used to set the deployment callbacks for status reporting
    */
   public void setCallbacks(Collection<DeploymentCallback> callbacks)
   {
      if (callbacks == null)
      {
         mCallbacks.clear();
      }
      else
      {
         mCallbacks = callbacks;
      }
   }

   /**
    * @see DeploymentContext#addCallback
    */
   @Override
   public void addCallback(DeploymentCallback callback)
   {
      // The contains check keeps duplicates out even when setCallbacks has installed a List
      // instead of the default HashSet.
      if (!mCallbacks.contains(callback))
      {
         mCallbacks.add(callback);
      }
   }

   /**
    * @see DeploymentContext#removeCallback
    */
   @Override
   public boolean removeCallback(DeploymentCallback callback)
   {
      boolean contains = false;
      // This returns true only when the callback was present. Only one occurrence is removed.
      if (mCallbacks.contains(callback))
      {
         contains = true;
         mCallbacks.remove(callback);
      }

      return contains;
   }

   /**
    * @see DeploymentContext#getExternalTaskId
    */
   @Override
   public long getExternalTaskId()
   {
      // The value is -1 unless an external task id has been set or copied from another context.
      return mExternalTaskId;
   }

   /**
    * Sets the external task id.
    * The task id to use for this deployment
    *
    * @param id External task id associated with this deployment
    */
   public void setExternalTaskId(long id)
   {
      mExternalTaskId = id;
   }

   @Override
   public CSArea getArea()
   {
      return mArea;
   }

   /**
    * Sets the mArea field with specified area.
    *
    * The area should be the one the files of this context belong to.
    *
    * @param area The work area
    */
   public void setArea(CSArea area)
   {
      mArea = area;
   }
}
