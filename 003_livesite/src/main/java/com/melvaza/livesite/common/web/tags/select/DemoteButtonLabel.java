package com.melvaza.livesite.common.web.tags.select;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This class gets the label used in the demote button of the select tags
 */
public class DemoteButtonLabel extends BodyTagSupport {
    private static final long serialVersionUID = 1L;

    /** Constructor */
    public DemoteButtonLabel() {
    }

    /** {@inheritDoc} */
    public int doAfterBody() {

        BodyContent body  =  getBodyContent();

        // Takes the nearest BaseTag ancestor, Dual or multiple select; the trimmed body sets its
        // demote button label and nothing is output.
        BaseTag multipleSelect =(BaseTag)findAncestorWithClass(this,BaseTag.class);
        multipleSelect.setDemoteButtonLabel(body.getString().trim());
        return SKIP_BODY;
    }
}
