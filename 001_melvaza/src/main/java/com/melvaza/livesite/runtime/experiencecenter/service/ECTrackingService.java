package com.melvaza.livesite.runtime.experiencecenter.service;

import com.melvaza.livesite.runtime.experiencecenter.model.ECRequestData;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.scheduling.annotation.Async;

/**
 * This interface handles CovisintTracking service process contract.
 *
 */
public interface ECTrackingService {

	/**
	 * used to track covisint data for the given entities
	 *
	 * @param entityIdList
	 * @param request
	 * @throws Exception
	 */
	public void processECTracking(List<String> entityIdList, HttpServletRequest request) throws Exception;

	/**
	 * used to track json data which send from client using module.
	 *
	 * @param entityModuleData
	 * @param request
	 * @throws Exception
	 */
	public void processModuleECTracking(ECRequestData entityModuleData, HttpServletRequest request) throws Exception;

	/**
	 * used to track the json data to covisint, Asynchronously,
	 * on the "asyncExecutor" executor.
	 *
	 * @param jsonData
	 * @param entityId
	 * @throws Exception
	 */
	@Async(value = "asyncExecutor")
	public void processAsyncECTracking(String jsonData, String entityId) throws Exception;

}
