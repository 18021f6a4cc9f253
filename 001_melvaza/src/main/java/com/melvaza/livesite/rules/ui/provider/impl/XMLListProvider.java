/*
 * Supplies a selection list read from an XML file named by the "file" parameter, under the config
 * staging area's rules/providers/data directory. The name is rejected if any path segment is "..",
 * so lookups stay below that directory. The file is then found through the context's client, and
 * parse turns each item element into a node. parse closes the stream itself.
 */
package com.melvaza.livesite.rules.ui.provider.impl;

import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.i18n.MessageResources;
import com.melvaza.livesite.rules.ui.provider.ListProvider;
import com.melvaza.livesite.rules.ui.provider.ProviderContext;
import com.melvaza.livesite.rules.ui.provider.ProviderNode;
import com.melvaza.livesite.rules.ui.provider.ProviderResult;
import com.melvaza.livesite.util.VPathHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class XMLListProvider implements ListProvider {

    private static final String PROVIDER_DATA_PATH = "rules/providers/data";

    private static final String KEY_FILE = "file";

    @Override
    public ProviderResult getNodes(ProviderContext context) {
        Map<String, String> params = context.getParameters();
        String file = params.get(KEY_FILE);
        if (file == null) {
            throw new RuntimeException("type not provided");
        }
        // Checked before the path is built, so a name such as "../x.xml" never reaches the lookup.
        if (hasParentSegment(file)) {
            throw new RuntimeException("invalid file " + file);
        }

        try {
            // For file "lists/colors.xml" the path is the config staging path, then
            // rules/providers/data, then lists/colors.xml.
            CSVPath path = VPathHelper.getInstance().getConfigStaging().
                concat(PROVIDER_DATA_PATH).concat(file);
            CSSimpleFile f = (CSSimpleFile)context.getClient().getRoot().lookupByVPath(path);
            // A lookup that returns null becomes a RuntimeException naming the full path.
            if (f == null) {
                throw new RuntimeException(path + " not found");
            }

            // parse takes ownership of the stream and closes it in its finally block.
            return parse(f.getInputStream(true), context.getResources());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("failed to get data for provider", e);
        }
    }

    private static boolean hasParentSegment(String file) {
        // Splits on both '/' and '\' and trims each segment: "a/../b.xml" and "a\ .. \b.xml" are
        // rejected, while "a..b.xml" is allowed.
        for (String segment : file.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    protected ProviderResult parse(InputStream in, MessageResources mr) throws IOException {
        try {
            Element root = Dom4jUtils.newDocument(in).getRootElement();
            List<ProviderNode> l = new ArrayList<ProviderNode>();
            // Only direct item children of the root are read; each item must have both a label and
            // a value child, or the calls below throw NullPointerException.
            Iterator<Element> i = root.elementIterator("item");
            while (i.hasNext()) {
                Element item = i.next();
                Element label = item.element("label");
                Element value = item.element("value");

                ProviderNode pn = new ProviderNodeImpl();

                String key = label.attributeValue("key");
                // A key attribute on the label switches the text to a message lookup; otherwise
                // the label's trimmed text is used.
                pn.setText((key != null) ? mr.getMessage(key) : label.getTextTrim());
                pn.setId(value.getTextTrim());
                l.add(pn);
            }

            ProviderResult pr = new ProviderResultImpl();
            pr.setNodes(l);
            return pr;
        } finally {
            // Closing in finally releases the stream even when parsing fails.
            in.close();
        }
    }
}
