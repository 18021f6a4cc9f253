package com.melvaza.livesite.taxonomy.service.util;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.taxonomy.TaxonomyXml;
import com.melvaza.livesite.taxonomy.service.TaxonomyServiceException;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.serverutils100.utild.UtildClient;
import com.melvaza.serverutils100.utild.UtildClientException;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Static helpers only, so the class is final and its constructor private.
 */
public final class TaxonomyServiceUtil {

	protected static final Log LOGGER = LogFactory
			.getLog(TaxonomyServiceUtil.class);

	private TaxonomyServiceUtil() {
	}

	/**
	 * This method looks up <TEAMSITE_HOME>/LiveSite/taxonomies Directory and
	 * creates sub directories under <TEAMSITE_HOME>/LiveSite/taxonomies based
	 * on the area VPATH Points to the storage location for storing the indices
	 * 
	 * @param indexPath -
	 *            The Taxonomy VPath of the area
	 * @return String - the resolved storage path
	 */
	public static String resolveTaxonomyStoragePath(String indexPath)
			throws TaxonomyServiceException {

		String mDbHome = "";

		// get the teamsite home path
		try {
			String iwhome = UtildClient.getServerProperty("iwhome");
			mDbHome = iwhome + File.separator + "LiveSite" + File.separator
					+ "taxonomies";
		} catch (UtildClientException e) {
			throw new TaxonomyServiceException(
					"Error occured while retrieving iwhome server property ",
					"SYSTEM_ERROR");
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Resolving storage for taxonomy " + indexPath);
		}

		if (!"".equals(mDbHome)) {

			// indexPath is appended with no separator, so it must start with one: iwhome "/opt/iw"
			// and "/default/main" give "/opt/iw/LiveSite/taxonomies/default/main".
			mDbHome = mDbHome + indexPath;
			File f = new File(mDbHome);

			if (!f.exists()) {
				// Missing parent directories are created too; the path is returned whether or not
				// creation succeeded.
				f.mkdirs();
			}
		}

		return mDbHome;
	}

	/**
	 * This method validates if the Taxonomy with ID (indexid) is valid or not.
	 * 
	 * It reads the taxonomy file derived from the area VPath and checks if the
	 * index id is present as a taxonomy label. If it is valid and no index
	 * exists yet, the taxonomy is parsed and indexed.
	 * 
	 * @param indexPath
	 * @param taxonomyId
	 * @return true or false
	 * @throws TaxonomyServiceException
	 */
	public static boolean validateTaxonomy(String indexPath,
			String taxonomyId, LiveSiteContextService lsContext)
			throws TaxonomyServiceException {

		boolean isTaxonomyValid = false;
		try {

			// get the taxonomy vpath
			String areaVpath = indexPath.replaceAll("\\\\", "/");
			// Backslashes become "/" because the vpath is built from this form, while the storage
			// lookup below still uses the raw indexPath.
			String taxonomyVPath = VPathHelper.getInstance()
					.getTaxonomyFileVPath(areaVpath);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Taxonomy Vpath :" + taxonomyVPath
						+ " derived from area Vpath :" + areaVpath);
			}

			// get the AreaXML document and fetch taxonomyID's
			CSSimpleFile file = (CSSimpleFile) lsContext.getCSClient()
					.getRoot().lookupByVPath(
							new CSVPath(taxonomyVPath));

			Document doc = Dom4jUtils.newDocument(NodeHelper.readFileData(file));

			TaxonomyXml taxonomyXml = new TaxonomyXml(doc, taxonomyVPath);

			List taxonomyNodeList = taxonomyXml.getDocument().selectNodes(
					"area/taxonomy/label");

			Iterator taxonomyNodeListIterator = taxonomyNodeList.iterator();
			Node taxonomyNode = null;

			String taxonomyLabel = null;

			// The loop does not stop at a match; the id is valid if any label equals it exactly,
			// case included.
			while (taxonomyNodeListIterator.hasNext()) {

				taxonomyNode = (Node) taxonomyNodeListIterator.next();

				taxonomyLabel = taxonomyNode.getText();

				if (taxonomyLabel.equals(taxonomyId)) {
					isTaxonomyValid = true;
				}
			}

			// check if taxonomy database for this index id has been already
			// created
			if (isTaxonomyValid) {

				// The database check and parse run only for a valid id, and parsing is skipped
				// when a .db file already exists, so an existing database is reused.
				boolean indexesCreated = checkDbIndexes(indexPath, taxonomyId,
						lsContext);

				if (!indexesCreated) {
					// parse the area and create documens and indexes
					TaxonomyParser.parseAndIndex(taxonomyXml, lsContext);
				}
			}
		} catch (CSException cs) {

			// CSException is reported to the caller as a TaxonomyServiceException.
			LOGGER.error("Error occured while validating taxonomy " + taxonomyId, cs);
			throw new TaxonomyServiceException(
					"Error occured while validating taxonomy " + taxonomyId,
					"SYSTEM_ERROR");
		}

		return isTaxonomyValid;
	}

	/**
	 * This method checks if the storage directory for the area contains the
	 * database file (taxonomyId + ".db") of the given taxonomy.
	 * 
	 * @return true if the database file exists
	 */
	private static boolean checkDbIndexes(final String indexPath,
			final String taxonomyId, final LiveSiteContextService lsContext) {

		String mDbHome = "";

		boolean indexesCreated = false;

		// get the teamsite home path
		try {
			String iwhome = UtildClient.getServerProperty("iwhome");
			mDbHome = iwhome + File.separator + "LiveSite" + File.separator
					+ "taxonomies";

		} catch (UtildClientException e) {

			// Logged, not thrown; mDbHome stays "", the check below is skipped and false is
			// returned, so the caller parses again.
			LOGGER
					.error("Error occured while retrieving iwhome server property");

		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Checking if taxonomy " + taxonomyId + " exists");
		}
		if (!"".equals(mDbHome)) {

			mDbHome = mDbHome + indexPath;
			File f = new File(mDbHome);

			if (f.isDirectory()) {

				// Only an exact name counts: id "products" matches "products.db" and nothing else.
				String[] validTaxonomyFileList = f.list(new FilenameFilter() {
					@Override
					public boolean accept(final File taxonomyFile,
							final String name) {
						if (name.equals(taxonomyId + ".db")) {
							return true;
						}
						return false;
					}
				});

				if (validTaxonomyFileList.length > 0) {
					indexesCreated = true;
				}
			}
		}
		return indexesCreated;
	}

}
