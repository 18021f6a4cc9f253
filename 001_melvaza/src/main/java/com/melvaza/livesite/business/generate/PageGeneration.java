/*
 * Records the generation state of one page: where its source lives, where it will be written, the
 * page suffix, the post-processor class name, flags about the destination, the rendered content
 * and any rendering errors. The post-processor is kept as a class name and turned into an object
 * only when getPostProcessorInstance is called. Records sort by destination relative path, so that
 * path must be set on every record before sorting. toJson serializes the bean through JsonUtils
 * while blocking the processor object, and toString dumps every field for logging.
 */
package com.melvaza.livesite.business.generate;

import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonEmittable;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.page.PostRenderingProcessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONException;

/**
 * This implements the contract's PageGeneration data type. It is specialized
 * to include additional information needed internally.
 *
 */
public class PageGeneration implements Comparable, Serializable,
		JsonEmittable
{
	protected String mName;
	protected String mSuffix;
	private String mSourceVpath;
	protected String mPageRelativePath;
	protected String mDestinationDirectory;

	/**
	 * Starts null, and compareTo calls compareTo on it directly, so a record still holding null
	 * throws NullPointerException during sorting.
	 */
	protected String mDestinationRelativePath = null;

	/**
	 * Resolved to a processor object afresh on each call to getPostProcessorInstance, and never
	 * cached.
	 */
	protected String mPostProcessor = null;// class name

	/**
	 * These defaults assume a writable, absent destination with no collisions until the caller
	 * sets the real state.
	 */
	protected boolean mDestinationWritable = true;

	protected boolean mDestinationExists = false;

	protected boolean mPageCollisions = false;

	/**
	 * Starts as an empty string rather than null, so reading content before rendering gives "".
	 */
	protected String mContent = "";

	/**
	 * setRenderingErrors replaces this list outright, and later addRenderingError calls append to
	 * that caller's list; passing null makes the next add throw.
	 */
	protected List<String> mRenderingErrors = new ArrayList<String>();


	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public String getSuffix()
	{
		return mSuffix;
	}

	public void setSuffix(String suffix)
	{
		mSuffix = suffix;
	}

	public String getSourceVpath()
	{
		return mSourceVpath;
	}

	public void setSourceVpath(String sourceVpath)
	{
		mSourceVpath = sourceVpath;
	}

	public String getDestinationDirectory()
	{
		return mDestinationDirectory;
	}

	public void setDestinationDirectory(String destinationDirectory)
	{
		mDestinationDirectory = destinationDirectory;
	}
	public String getPageRelativePath()
	{
		return mPageRelativePath;
	}

	public void setPageRelativePath(String pageRelativePath)
	{
		mPageRelativePath = pageRelativePath;
	}

	public String getPostProcessor()
	{
		return mPostProcessor;
	}

	public PostRenderingProcessor getPostProcessorInstance()
	{
		// Each call passes the stored class name to getInstance, so changing setPostProcessor
		// changes which processor the next call returns.
		return  PostRenderingProcessor.getInstance(mPostProcessor);
	}

	public void setPostProcessor(String postProcessor)
	{
		mPostProcessor = postProcessor;
	}

	public boolean isDestinationExists()
	{
		return mDestinationExists;
	}

	public void setDestinationExists(boolean destinationExists)
	{
		mDestinationExists = destinationExists;
	}

	public String getDestinationRelativePath()
	{
		return mDestinationRelativePath;
	}

	public void setDestinationRelativePath(String destinationRelativePath)
	{
		mDestinationRelativePath = destinationRelativePath;
	}
	public boolean isDestinationWritable()
	{
		return mDestinationWritable;
	}
	public void setDestinationWritable(boolean destinationWritable)
	{
		mDestinationWritable = destinationWritable;
	}
	public boolean getPageCollisions()
	{
		return mPageCollisions;
	}

	public void setPageCollisions(boolean pageCollisions)
	{
		mPageCollisions = pageCollisions;
	}

	public String getContent()
	{
		return mContent;
	}

	public void setContent(String content)
	{
		mContent = content;
	}


	public List<String> getRenderingErrors()
	{
		return mRenderingErrors;
	}

	public void setRenderingErrors(List<String> renderingError)
	{
		mRenderingErrors = renderingError;
	}

	public void addRenderingError(Throwable renderingError)
	{
		// Stores the full stack trace text from ExceptionUtils, not just the message, so the JSON
		// and toString output carry complete traces.
		mRenderingErrors.add( ExceptionUtils.getStackTrace(renderingError));
	}

   @Override
   public int compareTo(Object o)
   {
      // A non-PageGeneration argument throws ClassCastException, and a null argument throws
      // NullPointerException on the field access below.
      PageGeneration that = (PageGeneration) o;
      // Uses case-sensitive String order, so "a/z.html" sorts before "b/a.html", and "B/x.html"
      // sorts before "a/x.html".
      return this.mDestinationRelativePath.compareTo(
      	that.mDestinationRelativePath);
   }

   @Override
	public String toJson() throws JSONException
   {
		JsonConfig config = new JsonConfig();
		// The denied name matches the bean property exposed by getPostProcessorInstance, which
		// would otherwise be called and serialized.
		config.deny("postProcessorInstance");// keep the processor object out of the JSON
		return JsonUtils.toJson(this, config);
	}

	@Override
	public String toString()
	{
	  // The output includes the whole content and every stored stack trace, so it can be very long
	  // for large pages.
	  return new ToStringBuilder(this)
	        .append("mDestinationExists", mDestinationExists)
	        .append("mDestinationWritable", mDestinationWritable)
	        .append("mPageCollisions", mPageCollisions)
	        .append("mDestinationDirectory", mDestinationDirectory)
	        .append("mDestinationRelativePath", mDestinationRelativePath)
	        .append("mSourceVpath", mSourceVpath)
	        .append("mPageRelativePath", mPageRelativePath)
	        .append("mName", mName)
	        .append("mSuffix", mSuffix)
	        .append("mPostProcessor", mPostProcessor)
	        .append("mContent", mContent)
	        .append("mRenderingError", mRenderingErrors)
	        .toString();
	}
}
