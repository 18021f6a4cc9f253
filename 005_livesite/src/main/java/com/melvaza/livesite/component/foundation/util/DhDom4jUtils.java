package com.melvaza.livesite.component.foundation.util;

import java.io.IOException;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * dom4j helpers for the foundation components.
 */
public final class DhDom4jUtils {

    private DhDom4jUtils() {
    }

    /**
     * @param doc the document to print
     * @return the document as indented XML text
     */
    public static String prettyPrintXml(Document doc) {
        StringWriter out = new StringWriter();
        try {
            XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
            writer.write(doc);
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toString();
    }
}
