/*
 * Holds the settings for one generation run: an output directory with no default, a sites
 * directory defaulting to "sites", a URL context path defaulting to empty, a page suffix
 * defaulting to ".page", and a post-rendering processor defaulting to the shared instance.
 */
package com.melvaza.livesite.business.generate;

import com.melvaza.livesite.model.page.PostRenderingProcessor;

import java.io.Serializable;

/**
 * This arguments data structure is used to pass information to the
 * CreativeGeneration() module before starting the process.
 *
 */
public class CreativeGenerationArguments implements Serializable
{

   private static final long serialVersionUID = 1L;

   /**
    * Stays null until setOutputDir is called, unlike the other settings, which start with usable
    * defaults.
    */
   protected String mOutputDir;

   protected String mSitesDir = "sites";
   protected String mUrlContextPath = "";

   protected String mSuffix = ".page";

   /**
    * Taken from the no-argument getInstance when the object is built, so every new instance starts
    * with that same default processor.
    */
   protected PostRenderingProcessor mPostRenderingProcessor =
      PostRenderingProcessor.getInstance(); // get the default

   public String getOutputDir()
   {
   	return mOutputDir;
   }

   public void setOutputDir(String outputDir)
   {
   	mOutputDir = outputDir;
   }

   public String getUrlContextPath()
   {
   	return mUrlContextPath;
   }

   public void setUrlContextPath(String urlContextPath)
   {
   	mUrlContextPath = urlContextPath;
   }

   public String getSuffix()
   {
   	return mSuffix;
   }

   public void setSuffix(String suffix)
   {
   	mSuffix = suffix;
   }

   public PostRenderingProcessor getPostRenderingProcessor()
   {
   	return mPostRenderingProcessor;
   }

   public void setPostRenderingProcessor(
   	PostRenderingProcessor postRenderingProcessor)
   {
   	// The null check runs only when assertions are enabled; otherwise a null processor is stored
   	// as given.
   	assert postRenderingProcessor != null;
   	mPostRenderingProcessor = postRenderingProcessor;
   }

public String getSitesDir()
{
	return mSitesDir;
}

/**
 * The parameter is named destDir but it replaces the sites directory, whose default is "sites".
 */
public void setSitesDir(String destDir)
{
	mSitesDir = destDir;
}
}
