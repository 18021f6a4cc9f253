/*
 * Turns a LinkTag into a menu entry that holds its label key, bundle, target, window features,
 * icon settings and key settings. A link with a non-blank onClick becomes a script entry. For
 * checkbox-style links the onClick becomes the check handler, otherwise the plain handler, and the
 * link flags become handler parameters. A link without onClick becomes a navigation entry with two
 * URLs, one built from the command id and one from the link url. Both URLs share the query string
 * that getUrlParams makes.
 */
package com.melvaza.livesite.ui;

import com.melvaza.ui.base.widget.LinkTag;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MenuItem {
    private final static Log LOGGER = LogFactory.getLog(MenuItem.class);

    private String mResourceBundle;
    private String mKey;
    private String mUrl;
    private String mRealUrl;
    private String mTarget;
    private String mFeatures;
    /**
     * Starts true, so a checkbox-style link whose checked value is null reads as checked, and so
     * does every non-checkbox link.
     */
    private boolean mChecked = true;
    private String mCheckHandler;
    private String mHandler;
    private String mAccessKey;
    private String mShortCutKey;
    private String mHandlerParams;
    /**
     * Both icon flags stay false when the link leaves them null.
     */
    private boolean mAddIconToToolbar = false;
    private boolean mDisplayLabelWithIcon = false;
    private String mIconTooltip;
    private String mIconCls;

    public MenuItem(LinkTag linkTag) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("MenuItem constructor: linkTag=" + linkTag);
        }
        setResourceBundle(linkTag.getResourceBundle());
        setKey(linkTag.getLabel());
        setTarget(linkTag.getTarget());
        setFeatures(linkTag.getWindowFeatures());
        setIconCls(linkTag.getIconClass());
        setAccessKey(linkTag.getAccessKey());
        setShortCutKey(linkTag.getShortCutKey());
        // The link returns Boolean objects here, and the null checks keep a missing value from
        // being unboxed, which would throw NullPointerException.
        if (linkTag.getAddIconToToolbar() != null) {
            setAddIconToToolbar(linkTag.getAddIconToToolbar());
        }
        if (linkTag.getDisplayLabelWithIcon() != null) {
            setDisplayLabelWithIcon(linkTag.getDisplayLabelWithIcon());
        }
        setIconTooltip(linkTag.getIconDescription());

        // Only one branch runs during construction: script entries leave both URLs null, and
        // navigation entries leave the handler, check handler and handler params null.
        if (StringUtils.isNotBlank(linkTag.getOnClick())) {
            // Checkbox style is tested for null before unboxing; only true selects the checkbox
            // path, while null and false fall to the plain handler.
            if (linkTag.getCheckboxStyle() != null && linkTag.getCheckboxStyle()) {
                setCheckHandler(linkTag.getOnClick());
                if (linkTag.getChecked() != null) {
                    setChecked(linkTag.getChecked());
                }
            }
            else {
                setHandler(linkTag.getOnClick());
            }
            // Flags are kept for both checkbox and plain handlers.
            setHandlerParams(linkTag.getFlags());
        }
        else {
            // The same parameter map feeds both URLs, so it must be non-null here. A blank command
            // id leaves mUrl null, while setRealUrl still runs.
            setUrl(linkTag.getCommandID(), linkTag.getUrlParameters());
            setRealUrl(linkTag.getUrl(), linkTag.getUrlParameters());
        }
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Builds the command url from the command id and url parameters.
     * Does nothing if the command id is blank.
     */
    public void setUrl(String commandId, Map<String, String> urlParameters) {
        // Example: command id "publish" with parameters {mode=edit} gives
        // "/iw-cc/command/publish?mode=edit". A blank id returns before the map is read, so a null
        // map is not touched in that case.
        if (StringUtils.isBlank(commandId)) {
            return;
        }

        StringBuffer url = new StringBuffer();
        url.append("/iw-cc/command/").append(commandId);

        url.append(getUrlParams(urlParameters));
        mUrl = url.toString();
    }

    public String getTarget() {
        return mTarget;
    }

    public void setTarget(String target) {
        mTarget = target;
    }

    public String getFeatures() {
        return mFeatures;
    }

    public void setFeatures(String features) {
        mFeatures = features;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public String getCheckHandler() {
        return mCheckHandler;
    }

    public void setCheckHandler(String checkHandler) {
        mCheckHandler = checkHandler;
    }

    public String getHandler() {
        return mHandler;
    }

    public void setHandler(String handler) {
        mHandler = handler;
    }

    public void setAccessKey(String key) {
        mAccessKey = key;
    }

    public String getAccessKey() {
        return mAccessKey;
    }

    public void setShortCutKey(String key) {
        mShortCutKey = key;
    }

    public String getShortCutKey() {
        return mShortCutKey;
    }

    /**
     * @return the handlerParams
     */
    public String getHandlerParams() {
        return mHandlerParams;
    }

    /**
     * @param params the handlerParams to set
     */
    public void setHandlerParams(String params) {
        mHandlerParams = params;
    }

    /**
     * @return the resourceBundle
     */
    public String getResourceBundle() {
        return mResourceBundle;
    }

    /**
     * @param resourceBundle the resourceBundle to set
     */
    public void setResourceBundle(String resourceBundle) {
        mResourceBundle = resourceBundle;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return mKey;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        mKey = key;
    }

    public boolean getAddIconToToolbar() {
        return mAddIconToToolbar;
    }

    public void setAddIconToToolbar(boolean addIconToToolbar) {
        mAddIconToToolbar = addIconToToolbar;
    }

    public boolean getDisplayLabelWithIcon() {
        return mDisplayLabelWithIcon;
    }

    public void setDisplayLabelWithIcon(boolean displayLabelWithIcon) {
        mDisplayLabelWithIcon = displayLabelWithIcon;
    }

    /**
     * @return the iconTooltip
     */
    public String getIconTooltip() {
        return mIconTooltip;
    }

    /**
     * @param tooltip the iconTooltip to set
     */
    public void setIconTooltip(String tooltip) {
        mIconTooltip = tooltip;
    }

    /**
     * @param iconClass the iconCls to set
     */
    public void setIconCls(String iconClass) {

        mIconCls = iconClass;
    }

    /**
     * @return the iconCls
     */
    public String getIconCls() {
        return mIconCls;
    }

    /**
     * Builds the query string: an empty map gives "", and {a=1, b=2} gives "?a=1&b=2" in the map's
     * iteration order. Keys and values are appended as given, with no URL encoding, and a null map
     * throws NullPointerException at isEmpty.
     */
    private String getUrlParams(Map<String, String> urlParameters) {
        StringBuffer url = new StringBuffer();
        if (!urlParameters.isEmpty()) {
            url.append("?");
            Iterator<String> i = urlParameters.keySet().iterator();
            while (i.hasNext()) {
                String key = i.next();
                url.append(key).append("=").append(urlParameters.get(key));
                // The ampersand goes only between pairs, so no trailing & is left.
                if (i.hasNext()) {
                    url.append("&");
                }
            }
        }
        return url.toString();
    }

    public void setRealUrl(String url, Map<String, String> urlParameters) {
        // Example: url "/site/page.jsp" with {id=7} gives "/site/page.jsp?id=7"; with an empty map
        // the url is kept unchanged.
        mRealUrl = url+getUrlParams(urlParameters);
    }

    public String getRealUrl() {
        return mRealUrl;
    }
}
