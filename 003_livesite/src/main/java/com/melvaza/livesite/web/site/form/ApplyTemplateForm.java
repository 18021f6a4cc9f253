package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseVpathForm;

import javax.servlet.http.HttpServletRequest;

/**
 * Form bean for applying a template
 */
public class ApplyTemplateForm extends BaseVpathForm
{
    private static final long serialVersionUID = 1L;

    /** The selected template's vpath **/
    private String mTemplateVPath = "";

    /** The id of the fixed layout area containing the component to work with (if any) **/
    private String mFixedLayoutAreaId = "";

    /**
     * Default Constructor
     */
    public ApplyTemplateForm()
    {
        super();
    }

    /**
     * Getter for the template's vpath
     *
     * @return the template's vpath
     */
    public String getTemplateVPath()
    {
        return mTemplateVPath;
    }

    /**
     * Setter for the template's vpath
     *
     * @param templateVPath the template's vpath
     */
    public void setTemplateVPath(final String templateVPath)
    {
        mTemplateVPath = templateVPath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset(final HttpServletRequest request)
    {
        // Only the template vpath is cleared; mFixedLayoutAreaId keeps its value across a reset.
        super.reset(request);
        mTemplateVPath = "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        // The fixed layout area id is not part of this text.
        buff.append("mTemplateVPath["+mTemplateVPath+"]\n");
        return buff.toString();
    }

    /**
     * Getter for the fixed layout area id
     *
     * @return the mFixedLayoutAreaId
     */
    public String getFixedLayoutAreaId()
    {
        return mFixedLayoutAreaId;
    }

    /**
     * Setter for the fixed layout area id
     *
     * @param fixedLayoutAreaId the id to set
     */
    public void setFixedLayoutAreaId(String fixedLayoutAreaId)
    {
        // The empty-string default stands for no fixed layout area.
        mFixedLayoutAreaId = fixedLayoutAreaId;
    }
}
