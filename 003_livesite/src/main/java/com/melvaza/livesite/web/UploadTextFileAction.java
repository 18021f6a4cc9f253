package com.melvaza.livesite.web;

import com.melvaza.livesite.common.web.form.BaseUploadForm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Generic Struts Action for uploading a text file for inclusion within a page
 * that posts back to itself, extracts the file from the request, and prepares
 * it for use with JavaScript.
 */
public class UploadTextFileAction extends LivesiteAction {

    /**
     * Bean containing file data, suitable for use with a JavaScript
     * <code>eval</code> call for JSON content.
     */
    private static final String BEAN_TEXT_FILE_DATA = "textFileData";

    /** Target to load when data ready. */
    private static final String TARGET_DONE = "done";

    /**
     * Extracts the file from the request, prepares it for use with JavaScript
     * and loads the configured target page.
     *
     * @param mapping Action mapping for this actions.
     * @param form Struts form bean for this action.
     * @param request HTTP request.
     * @param response HTTP response.
     * @return ActionForward to load for this action.
     * @exception IOException if unable to load target page for any reason.
     * @exception ServletException if an internal error occured.
     */
    public ActionForward upload(ActionMapping mapping, ActionForm form,
                HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
    	
        // The cast requires the mapping to configure a BaseUploadForm; any other form type fails
        // with ClassCastException.
        BaseUploadForm uploadForm = (BaseUploadForm) form;

        // Check for errors
        ActionMessages messages = uploadForm.doValidate(mapping, request);
        // Errors and file text are mutually exclusive: when validation fails the text bean is
        // never set. Both outcomes forward to the same done target, so that page has to check
        // which attribute it received.
        if(!messages.isEmpty()) {
            saveMessages(request, messages);
        } else {
            request.setAttribute(BEAN_TEXT_FILE_DATA,
                    uploadForm.getFileText());
        }
        return mapping.findForward(TARGET_DONE);
    }
}
