/*
 * Precompiles a DCR presentation template by running the platform template compiler in preview
 * mode against a data file named in the page DOM. The generated preview file is then read back as
 * UTF-8 text and deleted. Root-relative href and src values in that text are rewritten to start
 * with $URL_PREFIX. Embedded precompilation throws unconditionally, and every failure inside the
 * compile path reaches the caller as a BusinessException with a generic message, while the details
 * are only logged.
 */
package com.melvaza.livesite.rendering.templating;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.transform.CSPTCompiler;
import com.melvaza.cssdk.transform.CSPTCompilerException;
import com.melvaza.cssdk.transform.impl.GenerateOutputManager;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.file.impl.CsFileDal;
import com.melvaza.livesite.runtime.rendering.templating.BaseRenderingEngineProcessor;
import com.melvaza.livesite.runtime.rendering.templating.RenderingEnginePrecompiler;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.formspub.utils.TemplateManager;
import com.melvaza.ui.formspub.utils.TemplateManagerFactory;

import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

/**
 * Implementation of the RenderingEnginePrecompiler interface which precompiles DCR
 * presentation templates
 * 
 * Although the format of embedded and file based precompile methods match, file based
 * precompilation is done by WCM  and embedded precompilation is not supported.
 */
public class DcrTemplatePrecompiler extends BaseRenderingEngineProcessor implements RenderingEnginePrecompiler
{

	/** Logging **/
	private Log log;

	/** The rendering engine key for this engine **/
	public static final String RENDER_DCR_TEMPLATE = "dcr-template";

	public final static String DATUM_ID_EXPRESSION_PREFIX = "//Datum[@ID='";

	public final static String DATUM_ID_EXPRESSION_SUFFIX = "']";

	/**
	 * C'tor
	 */
	public DcrTemplatePrecompiler()
	{
		log = LogFactory.getLog(this.getClass());
	}

	@Override
	public String precompile(String tmeplate, Document dom, FileDal fileDal)
	{
		throw new BusinessException("The dcr template rendering engine does not support embedded precompilation");
	}

	public String getDCRPath(Document dom, String property)
	{
		String datumPath = DATUM_ID_EXPRESSION_PREFIX + property + DATUM_ID_EXPRESSION_SUFFIX;
		String dcrPath = (dom.selectSingleNode(datumPath) != null) ? dom.selectSingleNode(datumPath).getText() : null;
		if (StringUtils.isBlank(dcrPath))
		{
			datumPath = datumPath + "/" + property;
			dcrPath = (dom.selectSingleNode(datumPath) != null) ? dom.selectSingleNode(datumPath).getText() : null;
		}
		return dcrPath;
	}

	@Override
	public String precompileFile(String templatePath, Document dom, FileDal fileDal)
	{

		/* Create a vpath to the chosen file */
		CsFileDal csFileDal = (CsFileDal) fileDal;
		// The cast requires a CsFileDal; it sits outside the try, so another FileDal surfaces as a
		// ClassCastException rather than a BusinessException.
		CSVPath templateVpath = new CSVPath(csFileDal.getRoot()).concat(templatePath);

		// get category and template type so we can properly store preview file
		String cat = VPathHelper.getInstance().getDCRCategory(templateVpath.toString());
		String type = VPathHelper.getInstance().getDCRType(templateVpath.toString());

		// determine any summary data/ dcr
		CSVPath dcrVpath, areaVpath;
		areaVpath = new CSVPath(csFileDal.getRoot());

		String output = null;

		try
		{

			// A Summary datum takes precedence; the DCR datum is used only when Summary yields a
			// blank path.
			String dcrPath = getDCRPath(dom, "Summary");
			if (StringUtils.isBlank(dcrPath))
			{
				dcrPath = getDCRPath(dom, "DCR");
			}
			dcrVpath = areaVpath.concat(dcrPath);

			TemplateManager tmplMgr = TemplateManagerFactory.templateManager(csFileDal.getClient());

			// determine the CSPTCompiler for the chosen template
			String templateName = StringUtils.substringAfterLast(templatePath, "/"); // get filename
			// The compiler is chosen by category, type and bare file name, e.g.
			// "templates/home.tpl" gives "home.tpl"; a path with no slash yields an empty name.
			CSPTCompiler compiler = tmplMgr.getPtcompiler(cat, type, templateName);

			GenerateOutputManager outputMgr = (GenerateOutputManager) csFileDal.getClient().getTransformOutputManager(0, (CSArea) csFileDal.getClient().getRoot().lookupByVPath(areaVpath));

			// Generate a filename for the preview
			String userName = csFileDal.getClient().getCurrentUser().getShortName();
			String extension = tmplMgr.getExtension(cat, type, templateName);
			// The name is millisecond time, user short name and "_temp", e.g.
			// "<millis>_editor_temp.html" when the extension is html, which keeps previews from
			// different users or moments apart.
			String previewFileName = new Date().getTime() + "_" + userName + "_temp";

			if (StringUtils.isNotBlank(extension))
			{
				previewFileName = previewFileName + "." + extension;
			}

			// Get the preview path
			String previewDir = tmplMgr.getPreviewDir(cat, type, templateName, areaVpath.getPathNoServer());
			// The output directory given to the compiler and previewFilePath must resolve to the
			// same location, because the file is read back from previewFilePath after compiling.
			CSVPath previewDirVpath = areaVpath.getPathNoServer().concat(previewDir);

			CSVPath previewFilePath = areaVpath.getPathNoServer().concat(previewDir).concat(previewFileName);

			// compile the template
			compiler.setDcr(dcrVpath.getPathNoServer());
			compiler.setPt(templateVpath.getPathNoServer());
			compiler.setPreview(true);
			compiler.setCSClient(csFileDal.getClient());
			compiler.setOutputDirectory(previewDirVpath);
			compiler.setOutputFileName(previewFileName);

			if (log.isDebugEnabled())
			{
				log.debug("previewDir: " + previewDirVpath.toString());
				log.debug("previewFilePath: " + previewFilePath.toString());
				log.debug("dcrpath: " + dcrVpath.getPathNoServer().toString());
				log.debug("template name: " + templateName);
				log.debug("template path: " + templateVpath.getPathNoServer().toString());

			}

			// Stays null if compile fails, so the finally block only deletes a file that was
			// actually looked up.
			CSFile previewFile = null;
			try
			{
				compiler.compile(outputMgr);

				// grab the preview to use as output
				previewFile = csFileDal.getClient().getFile(previewFilePath);
				// Assumes the preview is a simple file; its whole content is read before the
				// finally block deletes it.
				try (InputStream previewStream = ((CSSimpleFile) previewFile).getInputStream(true))
				{
					output = IOUtils.toString(previewStream, "UTF-8");
				}
			} catch (CSPTCompilerException e)
			{
				log.error("Error precompiling template", e);
				throw new BusinessException("Error precompiling template");
			} finally
			{
				// delete the preview
				if (previewFile != null)
				{
					// Deleting in finally removes the temporary preview even when reading it
					// throws.
					previewFile.delete();
				}
			}

		} catch (CSException e)
		{
			log.error("Error cleaning up precompiled template", e);
			throw new BusinessException("Error precompiling template");
		} catch (Exception e)
		{
			log.error("Error precompiling template", e);
			throw new BusinessException("Error precompiling template");
		}

		// clean up output to remove server path info
		if (null != output)
		{
			// The backslash makes $URL_PREFIX literal text while $1 to $3 keep the attribute,
			// equals sign and quote, so href="/css/a.css" becomes href="$URL_PREFIX/css/a.css";
			// values not starting with a slash are left alone.
			String replacementStr = ("$1" + "$2" + "$3" + "\\" + "$URL_PREFIX" + "/");
			return output.replaceAll("(href|src)(=)(\"|')\\/", replacementStr);
		}

		return null;
	}

}
