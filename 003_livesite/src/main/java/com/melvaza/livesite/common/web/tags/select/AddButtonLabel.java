package com.melvaza.livesite.common.web.tags.select;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This class retrieves the label used in the {@link SingleWithInput} Select add button
 */
public class AddButtonLabel extends BodyTagSupport {
    private static final long serialVersionUID = 1L;

    /** Constructor */
    public AddButtonLabel() {
    }

    /** {@inheritDoc} */
    public int doAfterBody() {

        BodyContent body  = getBodyContent();
        
        // Must be nested in a SingleWithInput; the trimmed body becomes its add button label and
        // nothing is written.
        SingleWithInput singleWithInput =(SingleWithInput)findAncestorWithClass(this,SingleWithInput.class);
        singleWithInput.setAddButtonLabel(body.getString().trim());
        return SKIP_BODY;
    }
}
