/*
 * Loads a template from a FileDal store as UTF-8 text, using a path relative to the store's root.
 * It passes that text and the same FileDal to the subclass's validate method and returns whatever
 * list that method returns. Any IOException while reading or closing is logged and rethrown as a
 * BusinessException.
 */
package com.melvaza.livesite.rendering.templating;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.xml.ValidationError;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.runtime.rendering.templating.BaseRenderingEngineProcessor;
import com.melvaza.livesite.runtime.rendering.templating.RenderingEngineValidator;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseValidator extends BaseRenderingEngineProcessor implements RenderingEngineValidator {

    private Log logger = LogFactory.getLog( getClass() );

    public List<ValidationError> validateFile(String templatePath, FileDal fileDal) {
        CSVPath templateVpath = new CSVPath( fileDal.getRoot() ).concat( templatePath );
        String template;
        // Unlike the precompiler, validate runs inside the try-with-resources, so the stream stays
        // open until validation returns.
        try (InputStream in = fileDal.getStream( templateVpath.toString() )) {
            template = IOUtils.toString( in, "UTF-8" );
            return this.validate( template, fileDal );
        }
        catch (IOException e) {
            logger.error( "Could not load the template file", e );
            throw new BusinessException( "Could not load the template file" );
        }

    }

}
