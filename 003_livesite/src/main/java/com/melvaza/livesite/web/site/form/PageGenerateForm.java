/*
 * Carries the inputs for page generation: an area vpath, a destination directory, a suffix, an
 * array of page vpaths and a processor class name. Every field except the processor starts as null
 * and returns to null on reset. The processor defaults to the fully qualified class name of
 * PostRenderingProcessor.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseForm;
import com.melvaza.livesite.model.page.PostRenderingProcessor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class PageGenerateForm extends BaseForm
{
    /**
     * serialization id.
     */
    private static final long serialVersionUID = 1L;

    private String mSuffix = null;

    private String mDestDir = null;

    private String mAreaVPath = null;

    private String[] mVpath = null;

    /**
     * Held as a class name string rather than an object, so a caller can set another name through
     * the setter; reset restores this default.
     */
    private String mProcessor = PostRenderingProcessor.class.getName();

    public String getAreaVPath()
    {
        return mAreaVPath;
    }

    public void setAreaVPath(String areaVPath)
    {
        this.mAreaVPath = areaVPath;
    }

    public String getDestDir()
    {
        return mDestDir;
    }

    public void setDestDir(String destDir)
    {
        this.mDestDir = destDir;
    }

    public String getSuffix()
    {
        return mSuffix;
    }

    public void setSuffix(String suffix)
    {
        this.mSuffix = suffix;
    }

    public String[] getVpath()
    {
        return mVpath;
    }

    public void setVpath(String[] vpath)
    {
        this.mVpath = vpath;
    }

    public String getProcessor()
    {
        return mProcessor;
    }

    public void setProcessor(String processor)
    {
        mProcessor = processor;
    }

    @Override
    public void reset(HttpServletRequest request)
    {
        super.reset(request);
        mVpath = null;
        mSuffix = null;
        mAreaVPath = null;
        mDestDir = null;
        mProcessor = PostRenderingProcessor.class.getName();
    }

    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.common.web.form.BaseForm#toString()
     */
    @Override
    public String toString()
    {
        // Uses the commons-lang ToStringBuilder default style, which prints the class name and
        // identity hash, shows null fields as <null> and prints the vpath array as its elements in
        // braces, for example mVpath={/a,/b}. The base class text is not included.
        return new ToStringBuilder(this).append("mAreaVPath", mAreaVPath)
        .append("mDestDir", mDestDir).append("mSuffix", mSuffix).append("mVpath", mVpath)
        .append("mProcessor", mProcessor).toString();
    }
}
