package com.melvaza.livesite.deployment;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.common.util.PatternWrapper;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.model.AbstractNamedModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * An abstract base class common to all deployment descriptors. This class
 * implements common functionality including file filtering capabilities using
 * a list of {@link Pattern pattern}objects.
 */
public abstract class AbstractDeploymentDescriptor extends AbstractNamedModel
   implements DeploymentDescriptor
{
   private static final long serialVersionUID = 1L;

   /** Logging handle. */
   protected final Log mLogger = LogFactory.getLog(getClass());

   /**
    * A list of pattern wrapper objects used for filtering the file list
    * into a filtered file list during pre-processing.
    */
   private List<PatternWrapper> mFilterPatterns;

   /** Configuration file. */
   private String mConfigFile;

   /** Default constructor. */
   public AbstractDeploymentDescriptor()
   {
      // Every instance gets its own id, and equals compares only ids, so two descriptors with the
      // same name and patterns still differ unless their ids match.
      mId = UniqueIDGenerator.newStringID36();
      mFilterPatterns = new ArrayList<PatternWrapper>();
   }

   /**
    * Constructs a descriptor with the given name.
    *
    * @param name Descriptor name, must not be empty
    */
   public AbstractDeploymentDescriptor(String name)
   {
      super(name);
      mId = UniqueIDGenerator.newStringID36();
      // The name is checked after the superclass constructor has run, so a null or empty name
      // always ends in IllegalArgumentException and no instance is returned.
      if (StringUtils.isNotEmpty(name))
      {
         mName = name;
         mFilterPatterns = new ArrayList<PatternWrapper>();
      }
      else
      {
         throw new IllegalArgumentException("Invalid value for name: " + name +
            ", a valid name is required.");
      }
   }

   /**
    * Adds a new matching pattern to this deployment descriptor.
    *
    * @param pattern Pattern
    * @param exclusionFlag If true, files matching this pattern are excluded
    */
   public void addFilterPattern(Pattern pattern, boolean exclusionFlag)
   {
      addFilterPattern(PatternWrapper.create(pattern, exclusionFlag));
   }

   /**
    * Adds a matching pattern to this deployment descriptor.
    *
    * @param wrapper The pattern wrapper to use
    */
   public void addFilterPattern(PatternWrapper wrapper)
   {
      if (wrapper != null)
      {
         // Holding the list's lock makes the contains check and the add one step for concurrent
         // adders. A pattern already present is logged and not added a second time.
         synchronized (mFilterPatterns)
         {
            if (!mFilterPatterns.contains(wrapper))
            {
               mFilterPatterns.add(wrapper);
            }
            else
            {
               if (mLogger.isWarnEnabled())
               {
                  mLogger.warn("addPattern: pattern: " +
                     wrapper.getPattern() + " is already in the pattern list!");
               }
            }
         }
      }
      else
      {
         // A null wrapper is rejected with an exception rather than silently ignored.
         throw new RuntimeException("Missing or invalid pattern passed " +
            "to method!");
      }
   }

   /**
    * @see DeploymentDescriptor#filterFiles(Collection)
    */
   @Override
   public List<CSFile> filterFiles(Collection<CSFile> files)
   {
      List<CSFile> filtered = new ArrayList<CSFile>();

      String fileNameFilter = null;
      int count = mFilterPatterns.size();
      // With no patterns, every file passes. The result is always a new list, and the given
      // collection is never modified.
      if (count == 0)
      {
         // Shortcut for no filters.
         filtered.addAll(files);
      }
      else
      {
         for (CSFile file : files)
         {
            fileNameFilter = file.getVPath().toString();

            // A file is kept only when processPatterns returns true for its full vpath string.
            // Kept files stay in the input's iteration order.
            if (PatternWrapper.processPatterns(fileNameFilter,
               mFilterPatterns))
            {
               filtered.add(file);
            }
         }
      }

      return filtered;
   }

   /**
    * @see DeploymentDescriptor#getFilterPatterns
    */
   @Override
   public List<PatternWrapper> getFilterPatterns()
   {
      // This returns the live list, not a copy, so changes made by a caller affect later
      // filtering.
      return mFilterPatterns;
   }

   /**
    * Sets the list of pattern objects to be used for filtering.
    *
    * @param patterns List
    */
   public void setFilterPatterns(List<PatternWrapper> patterns)
   {
      // The given list itself is stored, so later addFilterPattern calls add to it and lock on it.
      mFilterPatterns = patterns;
   }

   /**
    * @see DeploymentDescriptor#getConfigFile
    */
   @Override
   public String getConfigFile()
   {
      return mConfigFile;
   }

   /**
    * Stores the config file path.
    *
    * @param configFile Config file path
    */
   public void setConfigFile(String configFile)
   {
      mConfigFile = configFile;
   }

   /** Stores the FailOnError flag for a deployment descriptor. */
   private boolean mFailOnError = false;

   /**
    * @see DeploymentDescriptor#isFailOnError()
    */
   @Override
   public boolean isFailOnError()
   {
      return mFailOnError;
   }

   /**
    * Sets the fail on error flag for this deployment descriptor.
    * Whether or not the deployment should fail if this deployment fails to complete
    *
    * @param failOnError True if fail on error
    */
   public void setFailOnError(boolean failOnError)
   {
      mFailOnError = failOnError;
   }

   /**
    * Determines whether or not this object is equal to the object passed as
    * parameter. This method is considered equal if both object are an instance
    * of AbstractDeploymentDescriptor and the id values are the same.
    *
    * @see java.lang.Object#equals(java.lang.Object)
    * @param obj Object
    * @return true/false
    */
   @Override
   public boolean equals(Object obj)
   {
      return (obj != null)
         && obj instanceof AbstractDeploymentDescriptor
         && mId.equals(((AbstractDeploymentDescriptor)obj).mId);
   }

   @Override
   public Element toElement()
   {
      return toElement("DeploymentDescriptor");
   }

   @Override
   public Element toElement(String elementName)
   {
      Element deploymentDescriptor = super.toElement(elementName);

      // Remove ID.
      deploymentDescriptor.remove(deploymentDescriptor.attribute("Id"));

      // Add FailOnError
      deploymentDescriptor.addAttribute("FailOnError",
         Boolean.toString(isFailOnError()));

      // Config file.
      deploymentDescriptor.addElement("ConfigFile").
         setText(StringUtils.defaultString(mConfigFile));

      // Patterns.
      Element patterns = deploymentDescriptor.addElement("FilterPatterns");
      for (PatternWrapper wrapper : mFilterPatterns)
      {
         // Exclusion patterns are written with a leading "-" and inclusion patterns as the bare
         // regex. For example, an exclusion of "\.xml$" is written as "-\.xml$".
         patterns.addElement("Pattern").setText((wrapper.isExclusion() ?
            "-" : StringUtils.EMPTY) + wrapper.getPattern().pattern());
      }

      return deploymentDescriptor;
   }

   @Override
   public void setName(String name)
   {
      // The same rule as the constructor applies: a null or empty name throws and leaves the
      // current name unchanged.
      if (StringUtils.isNotEmpty(name))
      {
         mName = name;
      }
      else
      {
         throw new IllegalArgumentException("Invalid value for name: " + name +
            ", a valid name is required.");
      }
   }

   /**
    * If true, this deployment is disabled in minimal deployment mode.
    */
   private boolean mDisabledInMinimalDeployMode = false;

   @Override
   public boolean isDisabledInMinimalDeployMode()
   {
      return mDisabledInMinimalDeployMode;
   }
   /**
    * @param disabledInMinimalDeployMode A new value indicating if
    * this deployment descriptor should be disabled in minimal deployment
    * mode
    */
   public void setDisabledInMinimalDeployMode(
      boolean disabledInMinimalDeployMode
   )
   {
      mDisabledInMinimalDeployMode = disabledInMinimalDeployMode;
   }
}
