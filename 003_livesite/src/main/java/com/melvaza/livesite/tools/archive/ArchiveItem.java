/*
 * Abstract base for one file to be installed from an archive into a workarea. It holds the file
 * name, its path inside the area and the target CSArea, and it records the outcome of import and
 * submit: a success flag, the error, the submit status and a skipped flag. Subclasses supply the
 * content through writeToCSFile and readText. The relative path and the vpath are derived from the
 * name fields, and createCSFile and installedFileExists cast the area to CSWorkarea, so the area
 * must be a workarea before either of them is called.
 */
package com.melvaza.livesite.tools.archive;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSPathStatus;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.util.NodeHelper;

import java.io.IOException;

public abstract class ArchiveItem
{
    protected String mFileName;
    protected String mRelativePathPart;
    protected CSArea mArea;
    protected boolean mImportSuccess;
    protected Throwable mImportError;
    /**
     * Stays null until a submit status is recorded for this item.
     */
    protected CSPathStatus mSubmitResult;
    protected boolean isSkipped;

    public abstract void writeToCSFile(CSSimpleFile dest) throws CSException, IOException;
    public abstract String readText() throws IOException;

    /**
     * Starts with no outcome recorded; the name, path part and area stay null and must be set
     * before any path method is used.
     */
    public ArchiveItem()
    {
    	this.mImportSuccess = false;
    	this.mImportError = null;
    	this.mSubmitResult = null;
    	this.isSkipped=false;
    }

    public String getFileName()
    {
        return mFileName;
    }

    public void setFileName(String fileName)
    {
        mFileName = fileName;
    }

    public String getRelativePathPart()
    {
        return mRelativePathPart;
    }

    public void setRelativePathPart(String mPathInArea)
    {
        this.mRelativePathPart = mPathInArea;
    }
    
    public CSArea getArea()
    {
        return mArea;
    }

    public void setArea(CSArea mArea)
    {
        this.mArea = mArea;
    }

    public String getRelativePath()
    {
        // An empty path part places the file at the area root. For example, name a.xml with part
        // "" gives a.xml, and with part templates gives templates/a.xml.
        return ("".equals(mRelativePathPart) ? mFileName : mRelativePathPart + "/" + mFileName);
    }

    public String getVPath()
    {
        // Joins the area vpath and the relative path with a slash, so area
        // //srv/default/main/WORKAREA/wa and templates/a.xml give
        // //srv/default/main/WORKAREA/wa/templates/a.xml.
        return mArea.getVPath().toString() + "/" + getRelativePath();
    }

    public boolean isImportSuccess()
    {
        return mImportSuccess;
    }

    public void setImportSuccess(boolean mImportSuccess)
    {
        this.mImportSuccess = mImportSuccess;
    }

    public Throwable getImportError()
    {
        return mImportError;
    }

    public void setImportError(Throwable mImportError)
    {
        this.mImportError = mImportError;
    }

    public CSPathStatus getSubmitResult()
    {
        return mSubmitResult;
    }

    public void setSubmitResult(CSPathStatus mSubmitResult)
    {
        this.mSubmitResult = mSubmitResult;
    }

    public boolean isSkipped() {
        return isSkipped;
    }

    public void setSkipped(boolean isSkipped) {
        this.isSkipped = isSkipped;
    }

    public CSSimpleFile createCSFile() throws CSException, IOException
    {
    	CSWorkarea destArea = (CSWorkarea) mArea;
		CSAreaRelativePath destPath = new CSAreaRelativePath(getRelativePath());
		// NodeHelper.createFile does the creation at the derived relative path, inside the
		// workarea.
		CSSimpleFile outFile = NodeHelper.createFile(destArea, destPath);
		return outFile;
    }

    public boolean installedFileExists()
    {
        try
		{
			CSWorkarea destArea = (CSWorkarea) mArea;
	        CSAreaRelativePath destPath = new CSAreaRelativePath(getRelativePath());
	        CSFile dest = destArea.getFile(destPath);
	        // A null lookup result, a file whose kind is 3, or a CSException thrown during the
	        // lookup all make this return false.
	        return dest != null && dest.getKind() != 3;
		}
		catch (CSException e)
		{
			return false;
		}
    }

}
