package com.melvaza.livesite.web;

import com.melvaza.livesite.common.web.form.BaseUploadForm;

import java.beans.PropertyEditorSupport;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.multipart.MultipartFile;

/**
 * Controller for uploading text files.
 * <p>
 * Provides access to uploaded text file data as a request attribute.
 * </p>
 */
@Controller
@RequestMapping(value = {"/uploadTextFile"})
public class UploadTextFileController extends LivesiteController {

    private final static String BEAN_TEXT_FILE_DATA = "textFileData";

    private static final String TARGET_DONE = "done";

    /** The form's file field is a java.io.File: the uploaded part is written to a temporary file for it. */
    @InitBinder("uploadForm")
    protected void initBinder(WebDataBinder binder) {
        binder.registerCustomEditor(File.class, "file", new PropertyEditorSupport() {
            @Override
            public void setValue(Object value) {
                if (value instanceof MultipartFile) {
                    try {
                        File file = File.createTempFile("upload", null);
                        file.deleteOnExit();
                        ((MultipartFile) value).transferTo(file);
                        value = file;
                    } catch (IOException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
                super.setValue(value);
            }
        });
    }

    @RequestMapping(value = {"/upload"})
    public String upload(@ModelAttribute("uploadForm") BaseUploadForm uploadForm, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        // The map starts empty and nothing is added before the check, so this method always stores
        // the file text and never saves messages.
        HashMap messages = new HashMap();

        // If there were validation errors, save them
        if (!messages.isEmpty()) {
            saveMessages(request, messages);
        } else {
            // Store the text data as a request bean for the component to access.
            request.setAttribute(BEAN_TEXT_FILE_DATA, uploadForm.getFileText());
        }

        // The uploaded text is left in the request under textFileData, and the "done" target is
        // returned.
        return TARGET_DONE;
    }

}
