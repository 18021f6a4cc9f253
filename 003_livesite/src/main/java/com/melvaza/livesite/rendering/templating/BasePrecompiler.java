/*
 * Loads a template from a FileDal store and hands its text, the DOM and the same FileDal to the
 * subclass's precompile method. The template path is taken relative to the store's root, and the
 * file is read as UTF-8. Read failures are logged and turned into a BusinessException.
 */
package com.melvaza.livesite.rendering.templating;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.runtime.rendering.templating.BaseRenderingEngineProcessor;
import com.melvaza.livesite.runtime.rendering.templating.RenderingEnginePrecompiler;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

public abstract class BasePrecompiler extends BaseRenderingEngineProcessor implements RenderingEnginePrecompiler {

	private Log logger = LogFactory.getLog(getClass());
	
	@Override
	public String precompileFile(String templatePath, Document dom, FileDal fileDal) {
		CSVPath templateVpath = new CSVPath(fileDal.getRoot()).concat(templatePath);
		String template;
		try {
			// The inner try-with-resources closes the stream before precompile runs, so subclasses
			// work only on the string.
			try (InputStream templateStream = fileDal.getStream(templateVpath.toString())) {
				template = IOUtils.toString(templateStream,"UTF-8");
			}
			return this.precompile(template, dom, fileDal);
		} catch (IOException e) {
			logger.error("Could not load the template file", e);
			// Only the message reaches the caller, while the IOException itself is kept in the log
			// entry above.
			throw new BusinessException("Could not load the template file");
		}

	}

}
