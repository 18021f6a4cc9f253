package com.melvaza.livesite.formspub.web.form;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.web.form.BaseForm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Form class to hold values from forms submission.
 */
public class CalloutForm extends BaseForm {
	
    /**
     * Version UID for serialization.
     */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The name of the DCR that this callout is part of.
	 */
	private String mIw_dcr_type;

	/**
	 * The name of the DCR item for this callout.
	 */
	private String mIw_item_name;

	/**
	 * The field type of the DCR item.
	 */
	private String mIw_field_type;

	/**
	 * The name of the user logging in.
	 */
	private String mUser_name;

	/**
	 * The area and vpath where the DCR resides.
	 */
	private String mArea_path;

	/**
	 * The value of this callout.
	 */
	private String mIw_item_value;

	/**
	 * The name of the form.
	 */
	private String mIw_form_name;

	/**
	 * The “virtual” variable the DCR item is referred to 
	 * (i.e., the value of the “name” attribute on the 
	 * <iw.dcr.property_value> element.
	 */
	private String mIw_callback_var;

	/**
	 * The optional description.
	 */
	private String mIw_item_description;
	
	/**
	 * @return Returns the dcr_type.
	 */
	public String getIw_dcr_type() {
		return mIw_dcr_type;
	}
	
	/**
	 * @param dcr_type The dcr_type to set.
	 */
	public void setIw_dcr_type(String dcr_type) {
		mIw_dcr_type = dcr_type;
	}
	
	/**
	 * @return Returns the dcr_item.
	 */
	public String getIw_item_name() {
		return mIw_item_name;
	}
	
	/**
	 * @param dcr_item The dcr_item to set.
	 */
	public void setIw_item_name(String dcr_item) {
		mIw_item_name = dcr_item;
	}
	
	/**
	 * @return Returns the field_type.
	 */
	public String getIw_field_type() {
		return mIw_field_type;
	}
	
	/**
	 * @param field_type The field_type to set.
	 */
	public void setIw_field_type(String field_type) {
		mIw_field_type = field_type;
	}
	
	/**
	 * @return Returns the user_name.
	 */
	public String getUser_name() {
		return mUser_name;
	}
	
	/**
	 * @param user_name The user_name to set.
	 */
	public void setUser_name(String user_name) {
		mUser_name = user_name;
	}
	
	/**
	 * @return Returns the area_path.
	 */
	public String getArea_path() {
		return mArea_path;
	}
	
	/**
	 * @param area_path The area_path to set.
	 */
	public void setArea_path(String area_path) {
		mArea_path = area_path;
	}
	
	/**
	 * @return Returns the value.
	 */
	public String getIw_item_value() {
		return mIw_item_value;
	}
	
	/**
	 * @param value The value to set.
	 */
	public void setIw_item_value(String value) {
		mIw_item_value = value;
	}
	
	/**
	 * @return Returns the form_name.
	 */
	public String getIw_form_name() {
		return mIw_form_name;
	}

	/**
	 * @param formName The form_name to set.
	 */
	public void setIw_form_name(String formName) {
		mIw_form_name = formName;
	}
	
	/**
	 * @return Returns the callback_var.
	 */
	public String getIw_callback_var() {
		return mIw_callback_var;
	}
	
	/**
	 * @param callbackVar The callback_var to set.
	 */
	public void setIw_callback_var(String callbackVar) {
		mIw_callback_var = callbackVar;
	}
	
	/**
	 * @return Returns the item_description.
	 */
	public String getIw_item_description() {
		return mIw_item_description;
	}
	
	/**
	 * @param item_description The item_description to set.
	 */
	public void setIw_item_description(String item_description) {
		mIw_item_description = item_description;
	}
	
	/**
	 * Case-insensitive. The prefix is a drive letter such as "C:" or "/iwmnt", then the branch
	 * path, then an area segment (WORKAREA, STAGING or EDITION), then the rest. Group 2 is greedy,
	 * so the last area segment wins. Example: "/iwmnt/default/main/WORKAREA/wa1" gives group 2
	 * "/default/main".
	 */
	static public final Pattern AREA_PATH_PATTERN = Pattern.compile(
			"^([A-Za-z]\\:|/iwmnt)(.*)/(WORKAREA|STAGING|EDITION)/(.*)$", 
			Pattern.CASE_INSENSITIVE);
	
	/**
	 * Returns the vpath to the branch where this DCR resides.
	 * @return the vpath to the branch where this DCR resides.
	 */
	public String getBranchVpath()
	{
		// A null area path is returned unchanged as null.
		String branch = getArea_path();
		if(null != branch){
			// Backslashes become forward slashes so Windows paths such as
			// "C:\default\main\WORKAREA\wa1" can match the pattern.
			String tmp = branch.replaceAll("\\\\","/");
			Matcher m = AREA_PATH_PATTERN.matcher(tmp);
			if(m.matches()){
				// Group 2 drops both the drive or mount prefix and the area part.
				branch = m.group(2);
			}
			else {
				// When the pattern does not match, the original, unconverted string is parsed as a
				// vpath instead.
				branch = new CSVPath(branch).getBranch().getPathNoServer().toString();
			}
		}
		return branch;
	}
}
