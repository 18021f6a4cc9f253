package com.melvaza.livesite.common.web.tags.select;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This class gets the label used for the Available select box
 */
public class AvailableLabel extends BodyTagSupport {
    private static final long serialVersionUID = 1L;

    /** Constructor */
    public AvailableLabel() {
    }

    /** {@inheritDoc} */
    public int doAfterBody() {

        BodyContent body  =  getBodyContent();

        // Must be nested in a Dual; the trimmed body sets its available label, and nothing is
        // output.
        Dual dual = (Dual)findAncestorWithClass(this,Dual.class);
        dual.setAvailableLabel(body.getString().trim());
        return SKIP_BODY;
    }
}
