package com.melvaza.livesite.component.foundation.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The errors found while validating a submitted form, one per field and rule.
 */
public class ValidationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ELEMENT = "ValidationErrors";

    private final List mErrors = new ArrayList();

    /**
     * @param field the form field in error
     * @param type the kind of error, e.g. required, invalidtype, notunique, nomatch
     * @param message the text shown to the user
     */
    public void addError(String field, String type, String message) {
        mErrors.add(new String[] {field, type, message});
    }

    /**
     * @return true while no error was added
     */
    public boolean isValid() {
        return mErrors.isEmpty();
    }

    /**
     * @return a 'ValidationErrors' element with one 'Error' (attributes Field and Type, the message
     *         as text) per error
     */
    public Element toElement() {
        Element root = DocumentHelper.createElement(ELEMENT);
        root.addAttribute("Valid", String.valueOf(isValid()));
        for (Iterator i = mErrors.iterator(); i.hasNext();) {
            String[] error = (String[]) i.next();
            Element e = root.addElement("Error");
            e.addAttribute("Field", error[0]);
            e.addAttribute("Type", error[1]);
            e.setText(error[2]);
        }
        return root;
    }
}
