/*
 * Extends Spring's Hibernate 5 session factory bean so that mapping files are also read from each
 * toolkit directory under a configured base directory. afterPropertiesSet runs the scan before
 * handing over to Spring, so the directory list it sets is in place when Spring reads its
 * mappings. The scan takes the subdirectories of the base, skips those whose name is in the
 * excluded set, and keeps those holding the relative orm path, which defaults to "orm". A missing
 * base directory only logs a warning and leaves the mapping locations as configured.
 */
package com.melvaza.livesite.spring.orm.hibernate3;

import com.melvaza.livesite.common.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.cfg.Configuration;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Minor extension to Spring's LocalSessionFactoryBean that provides support for scanning
 * custom toolkits for additional configuration files and setting them as the mapping
 * directory locations.
 */
public class LocalSessionFactoryBean extends org.springframework.orm.hibernate5.LocalSessionFactoryBean
{
    public static final String DEFAULT_ORM_DIRECTORY_PATH = "orm";

    protected final Log mLogger = LogFactory.getLog(getClass());

    /**
     * Each subdirectory listed under this directory by FileUtil.getDirectories is treated as a
     * toolkit; null or a nonexistent path disables the scan.
     */
    private File mToolkitBaseDirectory;
    
    /**
     * Path below each toolkit directory that holds its mapping files; null means
     * DEFAULT_ORM_DIRECTORY_PATH is used.
     */
    private String mToolkitRelativeOrmDirectoryPath;

    /**
     * Toolkit directory names to skip, compared against the bare directory name rather than a full
     * path.
     */
    private Set mExcludedToolkits = new HashSet();
    
    private boolean mSchemaUpdate;
    
    /**
     * Spring's Hibernate 5 factory bean has no configuration hook: the toolkit orm directories are
     * added before it reads its mappings.
     */
    public void afterPropertiesSet() throws IOException
    {
        // This must come before super.afterPropertiesSet, which builds the session factory from
        // the mapping locations; running it afterwards would leave the toolkit mappings out.
        // Passing null is fine because postProcessConfiguration never reads its parameter.
        postProcessConfiguration(null);
        super.afterPropertiesSet();
    }

    protected void postProcessConfiguration(Configuration pConfig)
    throws HibernateException
    {
        // figure out what relative path to use for orm configs
        String relativeOrmPath = mToolkitRelativeOrmDirectoryPath;
        
        if (relativeOrmPath == null)
        {
            if (mLogger.isInfoEnabled())
            {
                mLogger.info("postProcessMappings: toolkitRelativeOrmDirectoryPath property not set, using default: " +
                              DEFAULT_ORM_DIRECTORY_PATH);
            }
            
            relativeOrmPath = DEFAULT_ORM_DIRECTORY_PATH;
        }
        
        // figure out what directory path to scan for orm configs
        File baseDirectory = mToolkitBaseDirectory;
        
        if (baseDirectory != null && baseDirectory.exists())
        {
            File[] toolkitDirs = FileUtil.getDirectories(baseDirectory);
            
            // Holds one slot per toolkit directory index; slots for excluded toolkits or ones
            // lacking the orm path stay null and are dropped at the end.
            Resource[] mappingDirs = new Resource[toolkitDirs.length];
            Resource custOrmDir = null; 
            
            for (int i = 0; i < toolkitDirs.length; i++)
            {
                if (!mExcludedToolkits.contains(toolkitDirs[i].getName()))
                {
                    // assemble the path and see if it actually exists
                    File ormDir = new File(toolkitDirs[i], relativeOrmPath);
        
                    // if the dir exists, add it to the list
                    if (ormDir.exists())
                    {
                        custOrmDir = new FileSystemResource(ormDir);
                    
                        mappingDirs[i] = custOrmDir;
                        
                        if (mLogger.isDebugEnabled())
                        {
                            mLogger.debug("postProcessConfiguration: added orm config directory: " + 
                                          ormDir.getAbsolutePath() + ", for toolkit: " + 
                                          toolkitDirs[i].getName());
                        }
                    }
                    else
                    {
                        if (mLogger.isDebugEnabled())
                        {
                            mLogger.debug("postProcessConfiguration: no orm config directory found for toolkit: " + 
                                          toolkitDirs[i].getName() + ", search path: " + 
                                          ormDir.getAbsolutePath());
                        }
                    }
                }
                else
                {
                    if (mLogger.isDebugEnabled())
                    {
                        mLogger.debug("postProcessConfiguration: skipping excluded toolkit: " + 
                                      toolkitDirs[i].getName()); 
                    }
                }
            }

            // Removes the null slots: toolkits a, b and c, with b excluded and c lacking orm, give
            // [a/orm, null, null] and finally just [a/orm]. This call replaces any mapping
            // directory locations set earlier, even with an empty array when no toolkit qualifies.
            setMappingDirectoryLocations(Arrays.stream(mappingDirs).filter(Objects::nonNull).toArray(Resource[]::new));
        }
        else
        {
            if (mLogger.isWarnEnabled())
            {
                mLogger.warn("postProcessConfiguration: invalid or unreadable toolkit base directory: " + 
                             ((baseDirectory != null) ? baseDirectory.getAbsolutePath() : null) + 
                             "unable to scan custom toolkit orm configs.");
            }
        }
    }


    
    public File getToolkitBaseDirectory()
    {
        return mToolkitBaseDirectory;
    }

    public void setToolkitBaseDirectory(File pToolkitBaseDirectory)
    {
        mToolkitBaseDirectory = pToolkitBaseDirectory;
    }

    public String getToolkitRelativeOrmDirectoryPath()
    {
        return mToolkitRelativeOrmDirectoryPath;
    }

    public void setToolkitRelativeOrmDirectoryPath(String pToolkitRelativeOrmDirectoryPath)
    {
        mToolkitRelativeOrmDirectoryPath = pToolkitRelativeOrmDirectoryPath;
    }

    public Set getExcludedToolkits()
    {
        return mExcludedToolkits;
    }

    public void setExcludedToolkits(Set pExcludedToolkits)
    {
        // A null argument becomes an empty set, so the contains check during the scan always has a
        // set to query.
        if (pExcludedToolkits != null)
        {
            mExcludedToolkits = pExcludedToolkits;
        }
        else
        {
            mExcludedToolkits = new HashSet();
        }
    }
    
    
    /**
     * @return Returns the schemaUpdate value.
     */
    public boolean getSchemaUpdate()
    {
        return mSchemaUpdate;
    }

    /**
     * @param pSchemaUpdate The schemaUpdate to set.
     */
    public void setSchemaUpdate(boolean pSchemaUpdate)
    {
        this.mSchemaUpdate = pSchemaUpdate;
    }
}
