package com.melvaza.livesite.workflow.web.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.common.util.PatternWrapper;
import com.melvaza.livesite.common.util.RegexUtils;
import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.model.taxonomy.TaxonomyConverter;

import org.dom4j.Document;
import org.dom4j.DocumentException;

/**
 * A transformation task to convert a TeamSite <code>branch.taxonomies</code> file into a
 * eStudio taxonomy definition file.
 */
public class TaxonomyTransformationWebTask extends TransformationWebTask
{
	/** Pattern used to find the taxonomy file in the task **/
	public static final String INPUT_PATTERN = RegexUtils.escape("iw/config/taxonomy/branch.taxonomies");

	/** Pattern used to construct the file name for the taxonomy definition **/
	public static final String OUTPUT_PATTERN = RegexUtils.escape("iw/config/database/branch.taxonomies.dd");

	/** Taxonomy converter **/
	protected TaxonomyConverter mConverter = new TaxonomyConverter();

	/** {@inheritDoc} */
	@Override
	protected Document postTransform(
		Document xml,
		CSSimpleFile file,
		WebTaskContext context) throws CSException, DocumentException
	{
		// The branch path is taken from the vpath without its server part and injected before the
		// parent's postTransform runs.
		CSVPath branchPath = file.getVPath().getPathNoServer().getBranch();
		xml = mConverter.inject(xml, branchPath.toString());
		return super.postTransform(xml, file, context);
	}

	/** {@inheritDoc} */
	@Override
	protected StylesheetWrapper getStylesheet(String styleSheetLocation, WebTaskContext context) throws CSException
	{
		// The configured location is ignored; the stylesheet always comes from the converter.
		return mConverter.getStylesheet();
	}

	/** {@inheritDoc} */
	@Override
	protected PatternWrapper getInputPattern(CSTask task) throws CSException
	{
		// Since the path must match as a whole, only the branch.taxonomies file at exactly this
		// area-relative path is transformed.
		return PatternWrapper.create(INPUT_PATTERN);
	}

	/** {@inheritDoc} */
	@Override
	protected String getOutputReplacementString(CSTask task) throws CSException
	{
		// Because the input pattern covers the whole path, the output path is always this fixed
		// file.
		return OUTPUT_PATTERN;
	}

	/** {@inheritDoc} */
	@Override
	protected String getStyleSheetLocation(CSTask task) throws CSException
	{
		// Returning null depends on getStylesheet being overridden, because the base version calls
		// startsWith on the location.
		return null;
	}
}
