package com.melvaza.livesite.common.web.tags.select;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This class retrieves the label used in the {@link Dual} Select button
 */
public class AssociateButtonLabel extends BodyTagSupport {
    private static final long serialVersionUID = 1L;

    /** Constructor */
    public AssociateButtonLabel() {
    }

    /** {@inheritDoc} */
    public int doAfterBody() {

        BodyContent body  = getBodyContent();
        
        // Must be nested in a Dual; the trimmed body becomes its associate button label, and no
        // output is written.
        Dual dual =(Dual)findAncestorWithClass(this,Dual.class);
        dual.setAssociateButtonLabel(body.getString().trim());
        return SKIP_BODY;
    }
}
