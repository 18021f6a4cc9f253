/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.search;

import java.util.Date;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSSimpleFile;

/**
 * A condition on one field: an extended attribute of the file, or its name or vpath. Dates compare as
 * milliseconds, numbers as numbers, the rest as text.
 */
public class CSFieldConstraint extends CSConstraint {

    private final String mField;
    private final CSOperator mOperator;
    private final Object mValue;
    private final CSWordsConstraint mWords;

    public CSFieldConstraint(String field, CSOperator operator, Object value) {
        mField = field;
        mOperator = operator;
        mValue = value;
        mWords = null;
    }

    public CSFieldConstraint(String field, CSContainsAllConstraint words) {
        mField = field;
        mOperator = null;
        mValue = null;
        mWords = words;
    }

    @Override
    boolean matches(CSSimpleFile file) throws CSException {
        String actual;
        if (mField.equals("name")) {
            actual = file.getName();
        } else if (mField.equals("vpath")) {
            actual = file.getVPath().toString();
        } else {
            CSExtendedAttribute ea = file.getExtendedAttribute(mField);
            actual = (ea == null) ? null : ea.getValue();
        }
        if (actual == null) {
            return false;
        }
        if (mWords != null) {
            return mWords.matches(actual);
        }
        String expected = (mValue instanceof Date) ? Long.toString(((Date) mValue).getTime()) : String.valueOf(mValue);
        int cmp;
        try {
            cmp = Double.compare(Double.parseDouble(actual), Double.parseDouble(expected));
        } catch (NumberFormatException e) {
            cmp = actual.compareTo(expected);
        }
        return mOperator.test(cmp);
    }
}
