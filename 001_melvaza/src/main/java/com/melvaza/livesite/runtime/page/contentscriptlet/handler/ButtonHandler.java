/*
 * Sets two derived parameters on a button scriptlet instance, then runs the replace handling, so
 * both exist before any replacement text is written.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet.handler;

import com.melvaza.livesite.runtime.page.contentscriptlet.ContentScriptletInstance;

public class ButtonHandler extends ReplaceHandler {

    @Override
    public int interpretContentScriptletInstance(HandlerContext context, ContentScriptletInstance instance, int currentOffset) {
        String value = "";
        if ("true".equals(instance.getParameter("lightbox")))
        	value = "prettyPhoto ";
        instance.setParameter("return" , value);

        value = "";
        // For icon "star", return2 becomes <i class='icon-star'></i>; an empty icon leaves return2
        // empty.
        if (!instance.getParameter("icon").isEmpty())
            value = "<i class='icon-" + instance.getParameter("icon") + "'></i>";
        instance.setParameter("return2", value);
    	
    	
        return super.interpretContentScriptletInstance(context, instance, currentOffset);
    }
}
