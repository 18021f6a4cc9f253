/*
 * Holds the shared settings a verbalization builder reads: the chain of roots that resolves paths,
 * the ordered resource area paths, the message service, the override factory and the validator.
 * The configured instance is fetched as an application context bean. setRoots links a list of
 * roots into one chain headed by the first root. getMessages searches the resource areas in order
 * for a bundle.
 */
package com.melvaza.livesite.rules.verbalizer.builder;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.livesite.common.xml.override.OverrideFactory;
import com.melvaza.livesite.i18n.MessageResources;
import com.melvaza.livesite.i18n.impl.MessageResourcesService;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.melvaza.livesite.util.ChainedRoot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Configuration of the Verbalization service. Used to hold a set of inter-dependant
 * configuration options.
 * 
 *
 */
public class VerbalizationConfig
{

    protected static final String BEAN_KEY = "teamsite.VerbalizationConfig";

    public static VerbalizationConfig getInstance()
    {
        return (VerbalizationConfig) ApplicationContextUtils.getBean(BEAN_KEY);
    }

    protected ChainedRoot mChain = null;

    protected final List<String> mResourceAreas = new ArrayList<String>();

    protected MessageResourcesService mMessageSvc = null;

    protected OverrideFactory mOverrideFactory = new OverrideFactory();

	protected VerbalizationValidator mValidator = new VerbalizationValidator();
	
    protected final Log mLogger = LogFactory.getLog(getClass());

    public VerbalizationConfig()
    {}

    /**
     * Copy constructor. Shallow copies most of the attributes.
     * 
     * @param original The original instance.
     */
    public VerbalizationConfig(VerbalizationConfig original)
    {
        // Only the chain, areas and message service are carried over; the override factory and
        // validator keep the new defaults from the field initializers.
        this.mChain=original.mChain;
        this.mResourceAreas.addAll(original.mResourceAreas);
        this.mMessageSvc = original.mMessageSvc;
    }

    public void setRoots(List<ChainedRoot> roots)
    {
    	mChain = null;
    	ChainedRoot root;
    	// Walking backwards links each root to its successor, so roots [a, b, c] become a -> b ->
    	// c with a as head; an empty list leaves the chain null.
    	for (int i = roots.size()-1; i >= 0; i--)
    	{
    		root = roots.get(i);
    		root.setNext(mChain);
    		mChain = root;
    	}
    }

    public void setResourceAreas(List<String> areaPaths)
    {
        // Clearing first makes this a replacement, not an append, while the final list object
        // stays the same.
        mResourceAreas.clear();
        mResourceAreas.addAll(areaPaths);
    }

    /**
     * @return the root
     */
    public ChainedRoot getChain()
    {
        return mChain;
    }

    /**
     * @param chain the first of the current chain of roots.
     */
    public void setChain(ChainedRoot chain)
    {
        this.mChain = chain;
    }

    public List<String> getResourceAreas()
    {
        // The live list is returned, so a caller's changes affect later bundle lookups.
        return mResourceAreas;
    }

    /**
     * @return the messageSvc
     */
    public MessageResourcesService getMessageSvc()
    {
        return mMessageSvc;
    }

    /**
     * @param messageSvc the messageSvc to set
     */
    public void setMessageSvc(MessageResourcesService messageSvc)
    {
        this.mMessageSvc = messageSvc;
    }

    /**
     * @param bundleName
     * @param locale
     * @param client
     * @return
     * @throws IOException
     * @throws CSException
     */
    public MessageResources getMessages(String bundleName, Locale locale, CSClient client) throws IOException, CSException
    {
        MessageResources resources = null;
        Iterator<String> it = getResourceAreas().iterator();
        String resourcePath;
        // The first area returning non-null resources wins; with no areas or no match, null is
        // returned, which the builder records as a bundle-not-found violation.
        while ((resources == null) && it.hasNext())
        {
            resourcePath = it.next();
            resources = getMessageSvc().getMessages(client, resourcePath, locale, bundleName);
        }
        return resources;
    }

    /**
     * @return the overrideFactory
     */
    public OverrideFactory getOverrideFactory()
    {
        return mOverrideFactory;
    }

    /**
     * @param overrideFactory the overrideFactory to set
     */
    public void setOverrideFactory(OverrideFactory overrideFactory)
    {
        this.mOverrideFactory = overrideFactory;
    }

    public VerbalizationValidator getValidator()
	{
		return mValidator;
	}
	public void setValidator(VerbalizationValidator validator)
	{
		mValidator = validator;
	}
   
}
