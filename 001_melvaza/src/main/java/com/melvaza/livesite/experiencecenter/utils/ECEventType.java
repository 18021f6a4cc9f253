package com.melvaza.livesite.experiencecenter.utils;

/**
 * This enum class represents the List of supported event types which can be tracked by the tracker
 *
 */
public enum ECEventType {
	
	    /**
	     * Codes are distinct powers of two, so several types fit in one int: CLICK|VIEW = 2|8 =
	     * 10.
	     */
	    CLICK(2), SUBMIT(4), VIEW(8);
	
	    private final int eCode;

	    private ECEventType(int code) {
	        eCode = code;
	    }
	    
	    public int getCode(){
	        return eCode;
	    }

}
