package com.melvaza.livesite.json;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Configuration used by JsonUtils to control behavior such as setting helper objects and maintaining pass through properties.
 *
 */
public class JsonConfig {

    private Object mRootHelper = null;
    private Map mHelpers;
    private Set mAllow;
    private Set mDeny;

    public JsonConfig() {
        super();
        mHelpers = new HashMap();
        mAllow = new HashSet();
        mDeny = new HashSet();
    }

    public JsonConfig(JsonConfig config) {
        super();
        mRootHelper = config.mRootHelper;
        mHelpers = new HashMap(config.mHelpers);
        mAllow = new HashSet(config.mAllow);
        mDeny = new HashSet(config.mDeny);
    }

    /**
     * <p>Adds a dot-delimited property name to the allow list.  This also adds intermediate dotted properties to the
     * allow list to support parsing down to the allowable leaf. e.g. "a.b.c" results in "a" and "a.b" being added to the
     * allow list.</p>
     *
     * @param dotProperty
     */
    public void allow(String dotProperty) {
        mAllow.add(dotProperty);
        String[] properties = dotProperty.split("\\.");
        if (properties.length > 1) {
            StringBuffer dotProp = new StringBuffer(properties[0]);
            for (int i = 0; ; i++) {
                if (!mAllow.contains(dotProp.toString())) {
                    mAllow.add(dotProp.toString());
                }
                if (i == (properties.length - 1)) {
                    break;
                }
                dotProp.append('.').append(properties[(i+1)]);
            }
        }
    }

    /**
     * Allows the property along with all its sub-properties and adds the sub-config's allow properties along with their sub-property prefix.
     * @param dotProperty string prefix for sub-properties
     * @param config used for the sub-properties to provide a sub-config
     */
    public void allow(String dotProperty, JsonConfig config) {
        allow(dotProperty);

        Iterator iter = config.mAllow.iterator();
        StringBuffer b;
        while (iter.hasNext()) {
            b = new StringBuffer();
            mAllow.add(b.append(dotProperty).append('.').append(iter.next()).toString());
        }

        if (null != config.mRootHelper) {
            mHelpers.put(dotProperty, config.mRootHelper);
        }
        iter = config.mHelpers.keySet().iterator();
        String key;
        while (iter.hasNext()) {
            b = new StringBuffer();
            key = (String) iter.next();
            mHelpers.put(b.append(dotProperty).append('.').append(key).toString(), config.mHelpers.get(key));
        }

    }

    public void deny(String dotProperty) {
        mDeny.add(dotProperty);
    }

    public void helper(FromJsonHelper helper) {
        mRootHelper = helper;
    }

    public void helper(String dotProperty, FromJsonHelper helper) {
        mHelpers.put(dotProperty, helper);
    }

    protected Object getRootHelper() {
        return mRootHelper;
    }

    protected Map getHelpers() {
        return mHelpers;
    }

    protected Set getAllowed() {
        return mAllow;
    }

    protected Set getDenied() {
        return mDeny;
    }

    public String toString() {
        return new ToStringBuilder(this)
            .append("root helper", mRootHelper)
            .append("helpers map", mHelpers)
            .append("allow set", mAllow)
            .append("deny set", mDeny)
            .toString();
    }
}
