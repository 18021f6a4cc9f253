/*
 * Builds a filtered map of editor options, either from base properties or from a parent
 * configuration's options. getConfigOptions builds the map lazily: each key's legacy name is
 * translated, excluded options are dropped, the plugins list loses excluded plugins, and required
 * values are laid over the result. Base properties, exclusion lists and required values should be
 * set before the first getConfigOptions call, since the map is built only then.
 */
package com.melvaza.livesite.spring.iw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TinyMCEConfig produces a TinyMCE TeamSite configuration
 */
public final class TinyMCEConfig {

	/**
	 * Defaults shared by every instance unless replaced through the setters; the lists are
	 * mutable, so changes made through the getters reach all instances still using them.
	 */
	protected static final List<String> EXCLUDED_OPTIONS;
	protected static final List<String> EXCLUDED_PLUGINS;
	protected static final Properties LEGACY_PROPS;

	public static final String PLUGINS = "plugins";
	
	protected final Log mLogger = LogFactory.getLog(getClass());

	private Map<String, String> mConfigOptions;
	private List<String> mExcludedOptions = EXCLUDED_OPTIONS;
	private List<String> mExcludedPlugins = EXCLUDED_PLUGINS;
	/**
	 * Set by setParentConfig so that getConfigOptions reprocesses the inherited map rather than
	 * returning it unchanged.
	 */
	private boolean mConfigOptionsChanged = false;
	private Properties mBaseProperties;
	/**
	 * Overrides laid over the map after filtering, so they win over base or inherited values and
	 * bypass the exclusion list.
	 */
	private Map<String, String> mRequiredValues = new HashMap<String, String>();

	static {
		EXCLUDED_OPTIONS = new ArrayList<String>();
		EXCLUDED_OPTIONS.add("mode");
		EXCLUDED_OPTIONS.add("theme");
		EXCLUDED_OPTIONS.add("language");
		EXCLUDED_OPTIONS.add("elements");
		EXCLUDED_OPTIONS.add("ask");
		EXCLUDED_OPTIONS.add("textarea_trigger");
		EXCLUDED_OPTIONS.add("docs_language");
		EXCLUDED_OPTIONS.add("invalid_elements");
		EXCLUDED_OPTIONS.add("debug");
		EXCLUDED_OPTIONS.add("cleanup_callback");
		EXCLUDED_OPTIONS.add("execcomand_callback");
		EXCLUDED_OPTIONS.add("file_picker_callback");
		EXCLUDED_OPTIONS.add("handle_event_callback");
		EXCLUDED_OPTIONS.add("handle_node_change_callback");
		EXCLUDED_OPTIONS.add("init_instance_callback");
		EXCLUDED_OPTIONS.add("onchange_callback");
		EXCLUDED_OPTIONS.add("remove_instance_callback");
		EXCLUDED_OPTIONS.add("save_callback");
		EXCLUDED_OPTIONS.add("setupcontent_callback");
		EXCLUDED_OPTIONS.add("urlconverter_callback");
		EXCLUDED_OPTIONS.add("width");

		EXCLUDED_PLUGINS = new ArrayList<String>();
		EXCLUDED_PLUGINS.add("save");
		EXCLUDED_PLUGINS.add("fullscreen");


		// keys are legacy property names; values are the option names substituted for them.
		LEGACY_PROPS = new Properties();
		LEGACY_PROPS.setProperty("themeAdvancedButtons1Add","theme_advanced_buttons1_add");
		LEGACY_PROPS.setProperty("themeAdvancedButtons2Add","theme_advanced_buttons2_add");
		LEGACY_PROPS.setProperty("themeAdvancedButtons3Add","theme_advanced_buttons3_add");
		LEGACY_PROPS.setProperty("themeAdvancedButtons2AddBefore","theme_advanced_buttons2_add_before");
		LEGACY_PROPS.setProperty("themeAdvancedButtons3AddBefore","theme_advanced_buttons3_add_before");
		LEGACY_PROPS.setProperty("themeAdvancedToolbarLocation","theme_advanced_toolbar_location");
		LEGACY_PROPS.setProperty("themeAdvancedToolbarAlign","theme_advanced_toolbar_align");
		LEGACY_PROPS.setProperty("themeAdvancedPathLocation","theme_advanced_path_location");
		LEGACY_PROPS.setProperty("contentCss","content_css");
		LEGACY_PROPS.setProperty("pluginInsertdateDateFormat","plugin_insertdate_dateFormat");
		LEGACY_PROPS.setProperty("pluginInsertdateTimeFormat","plugin_insertdate_timeFormat");
		LEGACY_PROPS.setProperty("extendedValidElements","extended_valid_elements");
		LEGACY_PROPS.setProperty("relativeUrl","relative_urls");
		LEGACY_PROPS.setProperty("convertUrl","convert_urls");
	}

	/**
	 * The first call builds the map from base properties; after setParentConfig, the held map (the
	 * parent's result) is run through the same filtering into a new map.
	 */
	public Map<String, String> getConfigOptions() {
		if(mConfigOptions == null) {
			initializeConfigOptions();
		} else if(mConfigOptionsChanged) {
			processConfigOptions();
		}
		return mConfigOptions;
	}
	
	public void setParentConfig(TinyMCEConfig parentConfig) {
		// The parent's map is only read: processing copies the allowed entries into a fresh map
		// and leaves the parent's map as it was.
		mConfigOptions = parentConfig.getConfigOptions();
		mConfigOptionsChanged = true;
	}
	
	/**
	 * Base properties must be set first, since their key set is read directly. Example:
	 * {contentCss=a.css, width=500, plugins=save,table} yields {content_css=a.css, plugins=table}
	 * before required values are added. Exclusion is tested on the translated name.
	 */
	private void initializeConfigOptions() {
		mConfigOptions = new HashMap<String, String>();
		for(Object key : getBaseProperties().keySet()) {
			String keyString = (String)key;
			String option = convertLegacyPropertyName(keyString);
	
			if( isAllowed(option) ) {
				String value = getBaseProperties().getProperty(keyString);
				if(option.equals(PLUGINS)){
					value = adjustPlugins(value);
				}			
				mConfigOptions.put(option, value);
			}
		}
		mConfigOptions.putAll(getRequiredValues());		
	}

	/**
	 * Translating keys again is harmless, because translated names are not keys of LEGACY_PROPS
	 * and so map to themselves.
	 */
	private void processConfigOptions() {
		Map<String, String> workingCopy = mConfigOptions;
		mConfigOptions = new HashMap<String, String>();
		for(Object key : workingCopy.keySet()) {
			String keyString = (String)key;
			String option = convertLegacyPropertyName(keyString);
	
			if( isAllowed(option) ) {
				String value = workingCopy.get(keyString);
				if(option.equals(PLUGINS)){
					value = adjustPlugins(value);
				}			
				mConfigOptions.put(option, value);
			}
		}
		mConfigOptions.putAll(getRequiredValues());
	}
	
	/**
	 * A name with no mapping, or one mapped to a blank value, passes through unchanged:
	 * "contentCss" becomes "content_css", while "skin" stays "skin".
	 */
	protected String convertLegacyPropertyName(String propertyName) {
		final String s = LEGACY_PROPS.getProperty(propertyName);
		return (StringUtils.isBlank(s) ? propertyName :s);
	}

	private boolean isAllowed(String option) {
		return ! mExcludedOptions.contains(option);
	}
	
	
	/**
	 * Removes excluded plugins from a comma-separated plugin list.
	 */
	private String adjustPlugins(final String  plugins){
		// Names are compared untrimmed, so " save" with a leading space is kept. A comma goes only
		// between kept names: "save,table,fullscreen" gives "table", and "save" alone gives an
		// empty string.
		final StringBuffer adjustedPlugins = new StringBuffer();
		final String[] pluginNames = plugins.split(",");
		for (int i=0;i<pluginNames.length;i++){
			if(!mExcludedPlugins.contains(pluginNames[i])){
				if(adjustedPlugins.length() > 0){
					adjustedPlugins.append(',');
				}
				adjustedPlugins.append(pluginNames[i]);

			}
		}
		return adjustedPlugins.toString();
	}

	public Properties getBaseProperties() {
		return mBaseProperties;
	}

	public void setBaseProperties(Properties baseProperties) {
		mBaseProperties = baseProperties;
	}

	public Map<String, String> getRequiredValues() {
		return mRequiredValues;
	}

	public void setRequiredValues(Map<String, String> requiredValues) {
		mRequiredValues = requiredValues;
	}

	public List<String> getExcludedOptions() {
		return mExcludedOptions;
	}

	public void setExcludedOptions(List<String> excludedOptions) {
		mExcludedOptions = excludedOptions;
	}

	public List<String> getExcludedPlugins() {
		return mExcludedPlugins;
	}

	public void setExcludedPlugins(List<String> excludedPlugins) {
		mExcludedPlugins = excludedPlugins;
	}
}
