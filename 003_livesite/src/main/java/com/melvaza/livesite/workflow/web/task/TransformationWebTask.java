package com.melvaza.livesite.workflow.web.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.common.util.PatternWrapper;
import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.util.NodeHelper;

import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import org.dom4j.Document;
import org.dom4j.DocumentException;

/**
 * A transformation task.
 */
public class TransformationWebTask extends AbstractAjaxWebTask
{
	/** Default name of variable used to get the pattern used to find the file to transform **/
	public static final String DEFAULT_INPUT_PATTERN_VARIABLE = "InputFilePattern";

	/** Default name of variable used to get the replacement string used to build the path of the file to generate **/
	public static final String DEFAULT_OUTPUT_REPLACEMENT_VARIABLE = "OutputFilePattern";

	/** Default name of variable used to get the vpath of the style sheet, if it starts with '/' it is used as a CSVPath else it is used as an CSAreaRelativePath **/
	public static final String DEFAULT_STYLE_SHEET_LOCATION_VARIABLE = "StyleSheetLocation";

	/** Input pattern variable name **/
	protected String mInputPatternVariable = DEFAULT_INPUT_PATTERN_VARIABLE;

	/** Output replacement pattern variable name **/
	protected String mOutputReplacementVariable = DEFAULT_OUTPUT_REPLACEMENT_VARIABLE;

	/** Style sheet location variable name **/
	protected String mStyleSheetLocationVariable = DEFAULT_STYLE_SHEET_LOCATION_VARIABLE;

	/**
	 * Perform the transformations
	 *
	 * @param context the Web Task context.
	 * @param request the HTTP Request.
	 * @param response the HTTP Response.
	 */
	public void transformFiles(
		WebTaskContext context,
		HttpServletRequest request,
		HttpServletResponse response)
	throws CSException, DocumentException, TransformerException
	{
		// Each attached file whose area-relative path fully matches the input pattern is read,
		// passed through preTransform, transform and postTransform in that order, then written and
		// attached.
		CSTask task = context.getTask();
		// The file list is read once, so outputs attached during the loop are not processed again
		// in this call.
		CSAreaRelativePath[] filePaths = task.getFiles();

		PatternWrapper inputPattern = getInputPattern(task);
		String outputReplacementString = getOutputReplacementString(task);
		String styleSheetLocation = getStyleSheetLocation(task);

		// The stylesheet is loaded once and reused for every match; it is loaded even when no file
		// matches.
		StylesheetWrapper stylesheet = getStylesheet(styleSheetLocation, context);

		for (int i = 0; i < filePaths.length; i++)
		{
			// matches() requires the whole path to match, not just a substring.
			Matcher m = inputPattern.getPattern().matcher(filePaths[i].toString());
			if (m.matches())
			{
				CSFile file = task.getArea().getFile(filePaths[i]);
				// Directories and other non-simple files that match are skipped without any
				// notice.
				if (file instanceof CSSimpleFile)
				{
					Document xml = Dom4jUtils.newDocument(((CSSimpleFile) file).getInputStream(true));
					xml = preTransform(xml, (CSSimpleFile) file, context);
					xml = transform(xml, stylesheet, (CSSimpleFile) file, context);
					xml = postTransform(xml, (CSSimpleFile) file, context);

					// create the output file
					String outputLocation = m.replaceAll(outputReplacementString);
					// The whole path is rewritten by the replacement, so $1 and similar refer to
					// the input pattern's groups; for example, "(.*)\.xml" with "$1.html" turns
					// "a/b.xml" into "a/b.html".
					CSAreaRelativePath outputPath = new CSAreaRelativePath(outputLocation);
					// The task's area must be a workarea; otherwise this cast fails.
					CSSimpleFile outputFile = NodeHelper.createFile((CSWorkarea) task.getArea(), outputPath);
					NodeHelper.writeFileData(outputFile, Dom4jUtils.toString(xml));

					task.attachFiles(new CSAreaRelativePath[]{ outputPath });
					// The comment records the source path, so each output can be traced back to
					// its input.
					task.addFileComment(outputPath, "Transformed from file " + filePaths[i]);
				}
			}
		}
	}

	/**
	 * Get the location of the stylesheet.
	 *
	 * @param task the task that provides the configuration.
	 * @return the location of the stylesheet.
	 * @throws com.melvaza.cssdk.common.CSException
	 */
	protected String getStyleSheetLocation(
		CSTask task) throws CSException
	{
		// Variable names default to the DEFAULT_* constants and can be changed through the
		// setters.
		return task.getVariable(getStyleSheetLocationVariable());
	}

	/**
	 * Get the output replacement pattern.
	 *
	 * @param task the task that provides the configuration.
	 * @return the output replacement pattern.
	 * @throws com.melvaza.cssdk.common.CSException
	 */
	protected String getOutputReplacementString(
		CSTask task) throws CSException
	{
		return task.getVariable(getOutputReplacementVariable());
	}

	/**
	 * Get the input pattern.
	 *
	 * @param task the task that provides the configuration.
	 * @return the input pattern.
	 * @throws CSException
	 */
	protected PatternWrapper getInputPattern(
		CSTask task) throws CSException
	{
		// The pattern is read from the task variable on every call, so changes to the variable
		// take effect on the next run.
		return PatternWrapper.create(task.getVariable(getInputPatternVariable()));
	}

	/**
	 * A step before the transformation is perform.
	 *
	 * @param xml the current xml document.
	 * @param file the file that provided <code>xml</code> content.
	 * @param context the AjaxWebTask context.
	 * @return the transformed <code>xml</code>.
	 * @throws CSException
	 * @throws DocumentException
	 */
	protected Document preTransform(
		Document xml,
		CSSimpleFile file,
		WebTaskContext context) throws CSException, DocumentException
	{
		// This hook does nothing by default; subclasses override it to adjust the source document.
		return xml;
	}

	/**
	 * Used to perform the transformation.
	 *
	 * @param xml the current xml document.
	 * @param stylesheet the Stylesheet to apply
	 * @param file the file that provided <code>xml</code> content.
	 * @param context the AjaxWebTask context.
	 * @return the transformed <code>xml</code>.
	 * @throws CSException
	 * @throws DocumentException
	 */
	protected Document transform(
		Document xml,
		StylesheetWrapper stylesheet,
		CSSimpleFile file,
		WebTaskContext context) throws CSException, DocumentException, TransformerException
	{
		return stylesheet.transformToDoc(xml, null);
	}

	/**
	 * A step after the transformation is performed.
	 *
	 * @param xml the current xml document.
	 * @param file the file that provided <code>xml</code> content.
	 * @param context the AjaxWebTask context.
	 * @return the transformed <code>xml</code>.
	 * @throws CSException
	 * @throws DocumentException
	 */
	protected Document postTransform(
		Document xml,
		CSSimpleFile file,
		WebTaskContext context) throws CSException, DocumentException
	{
		// This hook does nothing by default; subclasses override it to adjust the transformed
		// document.
		return xml;
	}

	/**
	 * Get the stylesheet wrapper.
	 *
	 * @param styleSheetLocation the stylesheet location.
	 * @param context the Web Task context.
	 * @return the stylesheet wrapper.
	 * @throws CSException
	 */
	protected StylesheetWrapper getStylesheet(String styleSheetLocation, WebTaskContext context) throws CSException
	{
		// A location starting with "/" is resolved as a full vpath through the client; any other
		// location, such as "xsl/page.xsl", is resolved relative to the task's area. A null
		// location throws here.
		CSSimpleFile styleSheetFile;
		if (styleSheetLocation.startsWith("/"))
		{
			styleSheetFile = (CSSimpleFile) context.getClient().getFile(new CSVPath(styleSheetLocation));
		}
		else
		{
			styleSheetFile = (CSSimpleFile) context.getTask().getArea().getFile(new CSAreaRelativePath(styleSheetLocation));
		}
		// The resolved file must be a simple file for the cast above to succeed.
		return new StylesheetWrapper(styleSheetFile.getInputStream(true));
	}

	/**
	 * Get input path pattern variable name
	 * @return name of variable
	 */
	public String getInputPatternVariable()
	{
		return mInputPatternVariable;
	}

	/**
	 * Set input path pattern variable name
	 * @param inputPatternVariable variable name
	 */
	public void setInputPatternVariable(String inputPatternVariable)
	{
		mInputPatternVariable = inputPatternVariable;
	}

	/**
	 * Get the path pattern to generate the output file
	 * @return name of variable
	 */
	public String getOutputReplacementVariable()
	{
		return mOutputReplacementVariable;
	}

	/**
	 * Set the path pattern to generate the output file
	 * @param outputReplacementVariable variable name
	 */
	public void setOutputReplacementVariable(String outputReplacementVariable)
	{
		mOutputReplacementVariable = outputReplacementVariable;
	}

	/**
	 * Get the variable name for the style sheet location
	 * @return name of variable
	 */
	public String getStyleSheetLocationVariable()
	{
		return mStyleSheetLocationVariable;
	}

	/**
	 * Set the variable name for the style sheet location
	 *
	 * @param styleSheetLocationVariable variable name
	 */
	public void setStyleSheetLocationVariable(String styleSheetLocationVariable)
	{
		mStyleSheetLocationVariable = styleSheetLocationVariable;
	}
}
