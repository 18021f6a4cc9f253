/*
 * Holds the settings of one callout: a URL, a width and a height kept as strings, the name of a
 * value parameter, and an ordered list of Param entries. Callers fill it through the setters and
 * addParam, and toString prints all of it through ToStringBuilder.
 */
package com.melvaza.livesite.rules.verbalizer.json.verbalization;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class CalloutConfig {

	protected String mUrl;
	protected String mCalloutWidth;
	protected String mCalloutHeight;

	protected String mValueParamName;

	/**
	 * Starts empty and getParams returns this same list, so changes made through it show up here.
	 * setParams swaps in the caller's list, so later addParam calls append to that list.
	 */
	protected List<Param> mParams = new ArrayList<Param>();

	/**
	 * @return the mUrl
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * @param url
	 *            the mUrl to set
	 */
	public void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * @return the mCalloutWidth
	 */
	public String getCalloutWidth() {
		return mCalloutWidth;
	}

	/**
	 * @param calloutWidth
	 *            the mCalloutWidth to set
	 */
	public void setCalloutWidth(String calloutWidth) {
		mCalloutWidth = calloutWidth;
	}

	/**
	 * @return the mCalloutHeight
	 */
	public String getCalloutHeight() {
		return mCalloutHeight;
	}

	/**
	 * @param calloutHeight
	 *            the mCalloutHeight to set
	 */
	public void setCalloutHeight(String calloutHeight) {
		mCalloutHeight = calloutHeight;
	}

	public List<Param> getParams() {
		return mParams;
	}

	public String getValueParamName() {
		return mValueParamName;
	}

	public void setValueParamName(String valueParamName) {
		this.mValueParamName = valueParamName;
	}

	public void setParams(List<Param> params) {
		this.mParams = params;
	}

	public void addParam(Param param) {
		this.mParams.add(param);
	}

	@Override
	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder(this);

		tsb.append("mUrl", this.mUrl);
		tsb.append("mCalloutWidth", this.mCalloutWidth);
		tsb.append("mCalloutHieght", this.mCalloutHeight);
		tsb.append("mValueParamName", this.mValueParamName);

		// Each param goes in after the four named fields, in list order and without a field name.
		for (Param param : this.mParams) {
			tsb.append(param.toString());
		}

		return tsb.toString();
	}
}
