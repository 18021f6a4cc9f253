/*
 * Writes a scriptlet's configured start-tag replacement, interprets its inner content in a nested
 * context that shares the same output, writes the end-tag replacement, and reports the offset just
 * past the whole scriptlet.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet.handler;

import com.melvaza.livesite.runtime.page.contentscriptlet.AbstractContentScriptletHandler;
import com.melvaza.livesite.runtime.page.contentscriptlet.ContentScriptletInstance;
import com.melvaza.livesite.runtime.page.contentscriptlet.declaration.DeclaredContentScriptletExtendedScript;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.ContentScriptletInnerContentType;

public class ReplaceHandler extends AbstractContentScriptletHandler {

    @Override
    public int interpretContentScriptletInstance(HandlerContext context, ContentScriptletInstance instance, int currentOffset) {
        DeclaredContentScriptletExtendedScript extendedScript = instance.getFirstMatchingExtendedScript(false);
        // With no matching extended script nothing is written and the offset comes back unchanged,
        // which the caller treats as no progress, leaving the tag text to be copied as ordinary
        // text.
        if (extendedScript != null) {
            context.getResult().append(instance.replaceParameterPlaceholders(instance.getParameter("replace-starttag")));
            if (instance.getDeclaredContentScriptlet().getInnerContentType() != ContentScriptletInnerContentType.none) {
                currentOffset = instance.getOffsetStartEnd() - context.getRelativeOffset();
                context.getInnerContext(instance).interpretContentScriptlets();
                context.getResult().append(instance.replaceParameterPlaceholders(instance.getParameter("replace-endtag")));
            }
            // Converted from an absolute position into the caller's text by subtracting its
            // relative offset.
            currentOffset = instance.getOffsetEnd() - context.getRelativeOffset();
        }
        return currentOffset;
    }

}
