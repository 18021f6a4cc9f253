package com.melvaza.livesite.common.web.form;

import com.melvaza.livesite.common.security.Checksum;
import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.web.FileStream;
import com.melvaza.livesite.common.web.tags.iw.winstyle.property.BaseTag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base dynamic form. Form associated with a dynamic vpath.
 */
public abstract class BaseDynamicForm extends BaseSingleIDForm {
    /** Identifies the version just in case. */
    private static final long serialVersionUID = 1L;

    private static final Log LOGGER = LogFactory.getLog(BaseDynamicForm.class);

    /** The submitted form values. */
    private Hashtable mForm = null;

    /** Identifies the vpath being processed. */
    private String mVpath = "";

    /** Identifies the site vpath being processed. */
    private String mSiteVpath = "";

    /** Identifies the cwd vpath being processed. */
    private String mCWDVpath = "";

    /**
     * Transfers the form data to a local instance.
     * 
     * @param aForm
     *            the form values.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void setForm(final Map aForm) {
        // mForm stays null until this is called and again after reset. getFormValueArray reads an
        // unset form as empty; the other form accessors below need it set.
        mForm = new Hashtable(aForm);
    }

    /**
     * Get the vpath for the dyanmic site form.
     * 
     * @return The vpath.
     */
    public String getVpath() {
        return mVpath;
    }

    /**
     * Set the vpath for the dyanmic site form.
     * 
     * @param aVpath
     *            the vpath to set.
     */
    public void setVpath(final String aVpath) {
        mVpath = aVpath;
    }

    /**
     * @return the checksum of the vpath
     */
    public String getVpathChecksum() {
        return Checksum.getChecksum(mVpath);
    }

    /**
     * Get the cwd vpath for the dyanmic site form.
     * 
     * @return The cwd vpath.
     */
    public String getCWDVpath() {
        return mCWDVpath;
    }

    /**
     * Get the site vpath for the dyanmic site form.
     * 
     * @return The site vpath.
     */
    public String getSiteVpath() {
        return mSiteVpath;
    }

    /**
     * Set the site vpath for the dyanmic site form.
     * 
     * @param aVpath
     *            the vpath to set.
     */
    public void setSiteVpath(final String aVpath) {
        mSiteVpath = aVpath;
    }

    /**
     * @return Returns the form (Map)
     */
    public Hashtable getForm() {
        return mForm;
    }

    /**
     * @param aName
     *            the field name.
     * @return the file.
     */
    protected FileStream getFormFile(final String aName) {
        // Returns null for a missing name. A value of another type fails the cast.
        return (FileStream) mForm.get(aName);
    }

    /**
     * Convenience method to retrieve a list of values for a dynamic site data item.
     * 
     * @param aName
     *            name of the field to retrieve.
     * @return String[] values associated to aName.
     */
    protected String[] getFormValueArray(final String aName) {
        final Object obj = (null == mForm) ? null : mForm.get(aName);
        String[] result = null;
        // A missing field, or an unset form, yields an empty array rather than null.
        if (null == obj) {
            result = new String[0];
        } else if (obj.getClass().isArray()) {
            // Every element must be a String, or the cast throws ClassCastException.
            final Object[] values = (Object[]) obj;
            result = new String[values.length];
            for (int cnt = 0; cnt < values.length; cnt++) {
                result[cnt] = (String) values[cnt];
            }
        } else {
            // A single value is wrapped as a one-element array.
            result = new String[1];
            result[0] = (String) obj;
        }
        return result;
    }

    /**
     * Extracts 0 or more form fields whose names match aPattern as String[] values.
     * 
     * @param aPattern
     *            pattern that matches field names to extract.
     * @return a map of name to value mapping for matching names. The value is a String[].
     */
    protected Map<String, String[]> getFormValueArrays(final String aPattern) {
        // Matching ignores case and must cover the whole name: "item\\d+" matches "ITEM3" but not
        // "item3x".
        return getFormValueArrays(Pattern.compile(aPattern, Pattern.CASE_INSENSITIVE));
    }

    /**
     * Extracts 0 or more form fields whose names match aPattern as String[] values.
     * 
     * @param aPattern
     *            pattern that matches field names to extract.
     * @return a map of name to value mapping for matching names. The value is a String[].
     */
    @SuppressWarnings("unchecked")
    protected Map<String, String[]> getFormValueArrays(final Pattern aPattern) {
        final Map<String, String[]> result = new HashMap<String, String[]>();
        // One matcher is reused and reset for each key instead of creating one per entry.
        final Matcher m = aPattern.matcher("");
        for (final Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) mForm.entrySet()) {
            if (m.reset(entry.getKey()).matches()) {
                // Values go through getFormValueArray, so single values also come back as arrays.
                result.put(entry.getKey(), getFormValueArray(entry.getKey()));

            }
        }
        return result;
    }

    /**
     * Convenience method that extracts the first value from the list of values for a dynamic site
     * data item.
     * 
     * @param aName
     *            name of the field to retrieve.
     * @return first value associated to aName.
     */
    protected String getFirstFormValue(final String aName) {
        final String[] arr = getFormValueArray(aName);
        // A missing field gives "" rather than null.
        return (0 != arr.length) ? arr[0] : "";
    }

    /**
     * Converts the parameter keys of a map from using IDX to using element ID.
     * 
     * @param map
     *            the parameter map, converted in place.
     * @return the given map, with element IDs in its parameter keys
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Map convertMapIds(Map<String, String[]> map) throws Exception {
        // Iterates over a copy of the keys because the loop removes and adds entries in map
        // itself.
        Set entKeys = new HashSet(map.keySet());
        for (Iterator it = entKeys.iterator(); it.hasNext();) {
            String key = (String) it.next();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("convertMapIds: processing key " + key);
            }
            Matcher matchPropertyID = BaseTag.PROPERTY_ID_REGEX.matcher(key);
            // Keys already in element ID form are left as they are and only logged.
            if (matchPropertyID.matches()) {
                LOGGER.error("convertMapIds: PROPERTY_ID pattern exist on request parameter "
                        + key);
                continue;
            }

            Matcher matchReqParamId = BaseTag.REQUEST_PARAM_REGEX.matcher(key);
            // Keys that match neither pattern stay unchanged.
            if (matchReqParamId.matches()) {
                String[] value = map.remove(key);
                // Rebuilds the key around the element ID: groups "a", "3" and "b" give
                // "a$PROPERTY_ID[3]b". If that key is already present, its value is replaced.
                key = matchReqParamId.group(1) + "$PROPERTY_ID["
                        + matchReqParamId.group(2) + "]"
                        + matchReqParamId.group(3);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("convertMapIds: converted key to " + key);
                }
                map.put(key, value);
            }

        }
        return map;
    }

    /**
     * Resets all the bean properties to default values.
     * 
     * @param aRequest the request
     */
    public void reset(final HttpServletRequest aRequest) {
        super.reset(aRequest);
        // Clears the submitted values, so form accessors need setForm again before use.
        mForm = null;
        mVpath = "";
        mSiteVpath = "";
    }

    /**
     * Returns a printable String object representing this form.
     * 
     * @return the debug form.
     */
    public String toString() {
        final StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("mSiteVpath [" + mSiteVpath + "]\n");
        buff.append("mVpath [" + mVpath + "]\n");
        buff.append(mForm);
        return buff.toString();
    }
}
