package com.melvaza.livesite.runtime.rendering.embedded.taglib;

/**
 * Prints out any section on the LiveSite page being rendered.  This is the same as the other Output tags but allows
 * you to specify the section name as an attribute rather than separately-named tags.
 * 
 * <h3>Tag Parameters:</h3>
 * <ul>
 *   <li>name (REQUIRED) - The name of the section to print out.</li>
 *   <li>required(OPTIONAL) - If true (the default), an error is logged when the section is missing.  The log messages
 *                            are the same in either case, but the log level is set to error vs debug.  This is useful
 *                            for optional sections that may or may not be defined on your LiveSite pages.</li>
 *   <li>localName (OPTIONAL) - The name of the LiveSite page being rendered.  See PageTag for more information.</li>
 * </ul>
 * 
 * <h3>Examples:</h3>
 * 
 * <pre>&lt;ls:sss name=&quot;stylesheet&quot; required=&quot;true&quot; /&gt;</pre>
 * 
 * <pre>&lt;ls:sss name=&quot;myCustomSection&quot; /&gt;</pre>
 */
public class SectionTag extends OutputTag {
    
    private static final long serialVersionUID = 1L;

    /**
     * Set from the required name attribute. It stays null if the attribute is omitted.
     */
    protected String mName;
    
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * The section comes from the name attribute rather than a fixed string. An unset name passes
     * null to the section lookup and shows up as "null" in log messages.
     */
    protected String getSectionName() {
        return getName();
    }
}
