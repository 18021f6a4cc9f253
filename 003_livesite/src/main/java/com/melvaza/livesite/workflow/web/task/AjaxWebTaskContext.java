package com.melvaza.livesite.workflow.web.task;

import org.dom4j.Document;

/**
 * Specifies XML document property setter and getter methods.
 */
public interface AjaxWebTaskContext extends WebTaskContext {
    //<editor-fold defaultstate="collapsed" desc="Property: responseDocument">
    public Document getResponseDocument();

    /**
     * If this is set to null, only completeTask or callback handling rebuilds the document.
     * Otherwise execute writes no XML.
     */
    public void setResponseDocument(Document doc);
    //</editor-fold>
}
