/*
 * Ant calls the setters for each attribute and addFileset for each nested fileset, then calls
 * execute. execute builds a service registry from the optional configuration file and then the
 * properties file, and adds every included mapping file to MetadataSources. It then builds the
 * metadata and runs SchemaExport with an action and target types derived from the flags. Any
 * exception becomes a BuildException, and whenever getMetadataSources has returned, its registry
 * is destroyed in a finally block.
 */
package com.melvaza.livesite.hibernate.tool.hbm2ddl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.boot.spi.MetadataImplementor;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.schema.TargetType;

/**
 * Ant task that exports the schema of a set of Hibernate mapping files, to a script file and/or
 * to the database named in a properties file.
 * <pre>
 * &lt;schemaexport properties="db.properties" output="schema.sql" delimiter=";" text="true"&gt;
 *     &lt;fileset dir="src/main/resources" includes="**&#47;*.hbm.xml"/&gt;
 * &lt;/schemaexport&gt;
 * </pre>
 */
public class SchemaExportTask extends MatchingTask
{
    /**
     * Filesets are kept in the order Ant added them, and their mapping files are added to the
     * metadata in that order.
     */
    protected List<FileSet> mFileSets = new ArrayList<FileSet>();
    protected File mPropertiesFile = null;
    protected File mConfigurationFile = null;
    protected File mOutputFile = null;
    protected boolean mQuiet = false;
    protected boolean mText = false;
    protected boolean mDrop = false;
    protected boolean mCreate = false;
    protected boolean mHaltOnError = false;
    /**
     * Passed to SchemaExport as it is; it stays null unless the delimiter attribute is set.
     */
    protected String mDelimiter = null;

    public void addFileset(FileSet set) { mFileSets.add(set); }
    public void setProperties(File propertiesFile) { mPropertiesFile = propertiesFile; }
    public void setConfig(File configurationFile) { mConfigurationFile = configurationFile; }
    public void setOutput(File outputFile) { mOutputFile = outputFile; }
    public void setQuiet(boolean quiet) { mQuiet = quiet; }
    public void setText(boolean text) { mText = text; }
    public void setDrop(boolean drop) { mDrop = drop; }
    public void setCreate(boolean create) { mCreate = create; }
    public void setHaltonerror(boolean haltOnError) { mHaltOnError = haltOnError; }
    public void setDelimiter(String delimiter) { mDelimiter = delimiter; }

    @Override
    public void execute()
    throws BuildException
    {
        MetadataSources sources = null;
        try {
            // Makes class and resource lookups that go through the context class loader see this
            // task's classpath rather than the loader of the thread Ant runs it on.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            sources = getMetadataSources();
            MetadataImplementor metadata = (MetadataImplementor)sources.getMetadataBuilder().build();
            SchemaExport export = new SchemaExport().setHaltOnError(mHaltOnError).setDelimiter(mDelimiter);
            if (mOutputFile != null) {
                export.setOutputFile(mOutputFile.getPath());
            }
            // Drop without create gives DROP, and create without drop gives CREATE; both set or
            // neither set gives BOTH. For example, drop="true" alone drops the schema only.
            SchemaExport.Action action = mDrop && !mCreate ? SchemaExport.Action.DROP
                    : (mCreate && !mDrop ? SchemaExport.Action.CREATE : SchemaExport.Action.BOTH);
            // With text and quiet both true and no output file, getTargetTypes returns an empty
            // set.
            export.execute(getTargetTypes(), action, metadata);
        }
        catch (Exception e) {
            // Wrapping the exception in a BuildException makes Ant report the task as failed.
            throw new BuildException(e);
        }
        finally {
            if (sources != null) {
                // Releases the services held by the registry that getMetadataSources built.
                StandardServiceRegistryBuilder.destroy(sources.getServiceRegistry());
            }
        }
    }

    /**
     * The mapping files of the filesets, with the settings of the properties file and the
     * configuration file.
     */
    protected MetadataSources getMetadataSources()
    throws IOException
    {
        Properties properties = new Properties();
        loadProperties(properties);
        StandardServiceRegistryBuilder registry = new StandardServiceRegistryBuilder();
        if (mConfigurationFile != null) {
            // configure reads the settings of the configuration file first; applySettings then
            // runs after it, so a properties-file value replaces a configuration value of the same
            // name.
            registry.configure(mConfigurationFile);
        }
        registry.applySettings(properties);
        MetadataSources sources = new MetadataSources(registry.build());
        for (FileSet fs : mFileSets) {
            // The scanner resolves the fileset's include and exclude patterns against the Ant
            // project.
            DirectoryScanner ds = fs.getDirectoryScanner(getProject());
            for (String name : ds.getIncludedFiles()) {
                // Included names are relative to the scanner's base directory, so each is joined
                // to that directory to get the actual file.
                File file = new File(ds.getBasedir(), name);
                log("getMetadataSources: adding mapping file: " + file.getPath());
                sources.addFile(file);
            }
        }
        return sources;
    }

    /**
     * Script output when an output file is given, the database unless text only, the console
     * unless quiet.
     */
    protected EnumSet<TargetType> getTargetTypes()
    {
        EnumSet<TargetType> targetTypes = EnumSet.noneOf(TargetType.class);
        if (mOutputFile != null) {
            // For example, output="schema.sql" with text="true" and quiet left false gives SCRIPT
            // and STDOUT, with no DATABASE.
            targetTypes.add(TargetType.SCRIPT);
        }
        if (!mText) {
            targetTypes.add(TargetType.DATABASE);
        }
        if (!mQuiet) {
            targetTypes.add(TargetType.STDOUT);
        }
        return targetTypes;
    }

    /**
     * Loads the properties file, if one is set, into the given properties.
     */
    protected void loadProperties(Properties properties)
    throws IOException
    {
        // Without a properties file, the registry has only the configuration-file settings and
        // Hibernate's defaults.
        if (mPropertiesFile != null) {
            InputStream in = new FileInputStream(mPropertiesFile);
            try {
                properties.load(in);
            }
            finally {
                // Closed in finally, so the file handle is released even when load throws.
                in.close();
            }
        }
    }
}
