/*
 * Holds state shared by the select tags. This is a list of LabelValueBean options filled through
 * addOption, the bound property, a form identifier, a size string, and labels for the promote,
 * demote and remove buttons. Nested label tags such as DemoteButtonLabel locate this ancestor and
 * set a label from their trimmed body. Subclasses read these values to render, and reset clears
 * the options and the three button labels but keeps the property, form identifier and size.
 */
package com.melvaza.livesite.common.web.tags.select;

import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.common.web.tags.BaseBeanTag;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the base class for the Dual and Multiple Select classes
 */
public abstract class BaseTag extends BaseBeanTag implements OptionContainerIfc
{
    private static final long serialVersionUID = 1L;

    protected BaseTag()
    {
        super();
    }

    /**
     * Options accumulate in the order they are added, duplicates included, until resetOptions or
     * reset clears them.
     */
    private List          mOptions = new ArrayList();

    public void addOption(LabelValueBean labelValueBean)
    {
        mOptions.add(labelValueBean);
    }

    public List getOptions()
    {
        return mOptions;
    }

    public void resetOptions()
    {
        mOptions.clear();
    }

    private String mProperty = null;

    public String getProperty()
    {
        return mProperty;
    }

    public void setProperty(String property)
    {
        mProperty = property;
    }

    private String mFormIdentifier = null;

    /** Returns the form identifier, quoted unless it is numeric */
    public String getFormIdentifier()
    {
        // When StringUtil.toLong returns its -1 fallback, the identifier is wrapped in single
        // quotes; any other result returns it bare. For example, a value converting to 3 comes
        // back as 3, while one yielding -1 comes back as 'value'.
        return -1 == StringUtil.toLong(mFormIdentifier, -1L) ? "'" + mFormIdentifier + "'" : mFormIdentifier;
    }

    public void setFormIdentifier(String formIdentifier)
    {
        mFormIdentifier = formIdentifier;
    }

    private String mSize = null;

    public String getSize() 
    {
        return mSize;
    }
    public void setSize(String size)
    {
        mSize = size;
    }

    private String mPromoteButtonLabel = null;

    public String getPromoteButtonLabel()
    {
        return mPromoteButtonLabel;
    }

    public void setPromoteButtonLabel(String promoteButtonLabel)
    {
        mPromoteButtonLabel = promoteButtonLabel;
    }

    private String mDemoteButtonLabel = null;

    public String getDemoteButtonLabel()
    {
        return mDemoteButtonLabel;
    }

    public void setDemoteButtonLabel(String demoteButtonLabel)
    {
        mDemoteButtonLabel = demoteButtonLabel;
    }

    private String mRemoveButtonLabel = null;

    public String getRemoveButtonLabel()
    {
        return mRemoveButtonLabel;
    }

    public void setRemoveButtonLabel(String removeButtonLabel)
    {
        mRemoveButtonLabel = removeButtonLabel;
    }

    protected void reset()
    {
        mOptions.clear();
        mPromoteButtonLabel = null;
        mDemoteButtonLabel = null;
        mRemoveButtonLabel = null;
    }
}
