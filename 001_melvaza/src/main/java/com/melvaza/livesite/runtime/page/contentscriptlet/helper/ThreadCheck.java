package com.melvaza.livesite.runtime.page.contentscriptlet.helper;

/**
 * The type ThreadCheck. To reduces calls to Thread.currentThread().isInterrupted() by intermediate level call.
 */
public final class ThreadCheck {

    private ThreadCheck() {
    }

    /**
     * Is interrupted boolean.
     *
     * @return the boolean
     */
    public static boolean isInterrupted() {
        // Reads the flag without clearing it, unlike Thread.interrupted().
        return Thread.currentThread().isInterrupted();
    }

}
