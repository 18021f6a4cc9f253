/*
 * Takes tracking events over HTTP and hands them to ECTrackingService. The two POST endpoints read
 * a JSON body with Gson and pass on either the unwrapped entity list or the whole parsed object.
 * The GET endpoint wraps a single id in a list so it can use the same service method as the first
 * POST endpoint. Every handler logs failures instead of rethrowing them, and each returns an empty
 * body.
 */
package com.melvaza.livesite.runtime.controller;

import com.google.gson.Gson;
import com.melvaza.livesite.runtime.experiencecenter.model.ECRequest;
import com.melvaza.livesite.runtime.experiencecenter.model.ECRequestData;
import com.melvaza.livesite.runtime.experiencecenter.service.ECTrackingService;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/ectracker/trackingEvent")

public class ECTrackingController {
    /**
     * One logger serves all three handlers, and each debug message is guarded by isDebugEnabled.
     */
    private static final Log LOGGER = LogFactory.getLog(ECTrackingController.class);
    @Autowired
    private ECTrackingService ecTrackingService;

    /**
     * This Controller is used to process the POST operation for how variant processing
     *
     * @param entitydata {@String}
     * @return void
     */
    @RequestMapping(value = "/processECTracking", method = RequestMethod.POST, consumes = "application/json")
    public
    @ResponseBody
    void processECTracking(@RequestBody String entitydata, HttpServletRequest request) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("tracking post request received");
        }
        try {
            Gson gson = new Gson();
            // The body is an envelope. Only its entitydata list goes to the service and the rest
            // of the envelope is dropped. A body Gson cannot map throws, and the catch below logs
            // it.
            ECRequest ecRequestObj = gson.fromJson(entitydata, ECRequest.class);
            ecTrackingService.processECTracking(ecRequestObj.getEntitydata(), request);
        } catch (Exception e) {
            LOGGER.error("ECTrackingController : processECTracking:Exception :Unable process tracking POST request", e);
        }
    }

    /**
     * This Controller is used process POST operation for Module processing
     *
     * @param entityData {@String}
     * @return void
     */
    @RequestMapping(value = "/processECTrackingSPA", method = RequestMethod.POST, consumes = "application/json")
    public
    @ResponseBody
    void processModuleECTracking(@RequestBody String entityData, HttpServletRequest request) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("tracking post request received");
        }
        try {
            Gson gson = new Gson();
            // Unlike /processECTracking, the whole parsed ECRequestData object is passed on and
            // not just an inner list.
            ECRequestData ecObj = gson.fromJson(entityData, ECRequestData.class);
            ecTrackingService.processModuleECTracking(ecObj, request);
        } catch (Exception e) {
            LOGGER.error("ECTrackingController : processModuleECTracking:Exception :Unable process tracking POST request", e);
        }
    }

    /**
     * This Controller is used to process the GET operation for how variant processing
     *
     * @param entityID {@String}
     * @return void
     */
    @RequestMapping(value = "/processEC", method = RequestMethod.GET)
    public
    @ResponseBody
    void processEC(@RequestParam(value = "entityid") String entityID, HttpServletRequest request) {
        // The single id becomes a one-element list, so ?entityid=42 reaches the service as ["42"].
        // The entityid parameter is required by @RequestParam, so Spring rejects a request without
        // it before this method runs.
        List<String> entityIdList = new ArrayList<>();
        entityIdList.add(entityID);
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("tracking get request received");
            }
            ecTrackingService.processECTracking(entityIdList, request);
        } catch (Exception e) {
            LOGGER.error("ECTrackingController : processEC:Exception :unable process tracking GET request", e);
        }
    }
}
