package com.melvaza.livesite.common.xml;

import com.melvaza.livesite.file.FileDal;

import freemarker.core.ParseException;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds a FreeMarker template source together with its output settings. The static helpers build
 * the configuration and check template syntax.
 */
public class FreemarkerWrapper implements Serializable {
	
	
	protected static final Log LOGGER = LogFactory.getLog(StylesheetWrapper.class);
	private String fmTemplate = ""; 

	/** HTML output method */
    public static final String METHOD_HTML = "html";
    
    /** What output method to use for the transformation */
    protected String mMethod = METHOD_HTML;

    /**
     * Generate HTML, WML or can be configured to emit other defined mime types
     * @return METHOD_HTML for default
     */
    public String getOutputMethod() { return mMethod; }
    
    /**
     * Allow mime types to be set to change the output method
     * @param method mime type
     */
    public void setOutputMethod(String method) { mMethod = method; }

    
    /**
     * Whether the output is indented
     */
    private boolean mIndent = true;

	public FreemarkerWrapper(String fmtemplate, boolean indent) {
		this.fmTemplate = fmtemplate; 
		this.mIndent = indent;
		
	}
	
	/**
	 * Each call builds a new Configuration. RETHROW_HANDLER makes template errors propagate as
	 * exceptions instead of being written into the output.
	 */
	public static Configuration getfmComfiguration() {
		Configuration configuration = new Configuration();

		// Set template exception handler
		configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);

		// Set the default charset of the template files
		configuration.setDefaultEncoding("UTF-8");

		return configuration;

	}
	
	/**
	 * Get the FreeMarker template
	 * @return the template source given to the constructor
	 */
	public String getfmTemplate() {
		return fmTemplate;
	}
	
	public static ValidationHandler validateFtl(String ftl, FileDal fileDal) {
		
		ValidationHandler vh = new ValidationHandler();

		try {
			Configuration configuration = getfmComfiguration();
			
			Template template = null;
		
			// FreeMarker cannot find the external templates itself,
			// so their paths are resolved first
			FmTemplateResolver fmTemplateResolver = new FmTemplateResolver(fileDal,ftl);
			
			String resolvedFtl = null;
			resolvedFtl = fmTemplateResolver.resolve(configuration);
			
			// Constructing the Template parses the resolved source. That parse is the validation,
			// so a syntax error arrives here as ParseException.
			template = new Template("template", new StringReader(resolvedFtl),  configuration);
			

		} catch (ParseException pe) {
			// ParseException extends IOException, so this clause must stay ahead of the
			// IOException one. Syntax errors go into the returned handler, while other failures
			// become runtime exceptions.
			vh.error(pe);
		} catch (IOException io){
	    		throw new RuntimeException("cannot find external template paths");
	    }
	catch (Exception te) {
	    		throw new RuntimeException("cannot validate Ftl template"+te.toString());
	    }
		return vh;
	}
	
}
