package com.melvaza.livesite.runtime.rendering.templating;

import com.melvaza.livesite.common.xml.ValidationError;
import com.melvaza.livesite.file.FileDal;

import java.util.List;

/**
 * Problems come back as a list of ValidationError. validateFile loads the template through the
 * given FileDal.
 */
public interface RenderingEngineValidator extends RenderingEngineProcessor {
   /**
     * Validates a template, not supported by all engines
     *
     * @param newTemplate String
     * @param fileDal     FileDal
     * @return List<ValidationError>
     */
    public List<ValidationError> validate(String newTemplate, FileDal fileDal);

    /**
     * Validates a template, not supported by all engines.
     * Template will be loaded using FileDal.getStream()
     *
     * @param templateLocation String
     * @param fileDal          FileDal
     * @return List<ValidationError>
     */
    public List<ValidationError> validateFile(String templateLocation, FileDal fileDal);
}
