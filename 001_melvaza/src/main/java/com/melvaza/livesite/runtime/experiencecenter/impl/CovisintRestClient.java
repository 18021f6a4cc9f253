package com.melvaza.livesite.runtime.experiencecenter.impl;

import com.google.gson.Gson;
import com.melvaza.livesite.runtime.experiencecenter.model.MessageComposerResponse;
import com.melvaza.livesite.runtime.experiencecenter.utils.Base64EncodingUtil;
import com.melvaza.livesite.runtime.experiencecenter.utils.CovisintConstants;
import com.melvaza.livesite.runtime.experiencecenter.utils.ECRuntimeUtil;

import java.net.SocketTimeoutException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * The CovisintRestClient singleton class is responsible for the
 * REST API call to the Covisint server, using a pooled HTTP client.
 *
 */
public final class CovisintRestClient {
  
  /**
   * Starts empty; emptiness is what tells initializeProperties the file has not been loaded yet.
   */
  private static Properties clientProperties = new Properties(); 

  /** The Constant LOGGER. */
  private static final Log LOGGER = LogFactory.getLog(CovisintRestClient.class);

  
  private static CloseableHttpClient httpClient = null; 

  /** The connection manager. */
  private static PoolingHttpClientConnectionManager connectionManager = null;
  
  /**
   * Stays 0 until the first postBulkMessageComposer call loads the properties.
   */
  private static int maxRetry;
  
  /**
   * The CovisintRestClient default constructor
   */
  private CovisintRestClient() {
    // Only the pool manager is built here; the HTTP client is built lazily in getHttpClient.
    initConnectionPool();
  }
  
  /**
   * Load client properties and the retry limit
   * @param filePathRoot
   */
  private void initializeProperties(String filePathRoot) {
    // Loads once; a missing counter key makes parseInt(null) throw NumberFormatException, so the
    // limit falls back to 3.
    if (clientProperties.isEmpty()) {
      clientProperties = ECRuntimeUtil.getClientProperties(filePathRoot);
      try {
        maxRetry = Integer.parseInt((String)clientProperties.get("covisintforec.counter"));
      } catch (NumberFormatException ex) {
        LOGGER.error("CovisintRestClient: ecExceptionHandler: NumberFormatException , so initializing maxRetry to 3", ex);
        maxRetry = 3;
      }
    }
  }
  
  private static CovisintRestClient singleInstance = null;  
  
  /**
   * The method to return a Singleton class
   *
   * @return CovisintRestClient
   */
  public static synchronized CovisintRestClient getInstance() {
    if (singleInstance == null) {
      singleInstance = new CovisintRestClient();
    }
    return singleInstance;
  }
  
  /**
   * The Method to initialise Client Connection Pool
   */
  private static void initConnectionPool() {
    // initialize pool of connections
    
    connectionManager = new PoolingHttpClientConnectionManager();
    // At most 50 pooled connections overall and 10 to any one route; further requests wait for a
    // free connection.
    connectionManager.setMaxTotal(CovisintConstants.MAX_CONNECTIONS);
    connectionManager.setDefaultMaxPerRoute(CovisintConstants.MAX_CONNECTIONS_PER_ROUTE);
  }

  
  /**
   * The method to initialise Http Client
   *
   * @return CloseableHttpClient
   */
  private static synchronized CloseableHttpClient getHttpClient() {
    if (httpClient == null) {
          // Built once on the shared pool, so every post reuses pooled connections.
          httpClient = HttpClients.custom().setConnectionManager(connectionManager).build();
    }
    return httpClient;
  }

  /**
   * This method initialises the header for bulk MessageComposer POST request to Covisint server
   *
   * @return HttpPost
   */
  private static HttpPost bulkMessageComposerHeaders() {
    HttpPost postRequest = new HttpPost((String)clientProperties.get("covisintforec.baseurl") + "/delivery-management-service/receptor/message");
      
      postRequest.addHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
      // Basic credentials come from the client id and secret properties and are rebuilt for each
      // request.
      postRequest.addHeader("Authorization", "Basic " + 
          Base64EncodingUtil.getBase64EncodedString((String)clientProperties.get("covisintforec.clientid"), (String)clientProperties.get("covisintforec.secret")));
      
      return postRequest;
  }
  
  /**
   * Resends the message until a 201 response is received or the retry limit is reached.
   * @param messageJson
   * @param filePathRoot
   * @param counter
   */
  private static void ecExceptionHandler(String messageJson,String filePathRoot,int counter) {
    MessageComposerResponse responseMsg= null;
    // counter carries the attempts already made and is raised before each post; the loop stops on
    // a 201 or when counter reaches maxRetry, and a failed attempt is logged at debug only.
    while (counter < maxRetry) {
      try {
        counter++;
        responseMsg = getInstance().postBulkMessageComposer(messageJson, filePathRoot, counter);
        if (responseMsg.getStatusCode() == 201) {
          if(LOGGER.isDebugEnabled()){
            LOGGER.info("The request to covisint server is successful and number of requests sent to covisint server are :"+counter);
          }
          break;
        } else {
          continue;
        }
      } catch (Exception e) {
        if(LOGGER.isDebugEnabled()){
          LOGGER.debug("ECTimer class: Resending the request to Covisint server", e);
        }
      }
    }
    // Logs the failure only when the loop ran out of attempts.
    if(counter == maxRetry && (responseMsg == null || responseMsg.getStatusCode() != 201)){
      LOGGER.error("The request to covisint server is failed after "+ maxRetry +" times of try");
    }
  }

  /**
   * This method performs a POST operation 
   * to the Covisint server for posting the message data.
   *
   * @param messageJson The input JSON request
   * @param filePathRoot The root path of the web application
   * @param counter The number of attempts made so far
   * @return MessageComposerResponse object
   * @throws Exception 
   */
  public MessageComposerResponse postBulkMessageComposer(String messageJson, String filePathRoot,int counter) throws Exception {

    // Stays null unless the server answers 201 with a body, so callers get null for any other
    // status.
    MessageComposerResponse messageComposeResponse = null;
    CloseableHttpResponse response = null;
    try {
      // initialise client properties
      initializeProperties(filePathRoot);
      // initialise http client
      httpClient = getHttpClient();
      // initialise Post Method Headers
      HttpPost postRequest = bulkMessageComposerHeaders();
      
      Gson gson = new Gson();
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("message Json :" + messageJson);
      }
      StringEntity requestEntity = new StringEntity(messageJson, ContentType.APPLICATION_JSON);
      postRequest.setEntity(requestEntity);
      response = httpClient.execute(postRequest);
      

      if (null != response){  
        int statusCode = response.getStatusLine().getStatusCode();
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("postBulkMessageComposer :statusCode:" + statusCode);
        }
        
        if (statusCode == 201 && response.getEntity() != null) {
          messageComposeResponse = gson.fromJson(EntityUtils.toString(response.getEntity()), MessageComposerResponse.class);
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("postBulkMessageComposer Response:" + messageComposeResponse.toString());
          }
        } else if (LOGGER.isDebugEnabled()) { 
          LOGGER.debug("postBulkMessageComposer :statusCode:" + statusCode + " response: "+(response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null));
        }
        
        // ensure the response is fully consumed
        EntityUtils.consume(response.getEntity());
      }
    } catch (ConnectTimeoutException e) {
      // Retries run in this thread before the timeout is logged and rethrown, so the caller still
      // gets the exception even if a retry went through.
      // Only the first attempt (counter 0) starts the retry loop; a retry that times out does not.
      if (counter == 0) {
        ecExceptionHandler(messageJson,filePathRoot,counter);
      }
      LOGGER.error("CovisintRestClient: postBulkMessageComposer:ConnectTimeoutException :unable to post message to Covisint due to ConnectTimeoutException", e);
      throw e;
    } catch (SocketTimeoutException e) {
      if (counter == 0) {
        ecExceptionHandler(messageJson,filePathRoot,counter);
      }
      LOGGER.error("CovisintRestClient:postBulkMessageComposer:SocketTimeoutException :unable to post message to Covisint due to SocketTimeoutException",e);
      throw e;
    } catch (Exception e) {
      // Other failures are logged and rethrown without retrying.
      LOGGER.error("CovisintRestClient: postBulkMessageComposer:Exception :unable to post message to Covisint", e);
      throw e;
    } finally {
      //Close Connection
      try {
        // Closing releases the connection; a failure here is only logged, so it never replaces an
        // exception already being thrown.
        if (null != response){
           response.close();
        }
      } catch (Exception e) {
          LOGGER.error("CovisintRestClient: postBulkMessageComposer:Exception :unable to close connection", e);
      } 
    }

    return messageComposeResponse;
  }
}
