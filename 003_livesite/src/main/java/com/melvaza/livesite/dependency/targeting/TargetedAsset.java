package com.melvaza.livesite.dependency.targeting;

/**
 * POJO to store the targeted asset information.
 *
 */
public class TargetedAsset {


	/**
	 * Path relative to an area; callers join it onto the area vpath.
	 */
	private String relativeVPath;

	public String getRelativeVPath() {
		return relativeVPath;
	}

	public void setRelativeVPath(String relativeVPath) {
		this.relativeVPath = relativeVPath;
	}


}
