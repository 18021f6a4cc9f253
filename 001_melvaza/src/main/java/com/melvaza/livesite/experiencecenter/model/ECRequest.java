/*
 * Holds the fields of one experience center tracking request as a mutable bean. It is either
 * created empty and filled through setters, or seeded from an ECEntityInfo. ECServiceImpl reads
 * its vpath, project, path id and locale, and its enabled flag chooses between creating or
 * updating and deleting.
 */
package com.melvaza.livesite.experiencecenter.model;

import com.melvaza.livesite.experiencecenter.utils.ECEntityInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * This class artifacts to generate java object required for 
 * experience center tracking.
 *
 */
public class ECRequest {

	/**
	 * The default id is "entity" followed by System.nanoTime(), for example "entity123456789". It
	 * applies unless setEntityId replaces it, and the copy constructor keeps it.
	 */
	private String entityId = "entity" + System.nanoTime();
	private int eventType;
	private String attributes;
	private String sourceType;
	private String pathId;
	private String fileName;
	private String currentVPath;
	private String projectId;
	private boolean isEnabled;
	private String localeName;
	private String sourceName;

	public ECRequest(){

	}

	/**
	 * Only the event type, attributes, file name, source type and path id are copied. The vpath,
	 * project id and locale stay null and enabled stays false until the setters are called.
	 */
	public ECRequest(ECEntityInfo ecEntityInfo){
		this.eventType = ecEntityInfo.getEventType();
		this.attributes = ecEntityInfo.getAttributes();
		this.fileName = ecEntityInfo.getFileName();
		this.sourceType = ecEntityInfo.getSourceType();
		this.pathId = ecEntityInfo.getPathId();
		// The source name is copied only when the source type equals "site" and the name is not
		// blank. For example, sourceType "page" leaves sourceName null.
		if(StringUtils.isNotBlank(ecEntityInfo.getSourceName()) && StringUtils.isNotBlank(ecEntityInfo.getSourceType()) && StringUtils.equals(ecEntityInfo.getSourceType(),"site"))
		{
			this.sourceName = ecEntityInfo.getSourceName();
		}
	}

	public String getPathId() {
		return pathId;
	}

	public void setPathId(String pathId) {
		this.pathId = pathId;
	}

	public String getEntityId() {
		return entityId;
	}
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
	public int getEventType() {
		return eventType;
	}
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}
	public String getAttributes() {
		return attributes;
	}
	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}
	public String getSourceType() {
		return sourceType;
	}
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getCurrentVPath() {
		return currentVPath;
	}

	public void setCurrentVPath(String currentVPath) {
		this.currentVPath = currentVPath;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public String getLocaleName() {
		return localeName;
	}

	public void setLocaleName(String localeName) {
		this.localeName = localeName;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

}
