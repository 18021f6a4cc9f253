/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.widget;

import com.melvaza.ui.base.widget.config.UIElement;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A link to a UI command (or to a URL, or a script handler). As a tag it writes an a element:
 * href is the URL, else context path + /command/ + command id, with the URL parameters.
 */
public class LinkTag extends UIElement
{
    private static final long serialVersionUID = 1L;

    private String mCommandID;
    private String mUrl;
    private String mTarget;
    private String mOnClick;
    private String mAccessKey;
    private String mShortCutKey;
    private String mIconClass;
    private String mIconDescription;
    private String mWindowFeatures;
    private String mFlags;
    private Boolean mAddIconToToolbar;
    private Boolean mCheckboxStyle;
    private Boolean mChecked;
    private Boolean mDisplayLabelWithIcon;
    private boolean mEnabled = true;
    private final Map<String, String> mUrlParameters = new LinkedHashMap<String, String>();

    public String getCommandID() { return mCommandID; }
    public void setCommandID(String v) { mCommandID = v; }
    public String getUrl() { return mUrl; }
    public void setUrl(String v) { mUrl = v; }
    public String getTarget() { return mTarget; }
    public void setTarget(String v) { mTarget = v; }
    public String getOnClick() { return mOnClick; }
    public void setOnClick(String v) { mOnClick = v; }
    public String getAccessKey() { return mAccessKey; }
    public void setAccessKey(String v) { mAccessKey = v; }
    public String getShortCutKey() { return mShortCutKey; }
    public void setShortCutKey(String v) { mShortCutKey = v; }
    public String getIconClass() { return mIconClass; }
    public void setIconClass(String v) { mIconClass = v; }
    public String getIconDescription() { return mIconDescription; }
    public void setIconDescription(String v) { mIconDescription = v; }
    public String getWindowFeatures() { return mWindowFeatures; }
    public void setWindowFeatures(String v) { mWindowFeatures = v; }
    public String getFlags() { return mFlags; }
    public void setFlags(String v) { mFlags = v; }
    public Boolean getAddIconToToolbar() { return mAddIconToToolbar; }
    public void setAddIconToToolbar(Boolean v) { mAddIconToToolbar = v; }
    public Boolean getCheckboxStyle() { return mCheckboxStyle; }
    public void setCheckboxStyle(Boolean v) { mCheckboxStyle = v; }
    public Boolean getChecked() { return mChecked; }
    public void setChecked(Boolean v) { mChecked = v; }
    public Boolean getDisplayLabelWithIcon() { return mDisplayLabelWithIcon; }
    public void setDisplayLabelWithIcon(Boolean v) { mDisplayLabelWithIcon = v; }
    public boolean isEnabled() { return mEnabled; }
    public void setEnabled(boolean v) { mEnabled = v; }

    public Map<String, String> getUrlParameters()
    {
        return mUrlParameters;
    }

    public void addUrlParameter(String name, String value)
    {
        mUrlParameters.put(name, value);
    }

    /**
     * The href of the link for a web app at the context path.
     */
    public String getHref(String contextPath) throws IOException
    {
        StringBuilder href = new StringBuilder(mUrl != null ? mUrl : contextPath + "/command/" + mCommandID);
        char sep = href.indexOf("?") < 0 ? '?' : '&';
        for (Map.Entry<String, String> p : mUrlParameters.entrySet())
        {
            href.append(sep).append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                .append(URLEncoder.encode(p.getValue(), "UTF-8"));
            sep = '&';
        }
        return href.toString();
    }

    public void html(StringBuilder a, String contextPath) throws IOException
    {
        a.append("<a href=\"").append(StringEscapeUtils.escapeHtml4(getHref(contextPath))).append('"');
        if (mTarget != null)
        {
            a.append(" target=\"").append(StringEscapeUtils.escapeHtml4(mTarget)).append('"');
        }
        if (mOnClick != null)
        {
            a.append(" onclick=\"").append(StringEscapeUtils.escapeHtml4(mOnClick)).append('"');
        }
        a.append('>').append(StringEscapeUtils.escapeHtml4(getLabel() == null ? "" : getLabel())).append("</a>");
    }
}
