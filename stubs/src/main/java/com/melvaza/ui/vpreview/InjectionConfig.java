/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.vpreview;

/**
 * How a preview is shown in the UI.
 */
public class InjectionConfig
{
    /**
     * An injection mode: "none" (the plain preview page), "inline" (inside the UI frame).
     */
    public static class Mode
    {
        public static final Mode NONE = new Mode("none");
        public static final Mode INLINE = new Mode("inline");

        private final String mId;

        public Mode(String id)
        {
            mId = id;
        }

        public String getId()
        {
            return mId;
        }

        public String toString()
        {
            return mId;
        }
    }
}
