/*
 * Holds the generation settings: an output suffix, a root folder, and the name of a post
 * processor. getPostProcessorInstance resolves that name through
 * PostRenderingProcessor.getInstance on first use and caches the result, so changing postProcessor
 * afterwards does not replace an instance already created. toString reports only the three
 * strings.
 */
package com.melvaza.livesite.iw.servlet.preview.generate;

import com.melvaza.livesite.model.page.PostRenderingProcessor;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Settings used for generation
 * 
 */
public class GenerationConfig {
    protected String mSuffix;
    protected String mRootFolder;
    protected String mPostProcessor;
    /**
     * Created lazily and kept for the life of this object; not part of toString.
     */
    protected PostRenderingProcessor mPostProcessorInstance;
    
    public GenerationConfig() {}
    
    public String getSuffix() {
        return mSuffix;
    }
    public void setSuffix(String suffix) {
        this.mSuffix = suffix;
    }
    public String getRootFolder() {
        return mRootFolder;
    }
    public void setRootFolder(String rootFolder) {
        this.mRootFolder = rootFolder;
    }    
    public String getPostProcessor() {
        return mPostProcessor;
    }
    public void setPostProcessor(String postProcessor) {
        this.mPostProcessor = postProcessor;
    }
    public PostRenderingProcessor getPostProcessorInstance() {
        // Resolution happens only while the cached instance is null, so a null result is looked up
        // again on the next call.
        if (mPostProcessorInstance==null) {
            mPostProcessorInstance = PostRenderingProcessor.getInstance(mPostProcessor);
        }
        return mPostProcessorInstance;
    }
    
    @Override
    public String toString() {
        return new ToStringBuilder(this).append("mSuffix", mSuffix).append(
                "mRootFolder", mRootFolder).append("mPostProcessor",
                mPostProcessor).toString();
    }
}
