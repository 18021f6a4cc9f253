/*
 * Renders tab groups: a "tabgroup" instance collects the rendered "tab" instances nested inside it
 * into a list kept in the context metadata, then writes the tab strip and panels as HTML. Each tab
 * handler renders its inner content into a separate result and appends a title/icon/content map to
 * that list, so a tab needs an enclosing tabgroup to show up.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet.handler;

import com.melvaza.livesite.runtime.page.contentscriptlet.AbstractContentScriptletHandler;
import com.melvaza.livesite.runtime.page.contentscriptlet.ContentScriptletInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TabsHandler
extends AbstractContentScriptletHandler
{
    /**
     * Shared by every handler instance; seeds the numeric suffixes of panel ids so that separate
     * tab groups on a page are unlikely to clash.
     */
    private static Random random = new Random();

    @Override
    public int interpretContentScriptletInstance(
            HandlerContext context,
            ContentScriptletInstance instance,
            int currentOffset)
    {
        // Any other scriptlet name falls through and returns the caller's offset unchanged,
        // writing nothing.
        String tagname = instance.getDeclaredContentScriptlet().getName();
        if ("tabgroup".equals(tagname)) {
            currentOffset = interpretTabgroup(context, instance);
        }
        else if ("tab".equals(tagname)) {
            currentOffset = interpretTab(context, instance);
        }
        return currentOffset;
    }

    /**
     * Interpret an instance of content scriptlet tab in a new context.
     * Once the tab instance's inner content has been resolved, record its result into the context's metadata
     * and return the offset immediately following the instance.
     *
     * @return the offset on the page off the end of this tab instance.
     */
    private int interpretTab(
            HandlerContext context,
            ContentScriptletInstance instance)
    {
        // Keys "title", "icon" and "content" are the ones interpretTabgroup reads back.
        Map<String, String> tab = new HashMap<>();
        tab.put("title", instance.getParameter("title"));
        tab.put("icon", instance.getParameter("icon")); // rendered as class "icon-<value>"

        int currentOffset = instance.getOffsetStartEnd() - context.getRelativeOffset();

        // The inner content goes into a fresh result so it can be captured as a string instead of
        // being appended to the page output.
        HandlerContext innerContext = context.getInnerContext(instance);
        innerContext.newResult();
        innerContext.interpretContentScriptlets();
        currentOffset = instance.getOffsetEnd() - context.getRelativeOffset();

        tab.put("content", innerContext.getResult().toString());

        // Without a "tabs" list in metadata, meaning no enclosing tabgroup, the rendered tab is
        // discarded.
        List<Map<String, String>> tabs = (List<Map<String, String>>) context.getMetadata().get("tabs");
        if (tabs != null) {
            tabs.add(tab);
        }

        return currentOffset;
    }

    private int interpretTabgroup(
            HandlerContext context,
            ContentScriptletInstance instance)
    {
        int currentOffset = instance.getOffsetStartEnd() - context.getRelativeOffset();

        // The list must be in metadata before the inner content is interpreted, because nested
        // tabs append to it during that call, in page order.
        List<Map<String, String>> tabs = new ArrayList<>();
        context.getMetadata().put("tabs", tabs);
        context.getInnerContext(instance).interpretContentScriptlets();

        currentOffset = instance.getOffsetEnd() - context.getRelativeOffset();
        // With rand=7 and three tabs, the panels get ids panel7, panel8 and panel9.
        int rand = random.nextInt();
        List<String> tabStrings = new ArrayList<>();
        List<String> panelStrings = new ArrayList<>();
        // Only the first tab gets the "selected" class and a visible panel; later panels get
        // display: none.
        boolean first = true;
        for (Map<String, String> tab : tabs) {
            String iconString = tab.get("icon");
            // A null or empty icon produces no icon element.
            if (iconString == null) {
                iconString = "";
            }
            else if (!iconString.isEmpty()) {
                iconString = "<i class=\"icon-" + iconString + "\"></i>";
            }

            tabStrings.add("<li class=\"tab\"><a href=\"#panel" + rand + "\"" + (first ? " class=\"selected\"" : "") + " onclick=\"" +
                    "tabclick(this, " + rand + ");" +
                    "\">" + iconString + tab.get("title") + "</a></li>");
            panelStrings.add("<div class=\"panel\" id=\"panel" + rand + "\"" + (first ? "" : " style=\"display: none;\"") + "><p></p>" + tab.get("content") + "<p></p></div>");
            rand++;
            first = false;
        }
        context.getResult().
        append("<div class=\"tabset tabstyle-" + instance.getParameter("style") + " clearfix\">").
        append("<ul class=\"tabs\">").
        append(String.join("\n", tabStrings)).
        append("</ul><div class=\"panels\">").
        append(String.join("\n", panelStrings)).
        append("</div></div>");

        return currentOffset;
    }

}
