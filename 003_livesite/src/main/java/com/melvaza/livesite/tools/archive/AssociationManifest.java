/*
 * Reads an XML association manifest from an archive zip and recreates the associations it lists
 * between files in a destination workarea. apply parses the zip entry with dom4j and keeps the
 * reader and document in fields. It resolves the workarea once and then walks each association
 * element. Each association needs primary and secondary children, whose text is either an absolute
 * vpath with a leading slash or a path relative to the workarea. The direction attribute chooses
 * parent or child creation, and type and version_specific are passed through. Problems with a
 * single entry are logged and skipped, so apply returns true once the manifest parses and the
 * workarea resolves, however many associations fail.
 */
package com.melvaza.livesite.tools.archive;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSAssociatable;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSVPath;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class AssociationManifest 
{
    /**
     * Both fields are replaced on every apply call, and the document holds the manifest parsed
     * last.
     */
    private SAXReader mSaxReader = null;
    private Document mDocument = null;
	protected final Log mLogger;
	
	public AssociationManifest()
	{
    	mLogger = LogFactory.getLog(this.getClass());
	}
	
	/**
	 * Read the association manifest from the archive, parse each association node, and create the described associations.  Each association
	 * should fully describe which objects are included.
	 * @param zip - the ZipFile containing the archive
	 * @param client
	 * @param destWorkarea - the workarea in which associations should be created
	 * @param manifestPath
	 * @return boolean - false if the manifest or the workarea could not be found, true otherwise; failures of single associations are only logged.
	 * @throws DocumentException
	 * @throws IOException
	 */
	public boolean apply(ZipFile zip, CSClient client, String destWorkarea, String manifestPath) throws DocumentException, IOException
	{
        // The manifest is looked up by exact entry name, and a missing entry is logged at info
        // level and returns false before any parsing.
        ZipEntry manifestEntry = zip.getEntry(manifestPath);
        if (manifestEntry == null)
        {
        	mLogger.info("No manifest found at " + manifestPath);
        	return false;
        }
        InputStream in = zip.getInputStream(manifestEntry);
    	mSaxReader = new SAXReader();
    	// the archive is external input, so external entities and DTDs are not resolved
    	try
    	{
    		mSaxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		mSaxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		mSaxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	}
    	catch (SAXException e)
    	{
    		// Parsing still goes ahead when the parser rejects one of these features; only a
    		// warning is logged.
    		mLogger.warn("Could not disable external entities for the association manifest parser: " + e);
    	}
    	// The finally block closes the entry stream even when a malformed manifest throws
    	// DocumentException, and that exception still propagates to the caller.
    	try
    	{
    		mDocument = mSaxReader.read(in);
    	}
    	finally
    	{
    		in.close();
    	}
    	if (mDocument == null)
    	{
    		mLogger.warn("Association manifest present in archive, but could not be parsed");
    		return false;
    	}
    	// Matches association elements at any depth, in document order; with no matches the loop
    	// never runs and true is returned once the workarea resolves.
    	List assocList = mDocument.selectNodes("//association");
    	CSArea area = null;
		try
		{
			// The workarea is resolved once, before the loop, and every relative primary or
			// secondary lookup uses it.
			area = client.getWorkarea(new CSVPath(destWorkarea), true);
		}
		catch (CSException e)
		{
    		mLogger.error("CSException finding destination workarea " + destWorkarea + ".  This is probably a bug.  No associations created." + e);
    		return false;
		}
		if(area == null)
		{
    		mLogger.error("No workarea found at vpath" + destWorkarea + ".  This is probably a bug.  No associations created.");
    		return false;
    		
		}
		// One-based position of the current association, used only in log messages; skipped
		// entries are counted too, so the numbers match the manifest order.
		int count = 0;
		Iterator assocIter = assocList.iterator();
		while (assocIter.hasNext())
		{
			count++;
			Node assocNode = (Node) assocIter.next();
			Node primaryNode = assocNode.selectSingleNode("primary");
			Node secondaryNode = assocNode.selectSingleNode("secondary");
			if (primaryNode == null)
			{
        		mLogger.warn("WARNING: No Primary node for association " + count + " in association manifest... skiping");
				continue;
			}
			if (secondaryNode == null)
			{
        		mLogger.warn("WARNING: No Secondary node for association " + count + " in association manifest... skiping");
				continue;
			}
			// parseBoolean is true only for a case-insensitive "true", so a missing external
			// attribute means the association is internal.
			boolean isExternal = Boolean.parseBoolean(((Element) secondaryNode).attributeValue("external"));
			if (isExternal)
			{
        		mLogger.warn("WARNING: External associations are not implemented in the Archive Installer [yet].  Skipping association " + count + " in association manifest");
				continue;
			}
			String primaryVpath = primaryNode.getText();
			CSFile primaryFile = null;
			try
			{
				// A leading slash marks an absolute vpath that is resolved through the client.
				// Anything else, such as templates/a.xml, is resolved against the destination
				// workarea.
				if (primaryVpath.startsWith("/"))
				{
					CSVPath primaryCSVPath = new CSVPath(primaryVpath);
					primaryFile = client.getFile(primaryCSVPath);
				}
				else
				{
					CSAreaRelativePath relpath = new CSAreaRelativePath(primaryVpath);
					primaryFile = area.getFile(relpath);
				}
			}
			catch (CSException e)
			{
        		mLogger.warn("ERROR: CSException when finding file by vpath " + primaryVpath + ".  Skipping association " + count + " in manifest.");
				continue;
			}
			if (primaryFile == null)
			{
        		mLogger.warn("ERROR: Could not find CSFile for vpath " + primaryVpath + ".  Skipping association " + count + " in manifest.");
				continue;
			}
			String secondaryVpath = secondaryNode.getText();
			CSFile secondaryFile = null;
			try
			{
				if (secondaryVpath.startsWith("/")) //This is an absolute vpath
				{
					CSVPath secondaryCSVPath = new CSVPath(secondaryVpath);
					secondaryFile = client.getFile(secondaryCSVPath);
				}
				else
				{
					CSAreaRelativePath relpath = new CSAreaRelativePath(secondaryVpath);
					secondaryFile = area.getFile(relpath);
				}
			}
			catch (CSException e)
			{
        		mLogger.warn("ERROR: CSException when finding file by vpath " + secondaryVpath + ".  Skipping association " + count + " in manifest.");
				continue;
			}
			if (secondaryFile == null)
			{
        		mLogger.warn("ERROR: Could not find CSFile for vpath " + secondaryVpath + ".  Skipping association " + count + " in manifest.");
				continue;
			}
			String type = ((Element) assocNode).attributeValue("type");
			// A missing version_specific attribute parses as false, and type stays null when its
			// attribute is absent.
			Boolean versionSpecific= Boolean.parseBoolean(((Element) assocNode).attributeValue("version_specific"));
			// Each manifest entry links exactly one secondary, wrapped in the array that the
			// create methods take.
			CSAssociatable secondaries[] = {secondaryFile};
			// Direction is compared exactly and case-sensitively; any other value, including a
			// missing attribute, falls to the final branch and is skipped.
			if ("parent".equals(((Element) assocNode).attributeValue("direction")))
			{
				// Catching Exception means any failure, runtime ones included, skips only this
				// entry, and later associations are still tried.
				try
				{
					primaryFile.createParentAssociations(secondaries, type, versionSpecific);
				}
				catch (Exception e)
				{
	        		mLogger.warn("WARNING: CS Exception while creating parent association from " + primaryVpath + " to " + secondaryVpath + " of type " + type + "(association " + count + " in manifest): " + e);
					continue;
				}
        		mLogger.info("Created parent association from " + primaryVpath + " to " + secondaryVpath + " of type " + type);
			}
			else if ("child".equals(((Element) assocNode).attributeValue("direction")))
			{
				try
				{
					primaryFile.createChildAssociations(secondaries, type, versionSpecific);
				}
				catch (Exception e)
				{
	        		mLogger.warn("WARNING: CS Exception while creating child association from " + primaryVpath + " to " + secondaryVpath + " of type " + type + "(association " + count + " in manifest): " + e);
					continue;
				}
        		mLogger.info("Created child association from " + primaryVpath + " to " + secondaryVpath + " of type " + type);
			}
			else
			{
        		mLogger.warn("ERROR: Association " + count +" in manifest is not of direction child or parent.  Skipping.");
			}
		}
		// Reaching this point means the manifest and workarea were both found; per-association
		// failures show only in the log.
		return true;
	}
}
