/*
 * Narrows the inherited per-node permission check so it delegates to the overload that takes only
 * the context set, giving the same answer for every node; the logger is named after the runtime
 * class.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.g11n.MakeLocaleSpecificCommand;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModifyRenditionFileCommand extends MakeLocaleSpecificCommand
{

    protected final Log mLogger = LogFactory.getLog(getClass());
    
    protected int isAllowed(ContextSet contextSet, CSNode node)
        throws CSException
    {
        // the node is ignored; only the context set is checked
        return isAllowed(contextSet);
    }

}
