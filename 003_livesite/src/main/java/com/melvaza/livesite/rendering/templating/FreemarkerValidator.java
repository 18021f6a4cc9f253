/*
 * Checks a FreeMarker template for syntax errors by resolving it against the FileDal store and
 * parsing the result with the shared FreeMarker configuration. A clean parse yields null, and a
 * ParseException yields a one-element list of ValidationError. Any other failure is rethrown as a
 * RuntimeException.
 */
package com.melvaza.livesite.rendering.templating;

import com.melvaza.livesite.common.xml.FmTemplateResolver;
import com.melvaza.livesite.common.xml.ValidationError;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.runtime.rendering.templating.FreemarkerTransformer;

import freemarker.core.ParseException;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FreemarkerValidator extends BaseValidator {

    private Log log = LogFactory.getLog( getClass() );

    @Override
    public List<ValidationError> validate(String template, FileDal fileDal) {

        try {
            Configuration configuration = FreemarkerTransformer.getfmComfiguration();
            FmTemplateResolver fmTemplateResolver = new FmTemplateResolver( fileDal, template );
            String resolvedFtl = null;
            // The resolved FTL, not the raw template text, is what gets parsed; an IOException
            // from resolving or parsing lands in the IOException branch.
            resolvedFtl = fmTemplateResolver.resolve( configuration );
            // parsing the template is the validation; the result is not needed
            new Template( "template", new StringReader( resolvedFtl ), configuration );

            // Callers get null, not an empty list, when the template parses.
            return null;
        }
        catch (ParseException pe) {
            // FreeMarker's ParseException extends IOException, so this catch has to precede the
            // IOException one for parse errors to be reported rather than rethrown.
            log.error( "There was a validation error in the freemarker template: " + pe.getMessage() );
            ValidationError error = ValidationError.createError( pe );
            List<ValidationError> errorList = new ArrayList<ValidationError>();
            errorList.add( error );
            return errorList;
        }
        catch (IOException e) {
            throw new RuntimeException( "cannot find external template paths" );
        }
        catch (Exception te) {
            throw new RuntimeException( "cannot validate Ftl template" + te.toString() );
        }
    }

}
