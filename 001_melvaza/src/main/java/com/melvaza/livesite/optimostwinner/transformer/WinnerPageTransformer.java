package com.melvaza.livesite.optimostwinner.transformer;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Prepares a component of a page that shows an Optimost winner (context targeted content) for
 * rendering. The component's model already carries the winner's datum values; this carries
 * them into the component's end-user form too, as the value of each form field named like a
 * datum (its ID), and hands back the stylesheet the component renders with.
 */
public final class WinnerPageTransformer {

    private static final Log LOGGER = LogFactory.getLog(WinnerPageTransformer.class);

    private static final WinnerPageTransformer INSTANCE = new WinnerPageTransformer();

    private WinnerPageTransformer() {
    }

    public static WinnerPageTransformer getInstance() {
        return INSTANCE;
    }

    /**
     * @param datumXml the component's data (Data/Datum elements with an ID)
     * @param formElement the component's end-user form definition, or null if it has none
     * @param xsl the stylesheet text of the selected skin
     * @param stylesheetName the name of that stylesheet
     * @param renderingEngineName the engine that renders it
     * @return the stylesheet text to render the winner with
     */
    public String transformRuntime(Element datumXml, Element formElement, String xsl, String stylesheetName,
            String renderingEngineName) {
        if (formElement != null) {
            List<Node> datums = datumXml.selectNodes("//Data/Datum[@ID]");
            for (Node datum : datums) {
                String id = ((Element) datum).attributeValue("ID");
                List<Node> fields = formElement.selectNodes(".//*[@name='" + id.replace("'", "") + "']");
                for (Node field : fields) {
                    ((Element) field).addAttribute("value", datum.getText());
                }
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("transformRuntime: " + stylesheetName + " (" + renderingEngineName + ")");
        }
        return xsl;
    }
}
