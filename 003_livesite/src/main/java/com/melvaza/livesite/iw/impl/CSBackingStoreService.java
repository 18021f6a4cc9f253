/*
 * Sets up the TeamSite stores, branches and workareas described by injected service items, and
 * offers the same create operations to callers. initService checks the client and registers the
 * hidden extended-attribute names. It then passes each item to processServiceItem, which ensures
 * the store, then the branch chain, then the workarea, creating what is missing and overwriting
 * the descriptions of what already exists. Items that have a designation are kept in mItemLookup
 * for getServiceItem. Every CS-SDK call goes through getClient, which fetches the client bean from
 * the Spring context by the id given at construction.
 */
package com.melvaza.livesite.iw.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSObjectAlreadyExistsException;
import com.melvaza.cssdk.filesys.CSRoot;
import com.melvaza.cssdk.filesys.CSStore;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.common.service.AbstractService;
import com.melvaza.livesite.iw.BackingStoreService;
import com.melvaza.livesite.iw.BackingStoreServiceItem;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.melvaza.livesite.system.Version;
import com.melvaza.ui.teamsite.filesys.context.FileAttributeContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Integrates the <code>BackingStore</code> API with the CS-SDK to manage stores, branches, and workareas. 
 */
public class CSBackingStoreService extends AbstractService implements BackingStoreService
{
    /**
     * Logger.
     */
	protected final Log mLogger = LogFactory.getLog(CSBackingStoreService.class);
	
	/**
	 * Bean id resolved on every getClient call; the service keeps no client reference of its own.
	 */
	private String mClientId = null;
	/**
	 * Maps designation to item, and a later item with the same designation replaces an earlier
	 * one. It is filled only by processServiceItem.
	 */
	protected final Map<String, BackingStoreServiceItem> mItemLookup = new HashMap<String, BackingStoreServiceItem>();
	
	/**
	 * Creates the service using the client bean with the given id.
	 */
	public CSBackingStoreService(String clientId)
	{
		mClientId = clientId;
	}
	
	/*
	 * Description of this service.
	 * {@inheritDoc}
	 */
	public String getServiceDescription(){
		return "CSBackingStoreService v"+Version.getProductVersion();
	}
	
	/*
	 * ThreadBound initialization defined by subclasses.
	 * {@inheritDoc}
	 */
	public void initService()
	{
		// A null or invalid client aborts initialization with a RuntimeException before any item
		// is touched.
		CSClient client = getClient();
		if(client != null && client.isValid()){

			// A null list is skipped; each listed name is registered with FileAttributeContext.
			List<String> hiddenEAs = mHiddenEAs;
			if ( hiddenEAs != null )
			{
				for ( String ea : hiddenEAs )
				{
					FileAttributeContext.addHiddenName( ea );
				}
			}
			
			processServiceItems(getServiceItems());
			if(mLogger.isDebugEnabled())
				mLogger.debug("initService: successfully initialized BackingStoreService.");
		}
		else
			throw new RuntimeException("Error while initializing service: invalid CSClient.");
	}
	
	/**
	 * @param items
	 */
	protected void processServiceItems(Collection<? extends BackingStoreServiceItem> items)
	{
		// Requires the service items to have been injected, because size() on a null collection
		// throws.
		int count = items.size();
		if(mLogger.isDebugEnabled())
			mLogger.debug("processServiceItems: total service items to process: "+count);
		for(BackingStoreServiceItem item : items)
			processServiceItem(item);
		if(mLogger.isDebugEnabled())
			mLogger.debug("processServiceItems: processing complete.");
	}
	
	/**
	 * @param item
	 */
	protected void processServiceItem(BackingStoreServiceItem item)
	{
		CSVPath vpath = new CSVPath(item.getVpath());
		if ( mLogger.isInfoEnabled() )
			mLogger.info("Processing item: " + item.getVpath() );
		
		String area = vpath.getAreaName();
		// An item that names an area is accepted only when it is a workarea (area type 1). Any other
		// type is rejected.
		if(area != null && vpath.getAreaType() != 1)
			throw new RuntimeException("Invalid vpath: "+vpath.toString() + 
					", a store, branch, or workarea vpath is required.");
		// isValidStore also returns false when the lookup itself fails, so a communication error
		// leads here to an activation attempt.
		String store = vpath.getStoreName();
		if(!isValidStore(store))
			createStore(store);
		
		// When the vpath yields no branch, only the store is ensured, and the item is still
		// recorded below.
		CSVPath fullBranchPath = vpath.getBranch();
		if(fullBranchPath != null)
		{
			// The item description goes to this branch and also to any parent branches created
			// along the way.
			CSBranch branch = createOrUpdateBranch(fullBranchPath, item.getDescription()); 	
			if(area != null)
				createOrUpdateWorkarea(branch, area, item.getDescription());
		}
		
		// keep track of our service items by designation
		if( item.getDesignation() != null )
			mItemLookup.put(item.getDesignation(), item);
		
		if(mLogger.isDebugEnabled())
			mLogger.debug("processServiceItem: processed item: " + item.toString());
	}

	/*
	 * {@inheritDoc}
	 */
	public void createBranch(String vpath) throws RuntimeException
	{
		createOrUpdateBranch(new CSVPath(vpath), null);
	}
	
	/*
	 * {@inheritDoc}
	 */
	public void createBranch(String vpath, String description) throws RuntimeException
	{
		createOrUpdateBranch(new CSVPath(vpath), description);
	}
	
	/**
	 * Creates the branch, including missing parent branches, or updates the description of an existing one.
	 * @throws RuntimeException
	 */
	protected CSBranch createOrUpdateBranch(CSVPath vpath, String description)
	{
		// Locking on the class object serializes branch creation across every instance of this
		// service. The recursive call for a parent re-enters the same monitor, which Java allows.
		synchronized (CSBackingStoreService.class) {
			CSVPath branchVpath = new CSVPath(vpath);
			CSClient client = getClient();
			// check for existance
			CSBranch currentBranch = null;
			if(mLogger.isDebugEnabled())
				mLogger.debug("createOrUpdateBranch: processing branch: " + vpath);
			try {
				currentBranch = client.getBranch(branchVpath, true);
				// A null description becomes an empty string, and this same value is also passed
				// to any parent created below.
				description = (description == null) ? "" : description;
				if(currentBranch == null){
					// create branch
					CSVPath parentVpath = branchVpath.getParentPath();
					CSBranch parent = client.getBranch(parentVpath, true);
					if(parent == null){
						if(mLogger.isDebugEnabled())
							mLogger.debug("createOrUpdateBranch: creating parent "+parentVpath.toString());
						// The recursion climbs until it reaches an existing ancestor. For example,
						// for /default/main/a/b with only main present, a is created first and
						// then b under it.
						parent = createOrUpdateBranch(parentVpath, description);
					}
					String branchName = branchVpath.getName();
					if(mLogger.isDebugEnabled())
					{
						mLogger.debug("createOrUpdateBranch: branch name (raw) "+branchVpath.getBranchName());
						mLogger.debug("createOrUpdateBranch: branch name (cooked) "+branchName);
					}
					try {
						currentBranch = parent.createSubBranch(branchName, null, client.getGroup("iwEveryone", true), description, parent.getLastEdition(), 0);
					} catch (CSObjectAlreadyExistsException e){
						mLogger.warn("Branch already exists: "+branchName);
						// When the branch was created elsewhere in the meantime, the existing
						// sub-branch with the same name is returned. If none matches, the original
						// exception is rethrown.
						CSBranch[] branches = parent.getSubBranches();
						for(int i=0; i< branches.length; i++){
							CSBranch subBranch = branches[i];
							if(branchName.equals(subBranch.getName())){
								currentBranch = subBranch;
								break;
							}	
						}
						if(currentBranch == null){
							mLogger.error("Branch already exists, but can not be accessed: "+branchName);
							throw e;
						}
					}
					
					if(mLogger.isDebugEnabled())
						mLogger.debug("createOrUpdateBranch: created branch: "+branchName+", parent branch: "+parentVpath.toString());
				}
				else{
					// For an existing branch only the description changes, so a null description
					// clears it to empty.
					currentBranch.setDescription(description);
					if(mLogger.isDebugEnabled())
						mLogger.debug("createOrUpdateBranch: existing branch: "+currentBranch.getName()+", was updated successfully.");
				}
			} catch (CSException cse){
				mLogger.error("Error while creating/updating branch: "+vpath, cse);
				// CSExceptions leave as unchecked RuntimeExceptions that carry the vpath.
				throw new RuntimeException("Error while creating/updating branch: "+vpath, cse);
			}
			return currentBranch;
		}			
	}

	/*
	 * {@inheritDoc}
	 */
	public void createWorkarea(String branchVpath, String workareaName)
			throws RuntimeException
	{
		createWorkarea(branchVpath, workareaName, null);
	}
	
	/*
	 * {@inheritDoc}
	 */
	public void createWorkarea(String branchVpath, String workareaName, String description) throws RuntimeException{
		try
		{
			// Unlike createBranch, this method treats a missing branch as an error instead of
			// creating it.
			CSBranch branch = getClient().getBranch(new CSVPath(branchVpath), true);
			if (null == branch)
				throw new RuntimeException("Invalid or unreadable branch vpath: " + branchVpath);
			createOrUpdateWorkarea(branch, workareaName, description);
		} catch (CSException cse) {
			throw new RuntimeException("Error while communicating with TeamSite: "+cse.getMessage(), cse);
		}
		
	}
	
	/**
	 * Create the workarea if it doesn't already exist, otherwise update description.
	 * @throws RuntimeException
	 */
	protected CSWorkarea createOrUpdateWorkarea(CSBranch branch, String workareaName, String description)
	{
		// Workareas sit under the branch's WORKAREA directory; for example, branch /default/main/a
		// with name wa1 gives /default/main/a/WORKAREA/wa1.
		CSVPath vpath = branch.getVPath().concat("WORKAREA/"+workareaName);
		CSWorkarea workarea = null;
		try{
			description = (description == null) ? "" : description;
			CSClient client = getClient();
			workarea = client.getWorkarea(vpath, true);
			// A null lookup means the workarea is missing, so it is created. Otherwise only its
			// description is replaced, with null becoming empty.
			if(workarea == null){
				workarea = branch.createWorkarea(workareaName, null, client.getGroup("iwEveryone", true), description, branch.getLastEdition());
				if(mLogger.isDebugEnabled())
					mLogger.debug("createOrUpdateWorkarea: created workarea: "+workareaName+" in branch: "+branch.getVPath().toString());
			}
			else
				workarea.setDescription(description);
		} catch (CSException cse) {
			throw new RuntimeException("Error while communicating with TeamSite: "+cse.getMessage(), cse);
		}
		
		return workarea;
	}
	
	/*
	 * {@inheritDoc}
	 */
	public void createStore(String storeName) throws RuntimeException{
		CSClient client = getClient();
		CSRoot root = client.getRoot();
		long timeout = getTimeoutSeconds();
		// Seconds waited so far. With a timeout of 0, the first activation failure is rethrown at
		// once because slept < 0 never holds.
		int slept = 0;
		try{
			CSStore store = null;
			// After each sleep the loop checks for the store again first, so a store activated
			// elsewhere in the meantime ends the loop without another activation.
			while(store == null){
				store = client.getStore(root.getVPath().concat(storeName), true);
				if(store == null ){
					try{
						store = root.activateStore(storeName);
						if(mLogger.isDebugEnabled())
							mLogger.debug("createStore: store: "+storeName+" successfully created.");
					} catch (CSException cse){
						// sleep 5 seconds
						if(timeout == -1 || slept < timeout) {
							try {
								// slept grows in 5-second steps. With a timeout of 12, four
								// activations are tried over about 15 seconds before the error
								// is thrown.
								slept += 5;
								Thread.sleep(5000);
							} catch (InterruptedException ie){
								// stop retrying and keep the interrupt status
								Thread.currentThread().interrupt();
								throw cse;
							}
						}
						else
							throw cse;
					}
				}
				else
					if(mLogger.isDebugEnabled())
						mLogger.debug("createStore: store: "+storeName+" already exists.");
			}
		} catch (CSException cse) {
			// Rethrown activation failures and failed store lookups both end here as a
			// RuntimeException.
			throw new RuntimeException("Error while communicating with TeamSite: "+cse.getMessage(), cse);
		}
	}

	/*
	 * {@inheritDoc}
	 */
	public List getStoreNames()
	{
		return null;
	}

	/*
	 * {@inheritDoc}
	 */
	public boolean isValidStore(String storeName)
	{
	    CSClient client = getClient();
	    boolean valid = false;
		try {
			// Stores are looked up directly under the root vpath. A CSException is logged and
			// counted as not valid.
			valid = (null != client.getStore(client.getRoot().getVPath().concat(storeName), true));
		} catch (CSException cse) {
			if(mLogger.isErrorEnabled())
				mLogger.error("isValidStore: error while communicating with TeamSite: "+cse.getMessage(), cse);
		}
		return valid;
	}

	/*
	 * {@inheritDoc}
	 */
	public CSClient getClient()
	{
		// Looked up in the Spring context on each call, so the result is whatever the bean
		// definition yields at that moment.
		return (CSClient)ApplicationContextUtils.getApplicationContext().getBean(mClientId);
	}

    /**
     * Bean id of the client returned by getClient.
     */
	public String getClientId()
	{
		return mClientId;
	}

    /**
     * Returns the vpath of the TeamSite root.
     */
	public String getRootPath()
	{
		return getClient().getRoot().getVPath().toString();
	}
	
	/*
	 * Number of seconds to wait for a store creation to complete before throwing an exception. If -1
	 * is specified, the operation will retry indefinitely until it is complete. 
	 */
	private long mTimeoutSeconds;
	/**
	 * Read by createStore on each call; until it is set the value is 0, which allows no retry.
	 */
	public long getTimeoutSeconds()
	{
		return mTimeoutSeconds;
	}
	public void setTimeoutSeconds(long timeoutSeconds)
	{
		mTimeoutSeconds = timeoutSeconds;
	}

	/**
	 * The service items to process set via injection that define the areas to process at initialization.
	 */
	private Collection<? extends BackingStoreServiceItem> mServiceItems;
	public Collection<? extends BackingStoreServiceItem> getServiceItems()
	{
		return mServiceItems;
	}
	/**
	 * Collection read by initService; it must be set before initialization runs.
	 */
	public void setServiceItems(Collection<? extends BackingStoreServiceItem> items)
	{
		mServiceItems = items;
	}

	/**
	 * Names passed to FileAttributeContext.addHiddenName during initService; this may stay null.
	 */
	protected List<String> mHiddenEAs;

	public List<String> getHiddenEAs() {
		return mHiddenEAs;
	}

	public void setHiddenEAs(List<String> hiddenEAs) {
		this.mHiddenEAs = hiddenEAs;
	}

	public BackingStoreServiceItem getServiceItem(String designation){
		// Returns null for an unknown designation, or before initService has processed the items.
		return this.mItemLookup.get(designation);
	}

}
