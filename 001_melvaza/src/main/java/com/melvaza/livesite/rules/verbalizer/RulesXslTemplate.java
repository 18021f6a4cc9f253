package com.melvaza.livesite.rules.verbalizer;

import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.xsl.ChainedRootResolver;

import java.io.StringReader;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

/**
 * The XSL template of a verbalization: it turns the editor's input document into the rule
 * statement. The stylesheet is compiled once; its imports are resolved through the chained root.
 */
public class RulesXslTemplate {

    protected final String mVPath;
    protected final Templates mTemplates;
    protected final ChainedRootResolver mResolver;

    /**
     * @param vpath where the stylesheet was read from (its system id)
     * @param xsl the stylesheet text
     * @param resolver resolves the files the stylesheet imports or reads
     * @throws IllegalArgumentException the stylesheet does not compile
     */
    public RulesXslTemplate(String vpath, String xsl, ChainedRootResolver resolver) {
        mVPath = vpath;
        mResolver = resolver;
        TransformerFactory factory = StylesheetWrapper.getTransformerFactory();
        factory.setURIResolver(resolver);
        try {
            mTemplates = factory.newTemplates(new StreamSource(new StringReader(xsl), vpath));
        } catch (TransformerConfigurationException e) {
            throw new IllegalArgumentException("Invalid rules template " + vpath, e);
        }
    }

    /**
     * @return the document the template produces for the given input
     * @throws IllegalStateException the transformation fails
     */
    public Document transform(Document input) {
        try {
            DocumentResult result = new DocumentResult();
            javax.xml.transform.Transformer transformer = mTemplates.newTransformer();
            transformer.setURIResolver(mResolver);
            transformer.transform(new DocumentSource(input), result);
            return result.getDocument();
        } catch (TransformerException e) {
            throw new IllegalStateException("Failed to apply rules template " + mVPath, e);
        }
    }
}
