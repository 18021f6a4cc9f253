/*
 * Command-line tool that writes an XML manifest of asset associations found in a content-server
 * workarea. main checks the arguments, fills mAssociationToRecord from the values of a properties
 * file and picks a mode. "all" walks the whole workarea. Any other value runs a dependency
 * processor over files under the workarea's sites folder to collect asset paths. Both modes first
 * delete any old manifest, open a session that sets mClient, then look up each collected path.
 * Matching child and parent associations are added under one "associations" root, and the document
 * is written in UTF-8. The list must be filled and the session opened before any traversal, since
 * the lookups and the type filter read that shared state.
 */
package com.melvaza.livesite.tools.archive;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.cssdk.factory.CSFactoryInitializationException;
import com.melvaza.cssdk.filesys.CSAssociation;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSInvalidVPathException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.dependency.DependencyProcessor;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

public class AssociationManifestCreator
{
   
	public static final String PROGRAM_NAME                    = "AssociationManifestCreator";
	
	/**
	 * Association type names to record, taken from the values of the list file. addAssociations
	 * keeps only associations whose type is in this list, so an empty list yields a manifest
	 * holding just the root element.
	 */
	private ArrayList<String> mAssociationToRecord = null;

	/**
	 * Charset of the writer that writeToManifestFile wraps around the output stream.
	 */
	public static final String UTF_ENCODING              = "UTF-8";
	
	/**
	 * Session client, null until openSession succeeds; every lookup goes through it, so calling a
	 * traversal method before openSession fails with a NullPointerException.
	 */
	private CSClient mClient                              = null;
	
	/**
	 * Appended to iw.home both for the factory's config path and for the port lookup, e.g. "."
	 * gives "./cssdk/cssdk.cfg".
	 */
	private static final String IW_CFG_PATH     		= "/cssdk/cssdk.cfg";
	private static final String IW_HTTP_PORT_PROP 		= "http_port";
	
	/**
	 * A single trailing separator is stripped from the workarea path, and the separator joins the
	 * path with "sites" in site mode.
	 */
	private static final String VPATH_SEPARATOR = "/";
	
	/**
	 * Manifest layout: an associations root holding association elements (type, direction,
	 * version_specific), each with a primary and a secondary child whose text is a UAI and which
	 * carry an external flag.
	 */
	private static final String ROOT_TAG        = "associations";
	private static final String ASSOCIATION_TAG = "association";
	private static final String PRIMARY_TAG     = "primary";
	private static final String SECONDARY_TAG   = "secondary";
	
	private static final String DIRECTION_ATTRIBUTE         = "direction";
	private static final String TYPE_ATTRIBUTE              = "type";
	private static final String EXTERNAL_ATTRIBUTE          = "external";
	private static final String VERSION_SPECIFIC_ATTRIBUTE  = "version_specific";
	
	/**
	 * Loaded from the classpath relative to this class's package, and the bean with the id below
	 * must be a DependencyProcessor or the cast fails.
	 */
	private static final String SPRING_CONF_FILE             = "dependency-processor-config.xml";
	private static final String DEP_PROCESSOR_BEAN_ID        = "eaManifestCreator.DependencyProcessor"; 

    private final static Log LOGGER = LogFactory.getLog(AssociationManifestCreator.class);
	
	/**
	 * Constructor
	 */
	
	public AssociationManifestCreator()
	{
        mAssociationToRecord = new ArrayList<String> ();
	}
	
	/**
	 * Only the property values are used and keys are ignored, so the line "x=Link" adds "Link". A
	 * duplicate value is added twice, which does not change the contains check. A file that cannot
	 * be read ends the JVM with status 1 before any session is opened.
	 */
	public void createAssociationList (String assocListFile)
	{
		Properties assocProps = new Properties();
		
		try (FileInputStream assocStream = new FileInputStream (assocListFile))
		{
			assocProps.load(assocStream);
		}
		
		catch (Exception e)
		{
			LOGGER.error ("Could not load Association list from file: " + assocListFile);
			System.exit(1);
		}
		
		Iterator<Object> vIter = assocProps.values().iterator();
		
		while (vIter.hasNext())
		{
             mAssociationToRecord.add ((String) vIter.next());
		}
	}
	
	/**
	 * Appends one association element to base. Direction 2 is written as "child" and 1 as
	 * "parent". Any other direction value leaves the direction attribute out. Both ends are
	 * written as their UAI text with an external flag of "true" or "false". The returned element
	 * is not used by the caller.
	 */
	private Element createAssociationElement (CSAssociation association, Element base) throws CSException
	{
		Element assocElm = base.addElement (ASSOCIATION_TAG);
		
		assocElm.addAttribute (TYPE_ATTRIBUTE, association.getType ());
        
		if (association.getDirection () == 2)
		    assocElm.addAttribute (DIRECTION_ATTRIBUTE, "child");
		else if (association.getDirection () == 1)
			assocElm.addAttribute (DIRECTION_ATTRIBUTE, "parent");
        
		assocElm.addAttribute (VERSION_SPECIFIC_ATTRIBUTE, Boolean.toString(association.isVersionSpecific ()));
		
		Element primaryElm = assocElm.addElement (PRIMARY_TAG);
		primaryElm.addText (association.getPrimary ().getUAI ());
		primaryElm.addAttribute(EXTERNAL_ATTRIBUTE, Boolean.toString(association.getPrimary ().isExternal ()));
        
		Element secondaryElm = assocElm.addElement(SECONDARY_TAG);
		secondaryElm.addText(association.getSecondary ().getUAI ());
		secondaryElm.addAttribute(EXTERNAL_ATTRIBUTE, Boolean.toString(association.getSecondary ().isExternal ()));
		
		return assocElm;
	}
	
	
    /**
     * Exits the JVM instead of returning on bad input. No arguments prints usage and exits with 0.
     * A first argument beginning with "-" is treated as a flag. Anything that is not a plain
     * positional call with at least five arguments also ends here with exit 0. Arguments after the
     * fifth are ignored.
     */
    private void handleArgs (String[] args)
    {  
    	if (args.length == 0)
    	{
    		printUsage();
    		System.exit(0);
    	}
    	
      if (args[0].startsWith("-")) 
      {
        // 'H' falls through to 'h', and that case exits, so no break is needed. Any other flag
        // letter leaves the switch and reaches the illegal-flag exit with status 1.
        switch (args[0].charAt(1)) 
        {
            case 'H':
            case 'h': 
            {
            	printUsage();
            	System.exit(0);
            }
        }
        
       LOGGER.error("Illegal flag : " + args[0]);
       System.out.println("ERROR: Illegal flag : " + args[0]);
       printUsage();
       System.exit(1);
      } 
      else 
      {
    	  	// Positional mode needs host, workarea path, list file, mode and manifest path, in the
    	  	// order that main reads args[0] to args[4].
    	  	if (args.length < 5)
    	  	{
    		    printUsage();
    		    System.exit(0);
    	  	}
      }
    }

    
	
	/**
	 * The positional order printed here must match the indexes main reads.
	 */
	private static void printUsage()
	{
        System.out.println("To see this message: java AssociationManifestCreator [-h]" + "\n");
        
        System.out.println("Usage: java -Diw.home=<IW_HOME> -Diw.user.name=<UID> -Diw.user.pwd=<PASSWORD> AssociationManifestCreator " +
        					    "TeamSite_Host workareaVpath eaListFilePath all|site manifestPath" + "\n");
        
        System.out.println("iw.home - Path to the folder where cssdk.cfg is present");
        System.out.println("iw.user.name - TeamSite User ID");
        System.out.println("Diw.user.pwd - TeamSite User Password");
        System.out.println("TeamSite_Host - TeamSite host name or IP address");
        System.out.println("workareaVpath - WorkArea Vpath");
        
        System.out.println("assocListFilePath - Path to the assoclist.properties, this file lists all the Associations " +
        					"that have to be recorded for the assets");
        
        System.out.println("all|site - all: Record Associations for all assets in the workarea, site: Record Associations of " +
                           "only those assets which the site depends on");
        
        System.out.println("manifestPath - Path of the Association manifest xml file to be written");
	}
	
	/**
	 * Reads http_port from the cssdk config under iwhome, e.g. iwhome "/opt/iw" gives
	 * "/opt/iw/cssdk/cssdk.cfg". The initial "80" is kept when the config has no http_port
	 * entry. A config that cannot be read ends the JVM with status 1.
	 */
	private String getPortNumber (String iwhome)
	{
        String portNumber = "80";
        
        Properties iwcfgProps = new Properties();
        
        try (FileInputStream cfgStream = new FileInputStream (iwhome + IW_CFG_PATH))
        {
             iwcfgProps.load(cfgStream);
        }
        
        catch (Exception e)
        {
        	  LOGGER.error("Could not load :: " +  iwhome + IW_CFG_PATH);
        	  System.exit(1);
        }
        
        portNumber = iwcfgProps.getProperty(IW_HTTP_PORT_PROP, portNumber);
        
		return portNumber;
	}
	
	
	public boolean openSession(String username, String pwd, String hostname, String iwhome )
	{
		LOGGER.info("Entering openSession(String username, String hostname, String iwhome)...");
		
		CSFactory factory = null;
		Properties props = new Properties();

		props.put("com.melvaza.cssdk.factory.CSFactory","com.melvaza.cssdk.factory.CSJavaFactory");
		props.put("cssdk.cfg.path", iwhome + IW_CFG_PATH);
		String portNo = getPortNumber (iwhome);
		props.put("serviceBaseURL", "http://" + hostname + ":" + portNo);
		
		try
		{
			factory = CSFactory.getFactory(props);
			String name = factory.getClass().getName();
			LOGGER.info("Factory of type " + name + " created");
		} 
		
		catch (CSFactoryInitializationException fie)
		{
			LOGGER.error("The factory cannot be initialized", fie);
			return false;
		}

		try
		{
			LOGGER.info("Getting client with username " + username + " and server " + hostname);
			mClient = factory.getClient(username, "master", pwd, Locale.getDefault(),"livesite_archive_manager", hostname);
			LOGGER.info("Client object obtained");
			return true;
		} 
        catch (CSException e)
		{
			LOGGER.error("An exception occurred in openSession", e);
			// mClient is only assigned when getClient returns, so this ends a session left from an
			// earlier successful call and is skipped on a first failed attempt.
			if (mClient != null)
			{
				mClient.endSession();
			}
			
			return false;
		}
	}
	
    /**
     * Every failure is logged and turned into a null return, including an invalid path, a missing
     * file, or a null result whose getName call throws. Callers skip null results, so one bad path
     * never stops the loop.
     */
    private CSFile lookupEachFile (String vPath)
    {
      CSFile sourceFile = null;
       
      try
      {
       	  CSVPath sourcePath =  new CSVPath(vPath);
       	  sourceFile = mClient.getFile(sourcePath);
           LOGGER.info("Got the file :: " + sourceFile.getName() );
      }
      catch (Exception he)
      {
    	  LOGGER.error ("Could not get the file ", he);
      }
            
      return (sourceFile);
    }
	
	
	
	/**
	 * Does nothing without a client. A failure in endSession is only logged, and the closing
	 * message is logged either way. mClient is not cleared afterwards.
	 */
	private void closeSession()
	{
		if (mClient != null)
		{
			LOGGER.info ("Closing the TS session...");
			
			try
			{
				mClient.endSession();
				
			}
			
			catch (Exception e)
			{
				LOGGER.error ("Error closing TS session ", e);
			}
			
            LOGGER.info("TS session closed!");
		}
	}
	
	/**
	 * Catches anything addAssociations lets escape, so the callers' loops go on to the next file.
	 */
	public void addFileElement(CSFile file,
					           Element base)
	{
		try {
				addAssociations(file, base);
			}
			
			catch (Exception e)
			{
				LOGGER.error("Error in addFileElement", e);
			}
	}
		
		
	/**
	 * Only simple files are handled, and other node kinds add nothing. Child associations are
	 * gathered first, then parent ones, into one list. If either fetch fails, the method returns
	 * before the loop, so none of that file's associations are recorded, not even the child ones
	 * already fetched. A failure while building one element skips only that association.
	 */
	private void addAssociations (CSFile file, Element base)
	{
		CSSimpleFile simpleFile = null;
		
		if (file instanceof CSSimpleFile)
		{
			 simpleFile = (CSSimpleFile)file;
			
			 ArrayList<CSAssociation> associations_array = new ArrayList<CSAssociation> ();
			 
			 try
			 {
	             // Get the associations by child type
				 Collections.addAll(associations_array,simpleFile.getChildAssociations (null, false, false));
				    			
	             // Get the associations by parent type
				 Collections.addAll(associations_array,simpleFile.getParentAssociations(null));			 
			 }
			 
			 catch (Exception e)
			 {
				  LOGGER.error ("Error getting associations for file " + 
						        file.getVPath().toString(),
						        e);
				  return;
			 }
			
			 LOGGER.info("Found " + associations_array.size() + " associations");
				
			 for (int i = 0; i < associations_array.size (); i++)
			 {
			     try
			     {
			    	 // only the association types that the list names are recorded
			    	 if (mAssociationToRecord.contains (associations_array.get(i).getType ()))
			    		 createAssociationElement (associations_array.get(i), base);
			     }
                 catch (Exception e)
			     {
			    	  LOGGER.error ("Error creating association XML for file " + 
			                        file.getVPath().toString(),
						            e);
			     }
			 }
		}
	}
	

	/*
	 * This method scans the workarea specified by vPath
	 * and returns the list of assets in a workarea
	 * 
	 */
	
	public List<CSVPath> getDependencyFileList (CSVPath vPath, 
			                        List<CSVPath> fileList)
                      throws CSInvalidVPathException,
                             CSException
	{

		LOGGER.info("Browsing directory: " + vPath);
		
	    CSNode waNode = mClient.getRoot().lookupByVPath(vPath);
	    
	    if ((waNode != null) && ((waNode instanceof CSWorkarea) || (waNode instanceof CSDir)))
	    {
	           CSNode waChildNode;
	           CSSimpleFile waAsset;
	           String fileExtension;
	           
	            CSNode[] chNodes = waNode.getChildren();
	            for (int i = 0; i < chNodes.length;i++) 
	            {
	                 waChildNode = chNodes[i];

	                 // kind 2: directory, recurse into it
	                 if (waChildNode.getKind() == 2) 
	                 {
	                     // The recursive call adds to the same list, so the result is not
	                     // reassigned.
	                     getDependencyFileList(waChildNode.getVPath(), fileList);
	                 }

	                 else if (waChildNode instanceof CSSimpleFile) 
	                 {
	                     waAsset = (CSSimpleFile)waChildNode;
	                     
	                      fileExtension = waAsset.getVPath().getExtension();
	                     
	             	     /* 
	            		  * Ignore the site resources
	                      * .page, .site and .sitemap
	                      */
	                      
	            	     if ( fileExtension != null &&
	            	          ( fileExtension.equalsIgnoreCase("page") ||
	            		    	fileExtension.equalsIgnoreCase("site") ||
	            		    	fileExtension.equalsIgnoreCase("sitemap") ) )
	            	     {
	                          LOGGER.info("Ignoring site file : " + waAsset.getVPath());
	            	     }
	            		   
	            	     else
	            	     {
	            	    	  fileList.add (waAsset.getVPath());
	            	     }
	                 }
	            }
	    }
   		  
	    return (fileList);
	}
	
/*
 * This method scans the sites folder in a Workarea
 * and reads each site file to find the dependent assets
 * for that file.
 * 
 * Returns the list of all the dependent files for the sites
 */
	
public ArrayList<String> getSiteDependencyFileList (CSVPath vPath, 
											ArrayList<String> fileList,
											DependencyProcessor dependencyProcessor)
            								 throws CSInvalidVPathException,
            								CSException
{
  LOGGER.info("Browsing directory: " + vPath);
      
   CSNode sitesNode = mClient.getRoot().lookupByVPath(vPath);
   Set<CSFile> tmp = null;
   CSSimpleFile siteFile = null;
   String depFileVPath = null;

   if ((sitesNode != null) && (sitesNode instanceof CSDir))
   {
	       CSNode siteNode;

           CSNode[] chNodes = sitesNode.getChildren();
           
           for (int i = 0; i < chNodes.length;i++) 
           {
                siteNode = chNodes[i];

                // kind 2: directory, recurse into it
                if (siteNode.getKind() == 2) 
                {
                    getSiteDependencyFileList(siteNode.getVPath(), fileList, dependencyProcessor);
                }

                else if (siteNode instanceof CSSimpleFile) 
                {
                	siteFile =(CSSimpleFile) siteNode;
                	LOGGER.info("Looking for dependent URIs on file : " +  siteFile.getVPath());
                	if (dependencyProcessor.canProcess(siteFile, mClient))
                	{
                		// The processor receives the open client and may look up further files
                		// through it; the loop below reads every entry of the returned set.
                		tmp = dependencyProcessor.process (siteFile, mClient);
                		
                		LOGGER.info("Found " + tmp.size() + " dependencies.");
                		for (CSFile currentFile: tmp)
                		{
                			depFileVPath = currentFile.getVPath().toString();
                		
                			// The linear contains check keeps each path in the list only once,
                			// which createSiteAssociationManifest relies on when it iterates only
                			// the entries added for the current site.
                			if (!fileList.contains(depFileVPath))
                		    {
                                LOGGER.info("Adding file to dependency file : " + depFileVPath);
                                fileList.add (depFileVPath);
                		    }
                		
                			else
                			{
                				LOGGER.info("The dependency file list already contains this file : " +  depFileVPath);
                			}
                		}
                	}
                	
                	else
                	{
                		LOGGER.info("The Dependency Processor cannot process this file : " + siteFile.getVPath());
                	}
                }
           }
   }
   
   return (fileList);
}


/**
 * A null document returns without creating a file, so a run that never built a document leaves no
 * manifest, the old one having already been deleted. Open and write errors, including an
 * unsupported charset, are logged here rather than thrown. The writer and stream are closed in
 * reverse order, which flushes the output.
 */
private void writeToManifestFile (String lFile, Document dom) throws IOException
{
	if (dom == null)
	{
		return;
	}
	
	try (FileOutputStream fos = new FileOutputStream(lFile);
		 PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(fos,UTF_ENCODING)))
	{
		   dom.write(printWriter);
		}
		catch (IOException e)
        {
        	LOGGER.error ("Error writing to the manifest file", e);
        }
		
}



/**
 * handleArgs and createAssociationList can end the JVM before any session exists. Missing user or
 * password properties are passed on as null, and an unset or empty iw.home becomes ".". Only
 * "all", in any case, selects the full workarea, and every other mode value takes the sites path.
 */
public static void main(String[] args)
{
	
      AssociationManifestCreator xmlManifest = new AssociationManifestCreator();
      xmlManifest.handleArgs(args);
      String uid = System.getProperty ("iw.user.name");
      String pwd = System.getProperty ("iw.user.pwd");
      
      
      String iwhome = System.getProperty ("iw.home");
      if( ( iwhome == null ) || ( iwhome.length() == 0 ) )
              iwhome = ".";
      
      String host = args[0];
      String waPath = args[1];
      xmlManifest.createAssociationList(args[2]);
      String allWAAssets = args[3];
      String manifestPath = args[4];
      
      LOGGER.info ("Starting Manifest creation. Arguments supplied are: ");
      LOGGER.info("First - TeamSite Host : " + args[0]);
      LOGGER.info("Second - Workarea Path : " + args[1]);
      LOGGER.info("Third - File listing the Associations to record : " + args[2]);
      LOGGER.info("Fourth - Record Associations of all assets in workarea or only assets that the site depends on : " + args[3]);
      LOGGER.info("Fifth - Manifest File Path : " + args[4]);
      
      if (allWAAssets.equalsIgnoreCase("all"))
          xmlManifest.createWAAssociationManifest (uid, pwd, iwhome, host, waPath, manifestPath);
      else
      {
          // the dependency processors need the tool context (VPathHelper), started as the other tools start it
          LiveSiteContext.init(System.getProperty("lsconfig.dir"), true);
          xmlManifest.createSiteAssociationManifest (uid, pwd, iwhome, host, waPath, manifestPath);
      }
}


/**
 * The old manifest is deleted before the session opens, so if opening fails no manifest remains.
 * The delete result is only logged. A lookup failure leaves waNode null, and then no document is
 * built and nothing is written. Otherwise the finally block writes whatever was built, so a
 * CSException during traversal still yields a manifest of the files handled so far.
 */
private void createWAAssociationManifest (String uid, String pwd, String iwhome, String host, String waPath, String manifestPath)
{
      boolean manifestExists = false;
      boolean isTSSessionOpen = false;
      
      try
      {
     	    File manifestFile = new File(manifestPath);
			manifestExists = manifestFile.exists();
			
			if (manifestExists)
			{
				LOGGER.info("Removing the existing manifest file - " + manifestFile);
				manifestFile.delete();
				
				manifestExists = manifestFile.exists();
				LOGGER.info("Does manifest file still exist - " + manifestExists);
				
			}
			
    	    isTSSessionOpen = openSession (uid, pwd, host, iwhome);
    	    
    	    if (!isTSSessionOpen)
            {
             	LOGGER.error ("Could not open session with TeamSite!");
             	return;
             }
	      
          CSFile sourceFile = null;
          CSVPath assetPath = null;
          
          
    	  Element base = null;
    	  
     	  // Only one trailing separator is removed, e.g. "/default/main/wa/" becomes
     	  // "/default/main/wa", before the path is turned into a CSVPath.
     	  if (waPath.trim().endsWith(VPATH_SEPARATOR))
 		  {
    	    	  waPath = waPath.substring(0, waPath.length() - 1);
    	    	  
 		  }
     	  
          CSVPath waVpath = new CSVPath(waPath);
          
          CSNode waNode  = null;
          
          try
          {   
        	    LOGGER.info("Finding node with path : " + waVpath);
          	    waNode = mClient.getRoot().lookupByVPath(waVpath);
          }
            
          catch (CSInvalidVPathException e)
          {
	            LOGGER.error ("Invalid workarea path", e);
	            e.printStackTrace ();
          }
          
          catch (CSException e)
          {
    	        LOGGER.error ("Error browsing workarea", e);
    	        e.printStackTrace ();
          }
          
          if (waNode == null)
          {
        	    LOGGER.info ("Could not find workarea");
          }
          
          else
          {
          Document doc = null;
          List<CSVPath> fileList = new ArrayList<CSVPath> ();
      
          try
          {
                  doc = Dom4jUtils.newDocument();
          		doc.addElement(ROOT_TAG);
                  base = doc.getRootElement();
          
              // All paths are collected before any lookup, then each is fetched again by its
              // string form, and lookups that fail are skipped.
              fileList = getDependencyFileList(waVpath, fileList);
                    
                    Iterator<CSVPath> i = fileList.iterator();
                    
                    while (i.hasNext())
                    {
                    	assetPath = i.next();
      	        		LOGGER.info ("Processing path :: " + assetPath);
      	        		sourceFile = lookupEachFile (assetPath.toString());
      	        		if (sourceFile != null)
      	        		{
      	        			addFileElement(sourceFile, base);
      	        		}
                    }
          }
            
          catch (CSInvalidVPathException e)
          {
   	            LOGGER.error ("Invalid vpath", e);
          }
            
          catch (CSException e)
          {
   	            LOGGER.error ("Error browsing workarea", e);
          }
          finally
          {
            	LOGGER.info("Closing Site Resource List...");   
            	writeToManifestFile (manifestPath, doc);
            	LOGGER.info("Completed manifest!");

          }
          }
          // Reached whether the workarea was found or not, so an opened session is ended on both
          // branches.
          closeSession();
      }

      catch (IOException e)
      {
      	  LOGGER.error ("Error in createWAAssociationManifest ", e);
      	  closeSession();
      }
       
      LOGGER.info("Manifest creation done!");
}

/**
 * Looks in waPath plus "/sites", e.g. "/default/main/wa/" gives "/default/main/wa/sites". Only
 * directory children of that folder count as sites, and files lying directly in it are ignored.
 * The document is created only when the folder has at least one child. Otherwise doc stays null
 * and no manifest is written. The outer catch closes the session only if it was opened.
 */
public void createSiteAssociationManifest (String uid, String pwd, String iwhome, String host, String waPath, String manifestPath)
{
      boolean manifestExists = false;
      boolean isTSSessionOpen = false;
      
      try
      {
     	    File manifestFile = new File(manifestPath);
			manifestExists = manifestFile.exists();
			
			if (manifestExists)
			{
				LOGGER.info("Removing the existing manifest file - " + manifestFile);
		
				manifestFile.delete();
				manifestExists = manifestFile.exists();
				LOGGER.info("Does manifest file still exist - " + manifestExists);
				
			}
			
    	    isTSSessionOpen = openSession (uid, pwd, host, iwhome);
    	    
    	    if (isTSSessionOpen)
    	    {
	                CSFile asset = null;
	          
	     	    if (waPath.trim().endsWith(VPATH_SEPARATOR))
	 		    {
	     	    	  waPath = waPath.substring(0, waPath.length() - 1);
	 		    }

	          String sitesFolderPath = waPath + VPATH_SEPARATOR + "sites";
	          CSVPath sitesFolderVpath =  new CSVPath(sitesFolderPath);
	          
	          CSNode sitesNode = null;
	      
	          try
	          {
	        	  	LOGGER.info("Finding the sites folder in the workarea : " + sitesFolderVpath);
	        	  	sitesNode = mClient.getRoot ().lookupByVPath(sitesFolderVpath);
	          }
	            
	          catch (CSInvalidVPathException e)
	          {
		            LOGGER.error ("Invalid workarea/site path", e);
		            e.printStackTrace ();
	          }
	          
	          catch (CSException e)
	          {
		            LOGGER.error ("Error browsing sites in the workarea", e);
		            e.printStackTrace ();
	          }
	          
	          if (sitesNode == null)
	          {
	        	    LOGGER.info("There are no sites in the workarea");
	          }
	          
	          else
	          {
	          Document doc = null;
	          Element base = null;
	          ArrayList<String> dependentFilesListForSite = new ArrayList<String> ();
	      
	          try
	          { 
	               CSNode[] siteNodes = sitesNode.getChildren();
	               
	               if (siteNodes.length > 0)
	        	   {
		        	LOGGER.info("Creating new manifest - " + manifestPath);    		  
		    		doc = Dom4jUtils.newDocument();
		    		doc.addElement(ROOT_TAG);
		    		base = doc.getRootElement();
	                   
	                // This bean loads the various DependencyProcessor 

	                XmlBeanFactory bf = new XmlBeanFactory(new ClassPathResource(SPRING_CONF_FILE, getClass()));
	                DependencyProcessor dependencyProcessor = (DependencyProcessor) bf.getBean(DEP_PROCESSOR_BEAN_ID);
	      
	               for (int i = 0; i < siteNodes.length;i++) 
	               {         
	                  if (siteNodes[i] instanceof CSDir)
	                  {
			              /*
						   * Get the list of all the dependent assets 
						   * for this site (for all assets in the site)
						   */
	                      int firstNewEntry = dependentFilesListForSite.size();
	                	  
	                      dependentFilesListForSite = getSiteDependencyFileList (siteNodes[i].getVPath (), 
	                    		                    dependentFilesListForSite, dependencyProcessor);
	                      
	      	        	LOGGER.info("DependentFilesListForSite :: " + dependentFilesListForSite);   
	                    
	      	        	Iterator<String> i1 = dependentFilesListForSite.listIterator(firstNewEntry);
	                          
	      	        	while (i1.hasNext())
	      	        	{
	      	        		String assetPath = i1.next();
	      	        		LOGGER.info ("Processing Path :: " + assetPath);
	      	        		
	      	        		asset = lookupEachFile (assetPath);
	      	        		if (asset != null)
	      	        		{
	      	        			addFileElement(asset, base);
	      	        		}
	      	        	}
	                  }           		  
	               }
	        	   }
	               
	               else
	               {
	        	       LOGGER.info("There are no sites in the workarea");
	               }
	          }
	            
	          catch (CSInvalidVPathException e)
	          {
	   	            LOGGER.error ("Invalid vpath", e);
	          }
	            
	          catch (CSException e)
	          {
	   	            LOGGER.error ("Error browsing sites in the workarea", e);
	          }    
	          
	          finally
	          {
	            	LOGGER.info("Closing Site Resource List...");
	            	    
	            	// Runs even after a CSException, so paths processed before the failure still
	            	// reach the manifest; a null doc writes nothing.
	            	writeToManifestFile (manifestPath, doc);

	            	LOGGER.info("Completed manifest!");
	          } 
	          }
	          
	          // Closes the session whether or not the sites folder was found.
	          closeSession();
    }
    
    else
    {
    	 	// The manifest was already deleted by this point, so a failed session leaves no
    	 	// manifest file.
    	 	LOGGER.error ("Could not open session with TeamSite!");
    	 	return;
     }
      }
      
      catch (Exception e)
      {
      	  LOGGER.error ("Error in createSiteAssociationManifest ", e);
      	  if (isTSSessionOpen)
      	       closeSession();
      }
}



}
