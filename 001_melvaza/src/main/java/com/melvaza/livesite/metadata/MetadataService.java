package com.melvaza.livesite.metadata;

import com.melvaza.livesite.common.service.Service;

import java.util.Collection;

/**
 * Provides the ability to communicate with an external content management
 * provider (e.g., LiveSite Director) for assigning meta tags to managed 
 * assets stored in the content management provider.
 */
public interface MetadataService extends Service
{
	/**
	 * Returns a collection of <code>MetaTag</code> objects which represent the 
	 * current top-level meta tags configured in the content management
	 * provider.
	 * 
	 * @return a collection of <code>MetaTag</code> objects.
	 */
	public Collection<MetaTag> getTags();
	
	/**
	 * Returns a <code>MetaTag</code> based on its name.
	 * @param name the name of the <code>MetaTag</code> to be
	 *             retrieved.
	 * @return the <code>MetaTag</code>.
	 */
	public MetaTag getTagByName(String name);
	
	/**
	 * Tags a collection managed assets, <code>files</code>,  in the content
	 * management provider by setting the value of all of the tags
	 * defined as required to publish.
	 * 
	 * @param files a collection of managed assets.
	 */
    public void tagFiles(Collection files);
	
    /**
	 * Tags a collection managed assets, <code>files</code>,  in the content
	 * management provider.
	 * 
	 * @param files a collection of managed assets.
	 * @param required if <code>true</code> then only required tags will be set.
     * 
	 */
	public void tagFiles(Collection files, boolean required);
	
	/**
	 * Tags a managed asset, <code>file</code>,  in the content
	 * management provider by setting the value of all meta
	 * tags which are defined are required for publishing.
	 * 
	 * @param file a managed asset.
	 * @param required if <code>true</code> then only required tags will be set.
	 */
	public void tagFile(Object file, boolean required);

	
    /**
     * Tags a collection of managed assets,<code>files</code> 
     * in the content management provider by setting the value of 
     * all top-level tags.
     * @param files a collection of managed assets.
     * @param tags a collection of top-level tags. If null then use
     *             the top-levl tags from the content management provider.
     */
	public void tagFiles(Collection files, Collection<MetaTag> tags);

	/**
	 * Tags a managed asset,<code>file</code> in the content
	 * management provider by setting the value of all top-level
	 * meta tags.
	 * 
	 * @param file a managed asset.
     * @param tags a collection of top-level tags. If null then use
     *             the top-levl tags from the content management provider.
	 */
	public void tagFile(Object file, Collection<MetaTag> tags);
	
	
	/**
	 * Removes all meta data from a managed asset,<code>file</code>
	 * in the content management provider and then tags the asset
	 * by setting the value of the tags defined as required to publish.
	 * @param file a managed asset.
	 * @param required if <code>true</code> then only required tags will be set.
	 */
	public void retagFile(Object file, boolean required);
	
	/**
	 * Removes all meta data from a collection of managed assets,<code>file</code>
	 * in the content management provider and then tags the assets
	 * by setting the value of the tags defined as required to publish.
	 */
	public void retagFiles(Collection file, boolean required);

	/**
	 * Removes all meta data from a managed asset,<code>file</code>
	 * in the content management provider and then sets the value 
	 * of all top-level tags.
	 * @param file a managed asset.
	 * @param tags a collection of top-level tags.
	 */
	public void retagFile(Object file, Collection<MetaTag> tags);

    /**
     * Removes all meta data from a collection of managed assets,<code>file</code>
     * in the content management provider and then tags the assets
     * by setting the value of the tags defined as required to publish.
     */
    public void retagFiles(Collection file, Collection<MetaTag> tags);
	
	/**
	 * Removes the value of all tags from a managed asset, <code>file</code>.
	 * @param file a managed asset.
	 */
	public void untagFile(Object file);
	
	/**
	 * Removes the value of all tags from a managed asset, <code>file</code>,
     * within the scope of the provided tags collection.
	 * @param file a managed asset.
     * @param tags a collection of tags to remove values from
	 */
	public void untagFile(Object file, Collection<MetaTag> tags);
	
	
	/**
	 * Removes the value of all tags from a collection of managed assets, 
	 * <code>files</code>.
	 * @param files a collection of managed assets.
     */
	public void untagFiles(Collection files);

    /**
     * Removes the value of all tags from a collection of managed assets, 
     * <code>files</code>, within the scope of the provided 
     * tags collection.
     * @param files a collection of managed assets.
     * @param tags a collection of tags to remove values from.
     */
    public void untagFiles(Collection files, Collection<MetaTag> tags);

	/**
	 * Returns a list of meta tags which are defined 
	 * as required for publishing within the content
	 * management provider. 
	 * 
	 * @return a list of required <code>MetaTag</code> objects.
	 */
	public Collection<MetaTag> getRequiredTags();
}
