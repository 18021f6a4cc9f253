/*
 * Turns attached taxonomy XML files into new XML files and attaches the results to the same
 * workflow task. handleExecutionInternal calls transformFiles, which reads the input pattern,
 * output replacement and stylesheet once. For each attached path that fully matches the pattern,
 * it parses the file and passes the document through preTransform, transform and postTransform in
 * that order. It then writes the result to a path built from the match. The protected hooks are
 * the extension points: by default they use the two constants and the shared TaxonomyConverter,
 * and none of them read the three variable-name fields.
 */
package com.melvaza.livesite.workflow.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.common.util.PatternWrapper;
import com.melvaza.livesite.common.util.RegexUtils;
import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.taxonomy.TaxonomyConverter;
import com.melvaza.livesite.util.NodeHelper;

import java.util.regex.Matcher;

import javax.xml.transform.TransformerException;

import org.dom4j.Document;
import org.dom4j.DocumentException;

public class TaxonomyTransformationTask extends AbstractHeadlessWebTask {

    /**
     * Used by transformFiles with matches(), so an attached path is processed only when its whole
     * string matches this pattern, not a substring of it.
     */
    public static final String INPUT_PATTERN  = RegexUtils.escape("iw/config/taxonomy/branch.taxonomies");
    /**
     * Passed as the replacement to Matcher.replaceAll, so any $ or backslash sequences in it are
     * interpreted by replaceAll rather than copied literally.
     */
    public static final String OUTPUT_PATTERN = RegexUtils.escape("iw/config/database/branch.taxonomies.dd");
    
    public static final String DEFAULT_INPUT_PATTERN_VARIABLE        = "InputFilePattern";
    public static final String DEFAULT_OUTPUT_REPLACEMENT_VARIABLE   = "OutputFilePattern";
    public static final String DEFAULT_STYLE_SHEET_LOCATION_VARIABLE = "StyleSheetLocation";
    
    protected String mInputPatternVariable        = DEFAULT_INPUT_PATTERN_VARIABLE;
    protected String mOutputReplacementVariable   = DEFAULT_OUTPUT_REPLACEMENT_VARIABLE;
    protected String mStyleSheetLocationVariable  = DEFAULT_STYLE_SHEET_LOCATION_VARIABLE;
    
    /**
     * Shared by getStylesheet and postTransform: it supplies the default stylesheet and injects
     * the branch name into each transformed document.
     */
    protected TaxonomyConverter mConverter = new TaxonomyConverter();
    
    /**
     * Parse and transform failures mark the context as errored and are logged rather than thrown,
     * while CSException still reaches the caller; outputs written for earlier files stay attached.
     */
    @Override
    protected void handleExecutionInternal(final HeadlessUrlTaskContext context) throws CSException {
        try {
            transformFiles(context);
        }
        catch (DocumentException e) {
            context.setError(true);
        	mLogger.error(e);
        }
        catch (TransformerException e) {
            context.setError(true);
        	mLogger.error(e);
        }
    }
    
    public void transformFiles(final HeadlessUrlTaskContext context) throws CSException, DocumentException, TransformerException {
        CSTask task = context.getTask();
        
        // get attached files list
        CSAreaRelativePath[] filePaths = task.getFiles();
                
        // get the input file pattern and output replacement string
        PatternWrapper inputPattern             = getInputPattern(task);
        String         outputReplacementString  = getOutputReplacementString(task);
        // The stylesheet is obtained once, before the loop, so every matching file in this run
        // shares it; by default the location is null and ignored.
        String         styleSheetLocation       = getStyleSheetLocation(task);
        StylesheetWrapper stylesheet            = getStylesheet(styleSheetLocation, context);
        
        // get the taxonomy file and transform it
        for (int i = 0; i < filePaths.length; i++) {
            // The path is converted to its string form and must match in full, since matches()
            // anchors both ends.
            Matcher m = inputPattern.getPattern().matcher(filePaths[i].toString());

            if (m.matches()) {
                // Files that are not CSSimpleFile, including a null lookup result, fail the
                // instanceof test and are skipped without a log entry.
                CSFile file = task.getArea().getFile(filePaths[i]);
                if (file instanceof CSSimpleFile) {
                    // parse the file as xml
                    Document xml = Dom4jUtils.newDocument(((CSSimpleFile)file).getInputStream(true));

                    // pre-transform event
                    xml = preTransform(xml, (CSSimpleFile)file, context);
                    
                    // transform event
                    xml = transform(xml, stylesheet, (CSSimpleFile)file, context);
                    
                    // post-transform event
                    xml = postTransform(xml, (CSSimpleFile)file, context);

                    // generate the output file pattern...
                    String outputLocation = m.replaceAll(outputReplacementString);
                    
                    // Because matches() consumed the whole path, replaceAll substitutes exactly
                    // once, so the output location is the processed replacement text plus any
                    // groups a subclass pattern captured.
                    CSAreaRelativePath outputPath = new CSAreaRelativePath(outputLocation);
                    
                    // save the data...
                    CSSimpleFile outputFile = NodeHelper.createFile((CSWorkarea)task.getArea(), outputPath);
                    // The task's area must be a workarea for the cast above to succeed. The
                    // serialized post-transform document, not the source, is what gets written.
                    NodeHelper.writeFileData(outputFile, Dom4jUtils.toString(xml));
                    // Attaching the output makes it part of the task's file list, and the file
                    // comment records which source path produced it.
                    task.attachFiles(new CSAreaRelativePath[] {outputPath});
                    
                    // add comment
                    task.addFileComment(outputPath, "Transformed from file " + filePaths[i]);
                }
            }
        }
    }
    
    /**
     * Default is a pass-through. Subclasses can override it to alter the parsed source before the
     * stylesheet runs.
     */
    protected Document preTransform(Document xml, CSSimpleFile file, TaskContext context) throws CSException, DocumentException {
        return xml;
    }
    
    /**
     * Returns the stylesheet's output as a new document; the file and context are unused in this
     * default.
     */
    protected Document transform(Document xml, StylesheetWrapper stylesheet, CSSimpleFile file, TaskContext context) throws CSException, DocumentException, TransformerException {
        return stylesheet.transformToDoc(xml, null);
    }
    
    protected Document postTransform(Document xml, CSSimpleFile file, TaskContext context) throws CSException, DocumentException {
        // The branch comes from the source file's server-less vpath, and it is injected into the
        // transformed document, not the original.
        CSVPath branchPath = file.getVPath().getPathNoServer().getBranch();
        
        // inject the branch name supplied
        xml = mConverter.inject(xml, branchPath.toString());
                
        return xml;
    }
    
    /**
     * Ignores both the location and the context, so overriding getStyleSheetLocation alone does
     * not change the stylesheet used.
     */
    protected StylesheetWrapper getStylesheet(String styleSheetLocation, TaskContext context) throws CSException {
        // get the stylesheet
        return mConverter.getStylesheet();
    }
    
    /**
     * Builds a new wrapper on every call from the constant; the task argument is not consulted by
     * default.
     */
    protected PatternWrapper getInputPattern(CSTask task) throws CSException {
        return PatternWrapper.create(INPUT_PATTERN);
    }
    
    protected String getOutputReplacementString(CSTask task) throws CSException {
        return OUTPUT_PATTERN;
    }
    
    protected String getStyleSheetLocation(CSTask task) throws CSException {
        return null;
    }

    /**
     * These names are stored and exposed for configuration only; the default hooks never read
     * them, so changing them has no effect unless a subclass uses them.
     */
    public String getInputPatternVariable() {
        return mInputPatternVariable;
    }

    public void setInputPatternVariable(String inputPatternVariable) {
        mInputPatternVariable = inputPatternVariable;
    }

    public String getOutputReplacementVariable() {
        return mOutputReplacementVariable;
    }

    public void setOutputReplacementVariable(String outputReplacementVariable) {
        mOutputReplacementVariable = outputReplacementVariable;
    }

    public String getStyleSheetLocationVariable() {
        return mStyleSheetLocationVariable;
    }

    public void setStyleSheetLocationVariable(String styleSheetLocationVariable) {
        mStyleSheetLocationVariable = styleSheetLocationVariable;
    }

}
