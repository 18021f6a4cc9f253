package com.melvaza.livesite.lscs.processor;

import com.melvaza.livesite.deployment.model.Deployment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to Help LSCS Hook to Add or Remove LSDS Definition and Exec Deployment
 */

public class LSCSContentHelper {

	private final Log mLogger = LogFactory.getLog(getClass());

	private String mContent;
	private String mResult;

	private final static String DEFINITION_LSDS_START = "<definition";
	private final static String DEFINITION_LSDS_NAME = "LiveSiteRuntimeDeployment";
	private final static String DEFINITION_END = "</definition>";
	private final static String EXECDEPLOYMENT_START = "<execDeploymentTask";
	private static final String REPLICATIONFARM_START = "<replicationFarm";
	private static final String REPLICATIONFARM_END = "</replicationFarm>";
	private static final String REPLICATIONFARMSET_END = "</replicationFarmSet>";
	private static final String REPLICATIONFARM_LSDS_NAME = "LiveSiteFarm";
	/**
	 * These are the Deployment parameter names copied into each definition as placeholders; area
	 * becomes $area^.
	 */
	private Set<String> mLsdsDeploymentParameSet = new HashSet<String>();

	/**
	 * Takes one parameter as input which is the LSCS xml (as a string).
	 * 
	 * @param content
	 */
	public LSCSContentHelper(String content) {
		mContent = content;

		// LSDS parameters that are needed during deployment
		mLsdsDeploymentParameSet.add("fileList");

		mLsdsDeploymentParameSet.add("area");
		mLsdsDeploymentParameSet.add("areaFileSystemPath");

		mLsdsDeploymentParameSet.add("cacheArea");
		mLsdsDeploymentParameSet.add("cacheFileList");

		mLsdsDeploymentParameSet.add("targetArea");

	}
	/**
	 * Used to remove the Exec Deployment of the given definition from LSCS xml.
	 * 
	 * @param definitionName
	 * @return the content without the exec deployment
	 */
	public String removeExecDefiniton(String definitionName) {
		// The start is a regex with the definition name inserted unescaped. Because .* does not
		// cross line breaks, the element name and definition name must be on one line. The match
		// runs to the first "/>" after it.
		String execDeploymentstr = getMatchedString(EXECDEPLOYMENT_START
				+ ".*" + definitionName + "\"", "/>");

		if (null == execDeploymentstr) {
			return mContent;
		}

		// String.replace removes every occurrence of that exact element text, not just the first.
		return mContent.replace(execDeploymentstr, "");
	}

	/**
	 * Used to add LSDS Definition and Exec Deployment Extension in the given
	 * LSCS xml
	 * 
	 * @param execDepTaskTemplate
	 * @param definitionName
	 * @return
	 */
	public String addExecDefiniton(String execDepTaskTemplate,
			String definitionName) {
		Map<String, String> keyValMap = new HashMap<String, String>();
		// Every occurrence of LiveSiteRuntimeDeployment in the template becomes definitionName,
		// for example LiveSiteRuntimeDeployment2.
		keyValMap.put(DEFINITION_LSDS_NAME, definitionName);

		return replaceParamWithValues(execDepTaskTemplate, keyValMap);
	}

	/**
	 * Used to build the complete string to be replaced in the LSCS XML
	 * 
	 * @param deploymentList
	 * @return the updated content
	 */
	public String updateContent(List<Deployment> deploymentList) {
		String lsdsDefintion = getMatchedString(DEFINITION_LSDS_START + ".*"
				+ DEFINITION_LSDS_NAME + ".*\\>", DEFINITION_END);

		ArrayList<String> lsdsRepFarmSets = getMatchedStrings(
				REPLICATIONFARM_START + ".*" + REPLICATIONFARM_LSDS_NAME
						+ ".*\\>", REPLICATIONFARM_END);

		String lsdsExecDeployment = getMatchedString(EXECDEPLOYMENT_START
				+ ".*" + DEFINITION_LSDS_NAME + "\"", "/>");

		Map<String, String> paramValueMap = new HashMap<String, String>(); // replacement
																			// map
		// for lsds
		// replicationfarm,
		// lsds definition
		// & lsds exec
		// deployment map
		StringBuilder replicationBuilder = new StringBuilder();
		StringBuilder definitionsBuilder = new StringBuilder();
		StringBuilder execDeploymentBuilder = new StringBuilder();

		int deploymentCtr = 1;

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("updateContent : Template for LSDS Definition : "
					+ lsdsDefintion);
			mLogger
					.debug("updateContent : Template for LSDS Execution Deployment : "
							+ lsdsExecDeployment);
		}

		// For deployment n, counting from 1, each farm template gets LiveSiteFarm renamed to
		// LiveSiteFarmn and $destinationNode set to the targetNode parameter. The definition and
		// exec templates get LiveSiteRuntimeDeploymentn, so two deployments give LiveSiteFarm1 and
		// LiveSiteFarm2.
		for (Deployment d : deploymentList) {
			Map<String, String> tmpMap = new HashMap<String, String>();

			tmpMap.put(REPLICATIONFARM_LSDS_NAME, REPLICATIONFARM_LSDS_NAME
					+ deploymentCtr);
			String targetNode = (String) d.getParameter("targetNode");
			if (null != targetNode) {
				tmpMap.put("$destinationNode", targetNode);
			}

			for (String lsdsRepFarmSet : lsdsRepFarmSets) {

				if (mLogger.isDebugEnabled()) {
					mLogger
							.debug("updateContent : Template for LSDS Replication FarmSet : "
									+ lsdsRepFarmSet);
				}

				replicationBuilder.append(replaceParamWithValues(
						lsdsRepFarmSet, tmpMap));
			}
			// Dropped so the definition keeps any $destinationNode text as it is. The LiveSiteFarm
			// entry stays, so the definition refers to its own numbered farm.
			tmpMap.remove("$destinationNode");

			tmpMap.put(DEFINITION_LSDS_NAME, DEFINITION_LSDS_NAME
					+ deploymentCtr);

			// Parameters the deployment lacks add no entry, so their $name^ placeholders stay
			// literal in the output.
			fillHashMap(tmpMap, d);
			definitionsBuilder.append(replaceParamWithValues(lsdsDefintion,
					tmpMap));

			execDeploymentBuilder.append(addExecDefiniton(lsdsExecDeployment,
					DEFINITION_LSDS_NAME + deploymentCtr));

			deploymentCtr++;
		}

		// Farm copies are inserted in front of each closing replicationFarmSet tag. The farm
		// templates themselves stay in the content.
		paramValueMap.put(REPLICATIONFARMSET_END, replicationBuilder.append(
				REPLICATIONFARMSET_END).toString());
		// The definition and exec templates are replaced by their copies. With an empty deployment
		// list both are removed and the farm set is left as it was.
		paramValueMap.put(lsdsDefintion, definitionsBuilder.toString());
		paramValueMap
				.put(lsdsExecDeployment, execDeploymentBuilder.toString());

		// The result goes to mResult only and mContent is unchanged, so a second call starts again
		// from the same templates.
		mResult = replaceParamWithValues(mContent, paramValueMap);

		return mResult;
	}

	/**
	 * method to get the deployment parameter in "$key^" format to be reckon by
	 * lsds while deploying
	 * 
	 * @param key -
	 *            name of the parameter
	 * @return parameter in $key^ format
	 */
	private String getODParameterFormat(String key) {
		return "$" + key + "^";
	}

	/**
	 * Fill the hash maps with the LSDS Parameters which needs to be updated for
	 * LSDS
	 * 
	 * @param tmpMap -
	 *            Hashmap to be filled
	 * @param d -
	 *            deployment
	 */
	private void fillHashMap(Map<String, String> tmpMap, Deployment d) {
		for (String key : mLsdsDeploymentParameSet) {
			String value = (String) d.getParameter(key);
			if (null != value) {
				tmpMap.put(getODParameterFormat(key), value);
			}
		}
	}
	/**
	 * Replaces all occurrences of strings mentioned as keys in hashMap with
	 * values.
	 * 
	 * @param base
	 * @param paramValuesMap
	 * @return String
	 */
	private String replaceParamWithValues(String base,
			Map<String, String> paramValuesMap) {
		String tmpBaseStr = new String(base);
		boolean mLoggerDebugEnabled = mLogger.isDebugEnabled();
		if (mLoggerDebugEnabled) {
			mLogger.debug("replaceParamWithValues : Base String to be Replaced : "
					+ tmpBaseStr);
		}
		for (Map.Entry<String, String> entry : paramValuesMap.entrySet()) {
			// Replacing Value
			if (mLoggerDebugEnabled) {
				mLogger.debug("replaceParamWithValues :" + entry.getKey()
						+ " is replaced by " + entry.getValue());
			}
			// This is a literal, not a regex, replacement of every occurrence, applied in the
			// map's iteration order. With a HashMap that order is unspecified, so the result
			// depends on it if one key occurs inside another key or inside a value.
			tmpBaseStr = tmpBaseStr.replace(entry.getKey(), entry.getValue());
		}
		return tmpBaseStr;
	}

	/**
	 * Retrieves the first substring of mContent starting from startPattern &
	 * ending with end
	 * 
	 * @param startPattern
	 * @param end
	 * @return String, or null if startPattern is not found
	 */
	private String getMatchedString(String startPattern, String end) {
		Pattern patternStart = Pattern.compile(startPattern);

		Matcher matcherStart = patternStart.matcher(mContent);

		if (matcherStart.find()) {
			// The end text is searched literally from the start of the match and is included in
			// the result.
			int endIndex = mContent.indexOf(end, matcherStart.start());

			return mContent.substring(matcherStart.start(), endIndex
					+ end.length());
		}

		return null;
	}

	/**
	 * Retrieves all substrings of mContent starting from startPattern &
	 * ending with end
	 * 
	 * @param startPattern
	 * @param end
	 * @return list of matched substrings
	 */
	private ArrayList<String> getMatchedStrings(String startPattern, String end) {
		Pattern patternStart = Pattern.compile(startPattern);

		Matcher matcherStart = patternStart.matcher(mContent);

		ArrayList<String> replicationFarmsets = new ArrayList<String>();

		while (matcherStart.find()) {
			int start = matcherStart.start();
			// Each piece ends at the first end text after its own start. Searching resumes after
			// the start match, so a second start before that end gives overlapping pieces.
			int endIndex = mContent.indexOf(end, start);

			replicationFarmsets.add(mContent.substring(start, endIndex
					+ end.length()));
		}

		return replicationFarmsets;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public String getContent() {
		return mContent;
	}
}
