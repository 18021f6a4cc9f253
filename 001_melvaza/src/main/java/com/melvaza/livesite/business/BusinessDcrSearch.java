package com.melvaza.livesite.business;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSRemoteException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.search.CSIndexedAttribute;
import com.melvaza.cssdk.search.CSIndexedTemplatingAttribute;
import com.melvaza.cssdk.search.CSSearchEngine;
import com.melvaza.livesite.business.search.DcrSearchParameters;
import com.melvaza.livesite.business.search.DcrSearchQuery;
import com.melvaza.livesite.business.search.DcrSearchResult;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.RegexUtils;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.model.property.DCRProperty;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.ui.base.i18n.LocaleBean;
import com.melvaza.ui.teamsite.filesys.blc.BranchConfigException;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderFactory;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderIfc;
import com.melvaza.ui.teamsite.lscs.LscsClientFactory;
import com.melvaza.ui.teamsite.util.VpathUtils;
import com.melvaza.wcm.lscs.AttributeInfo;
import com.melvaza.wcm.lscs.Client;
import com.melvaza.wcm.lscs.Document;
import com.melvaza.wcm.lscs.LSCSException;
import com.melvaza.wcm.lscs.LSCSIterator;
import com.melvaza.wcm.lscs.query.Constraint;
import com.melvaza.wcm.lscs.query.Query;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The business logic layer to support DCR search functionality.
 */
public class BusinessDcrSearch extends BaseBusiness 
{

    /** Search status codes returned by isSearchAvailable. */
    public static final int STATUS_READY=1;
    /**
     * Negative codes mean no index status could be read from the engine.
     */
    public static final int STATUS_NOT_INDEXED=0;
    public static final int STATUS_UNAVAILABLE=-1;
    public static final int STATUS_ERROR=-2;
    
    protected static final int MAX_RESULTS = 100;
    
	/**
	 * Main constructor.
	 */
	public BusinessDcrSearch(LiveSiteContextService liveSiteContext)
	{
	    super(liveSiteContext);
	}
	
	/**
	 * Returns the status of the search engine, and if it is searchable.
	 * See constants above for values.
	 * @return int status code (see BusinessDcrSearch constants)
	 */
	public int isSearchAvailable(String areaVPath)
	{
		try
		{
			CSSearchEngine engine = this.getSearchEngine();
            CSBranch branch = mLiveSiteContext.getCSClient().getBranch(new CSVPath(areaVPath).getBranch(), true);
			
	        try
	        {
				if(engine.getIndexStatus(branch) == 10 ||
                    engine.getIndexStatus(branch) == -1)
				{
					return STATUS_READY;
				} 
				else
				{
	                return STATUS_NOT_INDEXED;
			    } 
	        }
	        catch (CSRemoteException e)
	        {
	            // Only error code 5057 maps to STATUS_UNAVAILABLE; any other remote error is
	            // rethrown instead.
	            if(e.getErrorCode() == 5057)
	            {
	                mLogger.warn("Search server unavailable.");
	                return STATUS_UNAVAILABLE;
	            }
	            else
	            {
	                throw e;   
	            }
	        }
		}
		catch(CSException e)
		{
		    mLogger.error("Error connecting to Search server for area: " + areaVPath, e);
            // Connection or lookup failures are logged and returned as STATUS_ERROR, never thrown.
            return STATUS_ERROR;
		}
	}
	
	/**
	 * Returns the CSSearchEngine used by the application.
	 * @return the CSSearchEngine used by the application
	 */
	protected CSSearchEngine getSearchEngine()
	{
		CSClient client = mLiveSiteContext.getCSClient();
		return client.getSearchEngine();
	}
	
	/**
	 * Returns a list of search results.
	 * @param areaVPath the path of the area to search
	 * @param params the parameters to query by
	 * @return the results of the search
	 */
	public List search(String areaVPath, DcrSearchParameters params) throws BusinessException
	{
	    mLogger.debug("Searching: " + areaVPath);
	    mLogger.debug(params);

	    // Starts as an empty array, not null, so the catch blocks can log the areas even when the
	    // lookup fails before assignment.
	    CSArea areas[] = new CSArea[0];
	    // Both constraints stay null until query building succeeds, so a failure before that logs
	    // "null" for them.
	    Constraint contentConstraint = null;
	    Constraint fieldConstraint = null;
		try 
		{
			// Build the areas array
	        CSClient client = mLiveSiteContext.getCSClient();
		    // The vpath must resolve to an area: the node is cast to CSArea, and areas[0] is then
		    // dereferenced for its branch and vpath.
		    areas = new CSArea[]{
		            (CSArea) client.getRoot().lookupByVPath(new CSVPath(areaVPath))
	        };
	        if (areas[0] == null)
	        {
	            throw new BusinessException(BusinessErrors.INVALID_VPATH, "Unable to perform search");
	        }

	        // Build the constraints
	        DcrSearchQuery query = new DcrSearchQuery(params, this, areaVPath, 
	                isMasterLocaleSelected(areas[0].getBranch(), params.getLanguage()));
	        contentConstraint = query.generateContentConstraint();
	        fieldConstraint = query.generateFieldConstraint();
	        
	        // Instantiate the LSCS Client
	        Client lscsClient = LscsClientFactory.getLscsClient(client);
            lscsClient.setContextString(areas[0].getVPath().toString());
    
	        // Build the query string
	        Query lscsQuery = new Query(contentConstraint, fieldConstraint, null);
	        mLogger.debug("Querying by: ");
	        // The guard keeps debug logging from failing when the area lookup returned null.
	        mLogger.debug("  areas:       {" + ((0 != areas.length && areas[0] != null)?(areas[0].getVPath().toString()):"null") + "}");
	        mLogger.debug("  constraint:  " + contentConstraint);
	        mLogger.debug("  MAX_RESULTS: " + MAX_RESULTS);
	        
	        // Execute the query on the LSCS client, and build the results into a list
	        LSCSIterator<Document> resultsIter = lscsClient.getDocuments(lscsQuery.toString(), 0, -1);
	        List results = new ArrayList();
	        // A null iterator yields an empty result list rather than an error.
	        if(null != resultsIter)
	        {
		        while(resultsIter.hasNext())
		        {
		        	Document result = resultsIter.next();
		        	CSVPath contextVPath = new CSVPath(result.getContextPath());
		        	// Results whose context path has area type 1 are rewritten to the staging path
		        	// before the file lookup.
		        	if (contextVPath.getAreaType() == 1)
				    	contextVPath = VpathUtils.convertToStaging(contextVPath);
		        	// The file is addressed by joining the document's relative path onto its
		        	// context vpath.
		        	CSFile file  = client.getFile(contextVPath.concat(result.getPath()));
		           
			        // Only nodes of kind 1 are kept; the cast to CSSimpleFile relies on this
			        // check, and all other nodes are dropped silently.
			        if(file.getKind() == 1)
			        {
			            DcrSearchResult dcrSearchResult = new DcrSearchResult((CSSimpleFile) file);
			            if(mLogger.isDebugEnabled()) mLogger.debug("Found result: " + dcrSearchResult.getFileName());
			            results.add(dcrSearchResult);
			        }
		        }
	        }

	        // Collections.sort on this raw list needs every DcrSearchResult to be Comparable, or
	        // it throws ClassCastException; an empty list sorts to itself.
	        Collections.sort(results);
	        return results;
		} 
		catch (ParseException e) 
		{
			// ParseException can only come from the query-building calls above that declare it,
			// and is reported as bad user input.
			throw new BusinessException(BusinessErrors.INVALID_USER_INPUT_FORMAT, "Invalid date format.", e);
		} 
		catch (CSException e) 
		{
			mLogger.error("Exception looking up area.");
			mLogger.error("Querying by: ");
	        mLogger.error("  areas:       {" + ((0 != areas.length && areas[0] != null)?(areas[0].getVPath().toString()):"null") + "}");
	        mLogger.error("  content constraint:  " + contentConstraint);
	        mLogger.error("  field constraint:  " + fieldConstraint);
	        mLogger.error("  MAX_RESULTS: " + MAX_RESULTS);

			// Any CSException, whether from the lookup or later, is reported as INVALID_VPATH.
			throw new BusinessException(BusinessErrors.INVALID_VPATH, "Unable to perform search", e);
		} 
		catch (LSCSException e) 
		{
			mLogger.error("Exception performing search.");
			
			mLogger.error("Querying by: ");
	        mLogger.error("  areas:       {" + ((0 != areas.length && areas[0] != null)?(areas[0].getVPath().toString()):"null") + "}");
	        mLogger.error("  content constraint:  " + contentConstraint);
	        mLogger.error("  field constraint:  " + fieldConstraint);
	        mLogger.error("  MAX_RESULTS: " + MAX_RESULTS);

			throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to perform search", e);
		}		
	}
	
	/**
	 * Test whether the given locale is the master locale of the branch.
	 * @param branch the branch for which the locale has to be tested
	 * @param locale the searched locale
	 * @return whether the given locale is the master locale of the branch
	 */
	protected boolean isMasterLocaleSelected(CSBranch branch, String locale){
      
	    // A null branch is treated as not master, with no call to the config provider.
	    if (branch == null){
	         return false;
	    }
	    
	    CSClient client = mLiveSiteContext.getCSClient();
	    BranchConfigProviderIfc configProvider = BranchConfigProviderFactory.getProvider();
	    
      try {
          // A null or empty locale, or a branch without G11N, counts as not master rather than as
          // an error.
          if(StringUtils.isEmpty(locale)|| !configProvider.isG11NEnabled(client, branch) ) {
              return false;
          }
          if(mLogger.isDebugEnabled())
          {
              mLogger.debug("Checking if locale is master locale: " + locale + " for branch: " + branch.getVPath());
          }
          Locale masterLocale = configProvider.getMasterLocale(client, branch);
          if(null == masterLocale)
          {
              // BusinessException can be thrown from this method without a throws clause, so it
              // must be unchecked and reaches the caller unwrapped.
              throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, 
                      "Got null for master locale, BLC is corrupter for the branch");
          }
          // The locale string is converted before comparing, so a master locale of fr_FR matches
          // the string "fr_FR" but not "fr".
          return masterLocale.equals(LocaleBean.stringToLocale(locale));
      }
      catch(BranchConfigException e)
      {
          mLogger.error("Exception fetching beanch locale for branch: " + branch);
          throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, 
                  "Unable to fetch branch locale", e);
      }
    }
	
	
   /**
    * Fetch the list of indexed attributes of a DCR.
    * @param dcrType the DCR type to fetch
    * @param lscsClient the LSCS client to query
    * @return a BeanList of indexed attributes 
    */
	protected BeanList getDCRAttributeList(String dcrType, Client lscsClient) throws LSCSException
	{
		BeanList beans = new BeanList();
		beans.setName(dcrType);
		List dcrAttributes = new ArrayList();
        // Every value in the attribute info map becomes one list entry; an empty map gives a named
        // BeanList with an empty list.
        Map attrInfo = lscsClient.getAttributeInfoMap(AttributeInfo.AttributeInfoType.TA, dcrType);
		dcrAttributes.addAll(attrInfo.values());
		beans.setList(dcrAttributes);
		return beans;
	}
	
    /**
     * Fetch the list of indexed attributes of a DCR, given the DCR type and a context. 
     * @param dcrType the DCR type for which to fetch
     * @param contextString the LSCS context from which to fetch
     * @return a BeanList of indexed attributes 
     */
    public BeanList getDCRAttributeList(String dcrType, String contextString)
    {
        try
        {
            BeanList list = new BeanList();
            list.setName(dcrType);
            
            CSClient client = mLiveSiteContext.getCSClient();
            // A new LSCS client is created per call, and its context must be set before the
            // attribute lookup.
            Client lscsClient = LscsClientFactory.getLscsClient(client);
            lscsClient.setContextString(contextString);
            return getDCRAttributeList(dcrType, lscsClient);
        }
        catch (LSCSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Error getting indexed attributes for type: " + dcrType, e);
        }
    }
	
    /**
     * Returns a BeanList of the indexed extended and templating attributes searchable for the supplied DCR type.
     *
     * @param dcrType            dcr Type Vpath
     * @param extendedAttributes indexed extended attributes.
     * @param engine             search engine.
     * @return list of searchable DCRattributes.
     */
    protected BeanList getDCRAttributeList(String dcrType, CSIndexedAttribute[] extendedAttributes, CSSearchEngine engine) throws CSException
    {
        BeanList beans = new BeanList();
        beans.setName(dcrType);
        List dcrAttributes = new ArrayList();
        // Templating attributes are fetched per type, while extended attributes are passed in. A
        // caller looping over many types therefore fetches the extended set only once.
        CSIndexedTemplatingAttribute[] templatingAttributes = engine.getIndexedTemplatingAttributes(dcrType);
        if (extendedAttributes != null)
        {
            // Extended attributes come first, then templating ones. A null array from either
            // source is skipped, so the list may be empty but is never null.
            dcrAttributes.addAll(Arrays.asList(extendedAttributes));
        }
        if (templatingAttributes != null)
        {
            dcrAttributes.addAll(Arrays.asList(templatingAttributes));
        }
        beans.setList(dcrAttributes);
        return beans;
    }

    /**
     * Gets a list of the DCR Attributes Wrapped inside a list of beans.
     *
     * @param dcrCategories List of categories used to build the attributes.
     * @param defaultType   Default DCr Vpath type
     * @return list of DCR Attributes wrapped in a list of beans.
     * @throws BusinessException on error.
     */
    public List getDCRAttributes(List dcrCategories, String defaultType) throws BusinessException
    {
        try
        {
            List dcrTypes = new ArrayList();
            CSSearchEngine engine = getSearchEngine();
            CSIndexedAttribute[] extendedAttributes = engine.getIndexedExtendedAttributes();
            boolean defaultFound = false;
            // Each element must be a LabelValueBean whose value is a DCR type in the form
            // "category/type". A null value fails at the equals call.
            for (Iterator iterator = dcrCategories.iterator(); iterator.hasNext();)
            {
                LabelValueBean lvBean = (LabelValueBean) iterator.next();
                String dcrType = lvBean.getValue();
                if (dcrType.equals(defaultType))
                {
                    defaultFound = true;
                }
                // One BeanList per category, in the input order. A type listed twice is added
                // twice.
                dcrTypes.add(getDCRAttributeList(dcrType, extendedAttributes, engine));
            }
            // The default type is appended last only when no category matched it. With an empty
            // category list the result holds just the default.
            if (!defaultFound)
            {
                // If the default DCR type was not found automatically, add it directly.
                dcrTypes.add(getDCRAttributeList(defaultType, extendedAttributes, engine));
            }
            return dcrTypes;
        }
        catch (CSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Error getting indexed attributes.", e);
        }
    }

	/**
	 * This method fetches an attribute list for each DCR type in the dcrCategories param.
	 * @param dcrCategories		the dcr categories and types
	 * @param defaultType		the DCR type that is always included
	 * @param areaVPath			the vpath of the base directory that contains the DCR
	 * @return an ordered list of BeanList objects
	 * @throws BusinessException
	 */
	public List getDCRAttributes(List dcrCategories, String defaultType, String areaVPath) throws BusinessException
	{
		try
		{
			List dcrTypes = new ArrayList();
			this.getSearchEngine();
			
			CSClient client = mLiveSiteContext.getCSClient();
            Client lscsClient = LscsClientFactory.getLscsClient(client);
            lscsClient.setContextString(areaVPath);
			
			boolean defaultFound = false;			
			Iterator it = dcrCategories.iterator();
			while(it.hasNext())
			{
                LabelValueBean lvBean = (LabelValueBean) it.next();
				String dcrType = lvBean.getValue();
				// Each entry must be a LabelValueBean with a non-null value. Duplicates are
				// fetched again and listed again.
				if(dcrType.equals(defaultType))
				{
					defaultFound = true;
				}
				
				dcrTypes.add(getDCRAttributeList(dcrType, lscsClient));
			}
			
			// If the default type wasn't in the list we got in, add it.
			if(!defaultFound)
			{
				// The default type is appended last, and only if absent. Categories [a/x, b/y]
				// with default c/z give [a/x, b/y, c/z]; default a/x gives [a/x, b/y].
				dcrTypes.add(getDCRAttributeList(defaultType, lscsClient));
			}
			
			return dcrTypes;
			
		}
		catch(LSCSException e)
		{
			throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Error getting indexed attributes." ,e);
		}
	}
	
	/**
	 * Execute a search for DCR content categories and types based on property regex settings.
	 * @param property the property to reference for regular expression settings
	 * @param dcrDirVPath the path of the directory where the DCRs are stored
	 * @return a list of LabelValueBean, where the label is "category: type" and value is "category/type"
	 */
	public List getDCRCategoriesTypes(DCRProperty property, String dcrDirVPath)
	{
		try
		{
		    List beans = new ArrayList();
            
	    	CSVPath templatedataVpath = new CSVPath(dcrDirVPath);
	    	CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(templatedataVpath);
		    
		    mLogger.debug("Searching in directory: " + dcrDirVPath);
	        // A missing path or a non-directory node gives an empty list, not an error.
	        if(node != null && node instanceof CSDir)
	        {
	            Map catTypePatterns = property.getCategorySearchPatterns();	
	    	 
	        	CSNode catNodes[] = node.getChildren();
	        	for(int i = 0; i < catNodes.length; i++)
	        	{
	        		CSNode catNode = catNodes[i];
	        		if(catNode instanceof CSDir)
	        		{
	        			String catName = ((CSDir) catNode).getName();
	                    mLogger.debug("Potential category: " + catName);
	        			// Type patterns of every category pattern that matches.
	        			Set typePatterns = new HashSet();
	        			
	        			// Check if the category matches at least one regex.
	        			boolean match = false;
	        			Iterator it = catTypePatterns.keySet().iterator();
	        			while(it.hasNext())
	        			{
	        			    String catPattern = (String) it.next();
	                        // matches() requires the whole name to match, so "news.*" accepts
	                        // "news2" but "news" alone does not.
	                        if(RegexUtils.getCachedPattern(catPattern).matcher(catName).matches())
		        			{
	                            mLogger.debug("Matched regex: " + catPattern);
	                            match = true;
	                            // A category that matches several category patterns collects the
	                            // union of all their type patterns.
	                            typePatterns.addAll((Set) catTypePatterns.get(catPattern));
		        			}
		        			else
		        			{
	                             mLogger.debug("Failed regex: " + catPattern);
		        			}
	        			}
	
	        			// If the category matches at least one regex, add all its children that match.
	        			if(match)
	        			{
	        				CSNode typeNodes[] = catNode.getChildren();
	        				for(int j = 0; j < typeNodes.length; j++)
	        				{
	        					CSNode typeNode = typeNodes[j];
	        					if(typeNode instanceof CSDir)
	        					{
	        						String typeName = ((CSDir) typeNode).getName();
	        						
	        						// make sure type is a DCR
	        						CSVPath dataVPath = templatedataVpath.concat(catName).concat(typeName).concat("data");
	        						// A type directory counts only if it has a "data" child, e.g.
	        						// dcrDirVPath/news/press/data, giving label "news: press" and
	        						// value "news/press".
	        						if(NodeHelper.fileExists(dataVPath.toString(), mLiveSiteContext.getCSClient()))
	        						{
	                                    mLogger.debug("Potential type: " + typeName);
		        	        			// Check if the type matches at least one regex.
			        					Iterator it1 = typePatterns.iterator();
			        					while(it1.hasNext())
			        					{
			        					    String typePattern = (String) it1.next();
			                                if(RegexUtils.getCachedPattern(typePattern).matcher(typeName).matches())
	        								{
			                                    mLogger.debug("Matched regex: " + typePattern);
	        									LabelValueBean bean = new LabelValueBean();
	        									bean.setLabel(catName + ": " + typeName);
	        									bean.setValue(catName + "/" + typeName);
	        									beans.add(bean);
	        									// Stops at the first matching type pattern, so each
	        									// type is added at most once.
	        									break;
	        								}
	        			        			else
	        								{
	        			        			    mLogger.debug("Failed regex: " + typePattern);
	        								}
			        					}	
	        						}
	        					}
	        				}
	        			}
	        		}
	        	}
	        }
	        mLogger.debug("Found " + beans.size() + " category/types");
	        return beans;	
		}
		catch(CSException e)
		{
			// A failed directory lookup becomes an unchecked BusinessException without the
			// original cause attached.
			throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to locate DCR directory.");
		}
	}
	
	/**
	 * Get the date format string used by LSCS.
	 * @return the String format.
	 */
	public String getLSCSDateFormat()
	{
	    CSClient client = mLiveSiteContext.getCSClient();
        Client lscsClient = LscsClientFactory.getLscsClient(client);
        
        try
        {
            return lscsClient.getAttributeDateFormat();
        }
        catch (LSCSException e)
        {
            mLogger.error("Failed to get LSCS Date format from server.", e);
            // LSCS failures are logged here and rethrown wrapped, so callers get no fallback
            // format.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Error while fetching date format string from server.", e);
        }
	   
	}
}
