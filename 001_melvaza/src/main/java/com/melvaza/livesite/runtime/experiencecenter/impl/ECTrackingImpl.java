/*
 * Builds JSON event messages for Experience Center tracking and posts each one to the Covisint
 * delivery service through CovisintRestClient. processECTracking narrows the request's
 * "ecEntityCacheMap" attribute to the given entity IDs and sends one message per matching entity,
 * merging any "utmParams" request attribute into that entity's attributes. processModuleECTracking
 * sends a single message built directly from an ECRequestData. Both build their message in
 * buildCovisintRequest, which combines client properties, the site's source name, the session user
 * and a GMT timestamp, then post it via processAsyncECTracking. Exceptions are logged at each
 * level and rethrown to the caller.
 */
package com.melvaza.livesite.runtime.experiencecenter.impl;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.SessionManager;
import com.melvaza.livesite.runtime.experiencecenter.model.CovisintMessageData;
import com.melvaza.livesite.runtime.experiencecenter.model.CovisintUserData;
import com.melvaza.livesite.runtime.experiencecenter.model.ECRequestData;
import com.melvaza.livesite.runtime.experiencecenter.model.EventTupleData;
import com.melvaza.livesite.runtime.experiencecenter.service.ECTrackingService;
import com.melvaza.livesite.runtime.experiencecenter.utils.ECEntityInfo;
import com.melvaza.livesite.runtime.experiencecenter.utils.ECRuntimeUtil;
import com.melvaza.livesite.runtime.impl.BaseUserSession;
import com.melvaza.livesite.runtime.servlet.RequestUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

/**
 * ECTrackingImpl class includes methods to track data to Experience Center.
 *
 */
@Service("ecTrackingService")
public class ECTrackingImpl implements ECTrackingService {

  private static final Log LOGGER = LogFactory.getLog(ECTrackingImpl.class);

  /**
   * Shared by all instances; it is filled from filePathRoot by the first message built while it is
   * still empty, and later messages reuse it.
   */
  private static Properties clientProperties = new Properties();
  
  /**
   * Shared formatter whose pattern writes a literal 'Z'. It is set to GMT before use so the suffix
   * matches the time, and every use is inside synchronized(sdf) because SimpleDateFormat is not
   * thread-safe.
   */
  private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

  /**
   * Request parameter whose value selects which of the user's site sessions supplies the profile.
   */
  private static final String SITE_ID_KEY = "ecsid";
  
  /**
   * Request attribute holding the site name, used in the entity cache key and as the fallback
   * schema source.
   */
  private static final String SITE_NAMEKEY = "siteName";
  
  /**
   * Request attribute holding the UTM parameter string; it is merged into every tracked entity's
   * attributes.
   */
  private static final String EI_UTM_PARAMS_KEY = "utmParams";
  
  
  
  /* (non-Javadoc)
   * @see com.melvaza.livesite.runtime.experiencecenter.service.ECTrackingService#processECTracking(java.util.List, javax.servlet.http.HttpServletRequest)
   */
  @Override
  public void processECTracking(List<String> entityIDsList, HttpServletRequest request) throws Exception {
    try{
      
    
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("request for tracking :" + entityIDsList.toString());
    }
    
    // Web root on disk, passed down so the client properties can be loaded from it.
    String filePathRoot = request.getServletContext().getRealPath("/");
    Map<String, ECEntityInfo> entityList = null;
    Map<String, ECEntityInfo> entityCacheMap = null;
    // Without this request attribute, entityList stays null and the method returns without sending
    // anything or raising an error.
    Object entityData = request.getAttribute("ecEntityCacheMap");
    if (null!=entityData) {
      entityCacheMap = (Map<String, ECEntityInfo>)entityData;
      entityList = ECRuntimeUtil.getFilteredEntityInfoMap(entityIDsList, entityCacheMap);
    }
    
    Object utmParams = request.getAttribute(EI_UTM_PARAMS_KEY);
    if (null!=entityList && !entityList.isEmpty()) {
        String schemaType ="";
        String fileName="";
        String additionalAttributes="";
        for (Map.Entry<String, ECEntityInfo> entry : entityList.entrySet()) {
          
          // Schema type is the entity's source type, a dot, then its event type as mapped by
          // ECRuntimeUtil.getEventType.
          schemaType = entry.getValue().getSourceType()+"."+ ECRuntimeUtil.getEventType(entry.getValue().getEventType());
          fileName =  entry.getValue().getFileName();
          additionalAttributes = entry.getValue().getAttributes();                
          // Parsed before the UTM merge, so the debug log below shows the original attributes next
          // to the merged string.
          JsonObject additionalAttributesJsonObj = ECRuntimeUtil.getAdditionalAttrJson(additionalAttributes);
          
          if(utmParams!=null){
            // When UTM params are present, the merged string replaces the attributes. Otherwise
            // the raw attribute string goes on to buildCovisintRequest unchanged.
            additionalAttributes = ECRuntimeUtil.appendAttributes((String)utmParams,additionalAttributesJsonObj);
          }
          
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Existing additional attributes provided:" + additionalAttributesJsonObj.toString());
            LOGGER.debug("Updated additional attributes that are appended with Experience Insights UTM Parameters:" + additionalAttributes);
          }
           String messageComposerData = buildCovisintRequest(filePathRoot, schemaType, fileName, additionalAttributes,request);
           // One POST per entity inside the loop. An exception here skips the remaining entities,
           // because it propagates out to the catch below.
           processAsyncECTracking(messageComposerData,filePathRoot);
        }
     
    }
    }catch(Exception e){
      LOGGER.error("ECTrackingImpl:processECTracking:Exception: unable to process request", e);
      throw e;
    }
  }
  
  /**
   *{@inheritDoc}
   */
  @Override
  public void processModuleECTracking(ECRequestData entityData, HttpServletRequest request)  throws Exception{
    try{
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("request for tracking :" + entityData);
      }
      
      String filePathRoot = request.getServletContext().getRealPath("/");
      // Unlike processECTracking, the event type is used exactly as given, with no
      // ECRuntimeUtil.getEventType mapping.
      String schemaType = entityData.getObjectType()+"."+ entityData.getEventType();
      String fileName =  entityData.getFileName();
      String additionalAttributes = entityData.getAttributes();                
      String messageComposerData = buildCovisintRequest(filePathRoot, schemaType, fileName, additionalAttributes,request);
      processAsyncECTracking(messageComposerData,filePathRoot);
    }catch(Exception e){
      LOGGER.error("ECTrackingImpl:processModuleECTracking: Exception: unable to process request", e);
      throw e;
    }
  }
  
  
  /**
   * method to get the UserProfile object.
   * @param request - HttpServletRequest.
   * @return UserProfile
   */
  private UserProfile getUserProfile(HttpServletRequest request) {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("ECTrackingImpl:getUserProfile: Entered in the getUserProfile()");
    }
    // Returns null when there is no session manager, no sessions, or no session keyed by the
    // "ecsid" parameter value.
    SessionManager sessionManager = RequestUtils.getSessionManager(request);
    UserProfile profile = null;
    if (null != sessionManager) {
      Map<String, BaseUserSession> baseUserSessionMap = sessionManager.getSessions(request);
      // A missing "ecsid" parameter yields a null key, so the lookup below finds no session unless
      // the map holds a null key.
      String siteId = request.getParameter(SITE_ID_KEY);
      if (!baseUserSessionMap.isEmpty()) {
        BaseUserSession baseUserSession = baseUserSessionMap.get(siteId);
        if (null != baseUserSession) {
          profile = baseUserSession.getUserProfile();
        }
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("ECTrackingImpl:getUserProfile: Exited from getUserProfile()");
    }
    return profile;
  }

  /**
   * For fetching user related information.
   * @param request - HttpServletRequest.
   * @return covisint user data.
   */
  private CovisintUserData getCovisintUserData(HttpServletRequest request) {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("ECTrackingImpl:getCovisintUserData: Entered in the getCovisintUserData()");
    }

    UserProfile profile = getUserProfile(request);
    CovisintUserData user = null;

    // A profile counts only if its user name is non-empty. Otherwise an empty CovisintUserData is
    // sent, so a message always carries a user object.
    if (null != profile && !StringUtils.isEmpty(profile.getUserName())) {
      user = new CovisintUserData(profile);
    } else {
      user = new CovisintUserData();
    }

    if (LOGGER.isDebugEnabled()) {
      if (null != user) {
        LOGGER.debug("ECTrackingImpl:getCovisintUserData: id:" + user.getId());
        LOGGER.debug("ECTrackingImpl:getCovisintUserData: user Name:" + user.getUsername());
        LOGGER.debug("ECTrackingImpl:getCovisintUserData: First Name:" + user.getFirstName());
        LOGGER.debug("ECTrackingImpl:getCovisintUserData: Last Name:" + user.getLastName());
        LOGGER.debug("ECTrackingImpl:getCovisintUserData: email:" + user.getEmail());
      }
      LOGGER.debug("ECTrackingImpl:getCovisintUserData: Exited from getCovisintUserData():");
    }
    return user;
  }
  /**
   * Posts the composed message to the Covisint server.
   * @param messageComposerData
   * @param filePathRoot
   * @throws Exception 
   */
  @Override
  public void processAsyncECTracking(String messageComposerData, String filePathRoot) throws Exception {
    try{
      
      // Counter 0 marks the first attempt, so the client starts its retry loop on a connect or
      // socket timeout. The call blocks this thread until the POST and any retries finish, and the
      // returned response is discarded.
      CovisintRestClient.getInstance().postBulkMessageComposer(messageComposerData, filePathRoot,0);
    }catch(Exception e){
      LOGGER.error("ECTrackingImpl:processAsyncECTracking:Exception: unable to process request as Async process", e);
      throw e;
    }
     
  }

  /**
   * Builds the JSON message sent to the Covisint server.
   * @param filePathRoot
   * @param schemaType
   * @param fileName
   * @param additionalAttributes
   * @param request
   * @return the message JSON with the additional attributes appended
   * @throws Exception
   */
  private String buildCovisintRequest(String filePathRoot, String schemaType, String fileName,
      String additionalAttributes, HttpServletRequest request) throws Exception {
    Gson gson = new Gson();
    // A fresh random UUID per message becomes its eventid, so repeated identical events remain
    // distinguishable.
    UUID uuid = UUID.randomUUID();
    
    EventTupleData expctr = new EventTupleData();
    CovisintMessageData messageData = new CovisintMessageData();

    synchronized (sdf) {
      // The time zone is set under the same lock as formatting, so no format call sees the
      // formatter mid-change.
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    Object entityData = request.getAttribute("ecEntityCacheMap");
    Object cacheData = request.getAttribute("ecCacheMap");
    // Only the host part of the request URL is kept as the message's server value.
    URL requestURL = new URL(request.getRequestURL().toString());
    String domain = requestURL.getHost();
    String siteURL = request.getParameter("siteUrl");
    String siteName = (String)request.getAttribute(SITE_NAMEKEY);
    String entityID = "";
    Map<String, ECEntityInfo> entityCacheMap = null;
    ECEntityInfo siteEntityInfo = null;
    String sourceName = "";
    // Also loaded by CovisintRestClient into its own copy; this copy supplies the tenant ID below.
    if (clientProperties.isEmpty()) {
      clientProperties = ECRuntimeUtil.getClientProperties(filePathRoot);
    }

    // Both cache attributes are needed to resolve the site's source name; if either is missing,
    // sourceName stays empty.
    if (null != entityData && null != cacheData) {

      entityCacheMap = (Map<String, ECEntityInfo>)entityData;
      Map<String, String> cacheMap = (Map<String, String>)cacheData;
      
      // The site entity ID is looked up under "sites/<siteName>/default.site", e.g. site name
      // "home" gives key "sites/home/default.site".
      entityID = cacheMap.get("sites/"+ siteName +"/"+"default.site");

      if (null != entityCacheMap && !entityCacheMap.isEmpty()) { siteEntityInfo = entityCacheMap.get(entityID); 
        if(null != siteEntityInfo) { 
          sourceName = siteEntityInfo.getSourceName();
        } 
      } 
    }

    expctr.setTenant((String)clientProperties.get("covisintforec.tenantid"));
    // The source name from the site entity is used when non-blank; otherwise the site name becomes
    // the schema source.
    expctr.setSchemaSource(StringUtils.isNotBlank(sourceName) ? sourceName : siteName);
    expctr.setSchemaVersion("1.1");
    expctr.setSchemaType(schemaType);

    
    messageData.setExpctr(expctr);
    synchronized (sdf) {
      // Formatted under the lock, as a GMT time with a literal Z suffix.
      messageData.setDatetime(sdf.format(new Date()));
    }
    messageData.setFile(fileName);
    messageData.setServer(domain);
    messageData.setSite(siteName);
    messageData.setUrl(siteURL);
    messageData.setEventid(uuid.toString());

    CovisintUserData user = getCovisintUserData(request);
    messageData.setUser(user);

    // The message is serialized first, and the additional attributes are then merged into the JSON
    // by the same appendAttributes helper that merges UTM parameters.
    String messageJson = gson.toJson(messageData);
    
    /* Appends the additional attributes to the message JSON */
    String messageComposerData = ECRuntimeUtil.appendAttributes(messageJson, ECRuntimeUtil.getAdditionalAttrJson(additionalAttributes));
    return messageComposerData;
  }
}
