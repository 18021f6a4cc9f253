/*
 * Holds one alias entry: an alias name, a node id, a page, and a map from query parameter name to
 * the array of values added for it. addQueryParameter is the only method here that writes the map,
 * and it appends each value in call order. getPageQueryParameterMap hands out the map itself, so
 * changes a caller makes there show up in this object and in toString.
 */
package com.melvaza.livesite.runtime.model.impl;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AliasInfo {
   
    //logger
    protected final Log mLogger = LogFactory.getLog( getClass() );

   
    
    private String mAliasName;
    
    private String mNodeId;
    
    private String mPage;
    
    /**
     * Raw map whose values must be String arrays, since addQueryParameter casts each entry it
     * reads to String[].
     */
    private Map mPageQueryParameters = new HashMap();


    public AliasInfo( String aliasName, String nodeId, String page ){
    	
        mAliasName = aliasName;
        
        mNodeId = nodeId;
        
        mPage = page;
    }
    
    
    /**
     * Get AliasName
     */
    public String getAliasName() {
       
        return mAliasName;
     }
	  
	/**
	 * Set AliasName
	 * @param aliasName
	 */	
     public void setAliasName(String aliasName) {
     	mAliasName = aliasName;
     }	
	
    /**
     * Get NodeId
     */
    public String getNodeId() {
       
        return mNodeId;
     }
	  
	/**
	 * Set NodeId
	 * @param nodeId
	 */	
     public void setNodeId(String nodeId) {
     	mNodeId = nodeId;
     }	
	
    /**
     * Get Page
     */
    public String getPage() {
       
        return mPage;
     }
	  
	/**
	 * Set Page
	 * @param page
	 */	
     public void setPage(String page) {
     	mPage = page;
     }	
	
    /**
     * Get PageQueryParameters
     */
    public Map getPageQueryParameterMap() {
       
        return mPageQueryParameters;
     }
	  
	/**
	 * Add QueryParameter
	 * @param name
	 * @param value
	 */	
     public void addQueryParameter(String name, String value) {
     	// Repeated names accumulate: adding a=1 then a=2 leaves a mapped to {1, 2}, and duplicate
     	// values are kept too.
     	String[] values = (String[])mPageQueryParameters.get( name );
     	if( values == null ){
     		values = ArrayUtils.add
     															(new String[0], value);
     		mPageQueryParameters.put( name, values );
     	}
     	else{
     		// ArrayUtils.add returns a new, longer array, so the put that follows is what makes
     		// the map see the added value.
     		values = ArrayUtils.add
     										( values, value );
     		mPageQueryParameters.put( name, values );
     	}
     }	
     /**
      *  Get string representation of object
      */
     
    public String toString() {
        return new ToStringBuilder(this)
                
                .append( "mAliasName", mAliasName )
                .append( "mNodeId", mNodeId )
                .append( "mPage" , mPage )
                .append( "mPageQueryParameters", mPageQueryParameters )
                .toString();
    }

}
