/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.transform;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.transform.impl.GenerateOutputManager;

/**
 * Applies a presentation template to a data content record and writes the output file. A plain stand-in for
 * the content server's template renderer: the presentation template must be an XSL stylesheet.
 */
public class CSPTCompiler {

    private CSClient mClient;
    private CSVPath mDcr;
    private CSVPath mPt;
    private CSVPath mOutputDirectory;
    private String mOutputFileName;
    private boolean mPreview;

    public void setCSClient(CSClient client) {
        mClient = client;
    }

    public void setDcr(CSVPath dcr) {
        mDcr = dcr;
    }

    public void setPt(CSVPath pt) {
        mPt = pt;
    }

    public void setOutputDirectory(CSVPath outputDirectory) {
        mOutputDirectory = outputDirectory;
    }

    public void setOutputFileName(String outputFileName) {
        mOutputFileName = outputFileName;
    }

    public void setPreview(boolean preview) {
        mPreview = preview;
    }

    public void compile(GenerateOutputManager output) throws CSPTCompilerException, CSException {
        CSFile dcr = mClient.getFile(mDcr);
        CSFile pt = mClient.getFile(mPt);
        if (!(dcr instanceof CSSimpleFile) || !(pt instanceof CSSimpleFile) || dcr.getKind() != 1 || pt.getKind() != 1) {
            throw new CSPTCompilerException(1, "no data content record " + mDcr + " or presentation template " + mPt);
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try (InputStream ptIn = ((CSSimpleFile) pt).getInputStream(true); InputStream dcrIn = ((CSSimpleFile) dcr).getInputStream(true)) {
            TransformerFactory.newInstance().newTransformer(new StreamSource(ptIn)).transform(new StreamSource(dcrIn),
                    new StreamResult(result));
        } catch (Exception e) {
            throw new CSPTCompilerException(2, "cannot apply " + mPt + " to " + mDcr + ": " + e);
        }
        output.write(mOutputDirectory.concat(mOutputFileName), result.toByteArray());
    }
}
