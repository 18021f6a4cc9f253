/*
 * An unchecked exception that carries a numeric error type along with its message. 404 and 500
 * match standard HTTP statuses; 490, 491, 591 and 592 are codes defined here.
 */
package com.melvaza.livesite.runtime.rendering;

public class RenderingException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public static final int ERROR_INVALID_SITE = 490;
    public static final int ERROR_PAGE_NOT_FOUND = 404;
    public static final int ERROR_UNHANDLED_EXCEPTION = 500;
    public static final int ERROR_INVALID_REQUEST = 491;
    public static final int ERROR_INVALID_LOGIN_PAGE = 591;
    public static final int ERROR_COMPONENT_OVERLAP = 592;

    /**
     * Fixed at construction; any int is accepted, not only the constants above.
     */
    protected final int mType;


    public RenderingException(int pType, String pMessage, Throwable pCause) {
        super(pMessage, pCause);
        mType = pType;
    }


    public RenderingException(int pType, String pMessage) {
        super(pMessage);
        mType = pType;
    }


    public int getType() {
        return mType;
    }
}
