package com.melvaza.livesite.web.util;

import java.util.List;

/**
 * Resource bundle message bean.
 * 
 *
 */
public class MessageBean {
    
    /**
     * Message key.
     */
    protected final String mMessageKey;
    
    /**
     * Message args.
     */
    protected final String[] mMessageArgs;
    
    /**
     * Constructor.
     * @param messageKey Message key.
     * @param messageArgs Message args.
     */
    public MessageBean(String messageKey, String ... messageArgs) {
        mMessageKey = messageKey;
        // Keeps the varargs array itself, so an explicitly passed array is shared with the caller;
        // with no args it is empty, not null.
        mMessageArgs = messageArgs;
    }
    
    /**
     * Constructor.
     * @param messageKey Message key.
     * @param messageArgs Message args.
     */
    public MessageBean(String messageKey, List<String> messageArgs) {
        mMessageKey = messageKey;
        // Copies into a new array, so later list changes are not seen; a null list throws
        // NullPointerException.
        mMessageArgs = messageArgs.toArray(new String[messageArgs.size()]);
    }
    
    /**
     * Get the message key.
     * @return The message key.
     */
    public String getMessageKey() {
        return mMessageKey;
    }
    
    /**
     * Get the message args.
     * @return The message args.
     */
    public String[] getMessageArgs() {
        return mMessageArgs;
    }
}
