/*
 * Tracks where a JSON conversion has reached. It keeps a stack of property names pushed and popped
 * by the helpers, a cached dot path built from that stack, and the JsonConfig whose allow, deny
 * and helper entries are looked up by the path. Every push needs a matching pop, because the path
 * is read from the whole stack.
 */
package com.melvaza.livesite.json;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public class JsonState {

	private Stack mCurrentProperty = new Stack();

	private String mDotProperty = null;

	private Set mUsedHelpers = new HashSet();

	protected String mFromJsonText;

	protected JsonConfig mConfig;

	protected JsonState() {
		super();
		mConfig = new JsonConfig();
	}

	protected JsonState(JsonConfig config) {
		super();
		mConfig = config;
	}

	protected JsonState(JsonConfig config, String fromJsonText) {
		super();
		mConfig = config;
		mFromJsonText = fromJsonText;
	}

	protected void pushProperty(String property) {
		// Any change to the stack drops the cached path, so getDotProperty rebuilds it.
		mDotProperty = null;
		mCurrentProperty.push(property);
	}

	protected String popProperty() {
		mDotProperty = null;
		return (String) mCurrentProperty.pop();
	}

	protected String getCurrentProperty() {
		if (!mCurrentProperty.isEmpty()) {
			return mCurrentProperty.peek().toString();
		}
		return "";
	}

	protected boolean skipProperty() {
		String dotProperty = getDotProperty();
		// A property is skipped if the deny set matches it, or if the allow set is non-empty and
		// does not match it. Example: JsonConfig.allow("a.b") leaves {a, a.b}, so the path "a.c"
		// is skipped.
		return (isDenied(dotProperty) || !isAllowed(dotProperty));
	}

	private boolean isDenied(String dotProperty) {
		return !mConfig.getDenied().isEmpty()
				&& contains(mConfig.getDenied(), dotProperty);
	}

	private boolean isAllowed(String dotProperty) {
		return mConfig.getAllowed().isEmpty()
				|| contains(mConfig.getAllowed(), dotProperty);
	}

	private boolean contains(Set s, String dotProperty) {
		boolean contains = false;
		if (s.contains(dotProperty) || s.contains("*")) {
			contains = true;
		} else {
			// After exact and "*" entries, prefix wildcards are tried from the shortest. For
			// "a.b.c" the check tests "a.*" and then "a.b.*".
			String[] properties = dotProperty.split("\\.");
			int length = properties.length;
			if (length > 1) {
				StringBuffer dotProp = new StringBuffer();
				for (int i = 0; i < (length - 1); i++) {
					if (!contains) {
						dotProp.append(properties[i]).append('.');
						if (s.contains(dotProp.toString() + '*')) {
							contains = true;
						}
					} else {
						break;
					}
				}
			}
		}
		return contains;
	}

	protected Object getPropertyHelper() {
		String dotProperty = getDotProperty();
		Object helper = mConfig.getHelpers().get(dotProperty);
		if (null != helper && !mUsedHelpers.contains(dotProperty)) {
			mUsedHelpers.add(dotProperty);
		}
		return helper;
	}

	/**
	 * @return the dot-delimited property path for the stack
	 */
	public String getDotProperty() {
		if (null == mDotProperty) {
			StringBuffer b = new StringBuffer();
			// The stack iterates from bottom to top, so the path runs from the outermost property
			// inward.
			Iterator iter = mCurrentProperty.iterator();
			if (iter.hasNext()) {
				b.append(iter.next());
			}
			while (iter.hasNext()) {
				String nextToken = (String) iter.next();
				b.append('.').append(nextToken);
			}
			// Array levels pushed as "[]" are removed from inside the path, so config entries need
			// no array marker. Example: the stack a, [], b gives "a.[].b", which becomes "a.b".
			mDotProperty = StringUtils.replace(b.toString(), ".[].", ".");
		}
		return mDotProperty;
	}

	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("current property", mCurrentProperty);
		builder.append("dot property path", getDotProperty());
		if (mFromJsonText != null) {
			builder.append("from-json text", mFromJsonText);
		}
		builder.append("json config", mConfig);
		return builder.toString();
	}

}
