package com.melvaza.livesite.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class wraps a Java regular expression pattern and provides a means of
 * identifying the pattern as a matching pattern or an exclusion pattern. Utility
 * methods provide support for creating single wrapper objects or groups of wrapper
 * objects.
 * 
 * @see java.util.regex.Pattern
 */

public class PatternWrapper {

    /** The logger for this class. */
    private static final Log LOGGER = LogFactory.getLog(PatternWrapper.class);

    /** The regular expression pattern to use for matching. */
    private Pattern mPattern = null;

    /** The exclusion flag for a pattern. */
    private boolean mExclusion = false;

    /**
     * Construct a simple wrapper to house a pattern object for regular expression 
     * pattern to string pattern matching and its exclusion status. 
     * @param pattern The regular expression pattern to wrap.
     * @param exclusion Is the pattern an exclusion pattern.
     */
    protected PatternWrapper(Pattern pattern, boolean exclusion) {
        mPattern = pattern;
        mExclusion = exclusion;
    }

    /**
     * Set the regular expression pattern to use for pattern matching.
     * @param pattern The regular expression pattern to use for pattern matching.
     */
    public void setPattern(Pattern pattern) {
        mPattern = pattern;
    }

    /**
     * Get the regular expression pattern to use for pattern matching.
     * @return The regular expression pattern to use for pattern matching.
     */
    public Pattern getPattern() {
        return mPattern;
    }

    /**
     * Identifies the pattern as a exclusion pattern.
     * @param exclusion Flag for wrapped pattern as an exclusion pattern.
     */
    public void setExclusion(boolean exclusion) {
        mExclusion = exclusion;
    }

    /**
     * Is the wrapped pattern an exclusion pattern.
     * @return True if the wrapped pattern an exclusion pattern, otherwise false.
     */
    public boolean isExclusion() {
        return mExclusion;
    }

    /**
     * For wrapper equality just check the pattern reference equality and 
     * the exclusion flag.
     * @param objectToTest The object to check for equality.
     * @return True if object is same class type and has the same wrapped
     * pattern reference and exclusion flag, otherwise false.
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object objectToTest) {
        boolean eq = false;
        if (objectToTest != null && objectToTest.getClass().equals(getClass())) {
            PatternWrapper that = (PatternWrapper) objectToTest;
            // Pattern does not override equals, so wrappers compiled separately from the same
            // string are not equal. Only a shared Pattern instance counts.
            eq = (that.getPattern() == this.getPattern() && that.isExclusion() == this.isExclusion());
        }
        return eq;
    }

    /**
     * Overridden to ensure the hashcode is the sum of the pattern hashcode plus the exclusion
     * result as an int value.
     * @see java.lang.Object#hashCode()
     * @return Hashcode value of the wrapped pattern.
     */
    @Override
    public int hashCode() {
        // Consistent with equals, since equal wrappers share one Pattern. Throws
        // NullPointerException if the pattern was set to null.
        return (getPattern().hashCode() + (isExclusion()?1:0));
    }

    /**
     * Convenience method to create a PatternWrapper instance with detection of the
     * pattern type and exclusion flag from a single string.
     * @see #create(String, int)
     * @param patternWithExclusion A single string with the pattern and optional type sign prefix.
     * @return The pattern wrapper instance with the regular expression pattern and exclusion flag.
     */
    public static PatternWrapper create(String patternWithExclusion) {
        // -1 selects the case-insensitive default.
        return create(patternWithExclusion, -1);
    }

    /**
     * A convenience method to create groups of pattern wrapper objects from a list of
     * string pattern expressions. The input list can be empty.
     * @param patternsWithExclusion A list of string pattern expressions to create into pattern objects. 
     * @return A list of pattern wrapper objects from the string pattern expressions.
     */
    public static List createList(List patternsWithExclusion) {
        List wrappers = new ArrayList();
        Iterator i = patternsWithExclusion.iterator();
        while (i.hasNext()) {
            // Null or blank strings make create return null, so such entries add null elements to
            // the list.
            wrappers.add(PatternWrapper.create((String) i.next(), -1));
        }
        return wrappers;
    }

    /**
     * Create a new PatternWrapper instance from the paramters.
     * @param pattern The regular expression pattern to wrap.
     * @param exclusion Is the pattern an exclusion pattern.
     * @return A new pattern wrapper object.
     */
    public static PatternWrapper create(Pattern pattern, boolean exclusion) {
        return new PatternWrapper(pattern, exclusion);
    }

    /**
     * Convenience method to detect if the pattern passed in represents an exclusion 
     * pattern.  An exclusion pattern is only determined if the string contains a
     * '-' (minus) character as the first character. A plus is also allowed at the
     * beginning to make the matching more explicit, but is not necessary
     * @param patternWithExclusion The string representaion of a regular
     * expression matching pattern.
     * @param perlRegularExpressionMask The pattern compile flags, or -1 for case
     * insensitive matching.
     * @return The pattern wrapper object representing the string pattern and its
     * exclusion status.
     */
    public static PatternWrapper create(String patternWithExclusion, int perlRegularExpressionMask) {
        PatternWrapper wrapper = null;
        // Null or whitespace-only input gives null rather than a wrapper. Trimming first means "
        // -a" is still an exclusion.
        if (patternWithExclusion != null && !"".equals(patternWithExclusion.trim())) {
            String pattern = patternWithExclusion.trim();
            boolean exclusion = false;
            if (pattern.startsWith("-")) {
                exclusion = true;
                // Only one leading sign is removed, so "--a" is an exclusion of the regex "-a".
                // Text after the sign is not trimmed again, so "- a" keeps its space.
                pattern = pattern.substring(1);
            } else if (pattern.startsWith("+")) {
                pattern = pattern.substring(1);
            }
            // Any mask other than -1 is used as-is, so 0 gives case-sensitive matching. An invalid
            // regex throws PatternSyntaxException to the caller.
            wrapper = new PatternWrapper(Pattern.compile(pattern, (perlRegularExpressionMask != -1) ? perlRegularExpressionMask : Pattern.CASE_INSENSITIVE), exclusion);
        }
        return wrapper;
    }

    /**
     * Process an input string against a group of patterns. The order of precedence
     * used for pattern matching is order of the patterns in the List. The first
     * match found will determine the result. Determination of an exclusion or
     * inclusion match is the responsibility of the caller. If all patterns are
     * inclusion patterns than no match implies false, any match implies true.
     * @param input The input string to match against a group of patterns.
     * @param patterns A List of pattern wrapper objects with inclusion or exclusion
     * definitions.
     * @return True if the input string matches any of the inclusion patterns.
     */
    public static boolean processPatterns(String input, List patterns) {
        // An empty list, or a list where nothing matches and every pattern is an exclusion, yields
        // true.
        boolean includeFile = true;
        for (Iterator i = patterns.iterator(); i.hasNext();) {
            PatternWrapper wrapper = (PatternWrapper) i.next();
            Pattern currPattern = wrapper.getPattern();
            Matcher matcher = currPattern.matcher(input);
            // matches() needs the whole input to match, e.g. "foo" does not match "afoo.txt".
            if (!matcher.matches()) {
                // no match, inclusion is assumed false if all patterns are inclusions
                if (!wrapper.isExclusion()) {
                    // A missed inclusion sets false, but a later match can still reset it. A
                    // missed exclusion leaves the result unchanged. With "-.*\.tmp" then
                    // ".*\.txt": "a.txt" gives true, "a.log" gives false and "b.tmp" gives false.
                    includeFile = false;
                }
            } else {
                // match so file inclusion status is false for a exclusion match
                includeFile = !wrapper.isExclusion();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("processPatterns: " + includeFile + ", matches " + (includeFile?"inclusion":"exclusion") + ", pattern: " + currPattern.pattern() + " for input string: " + input);
                }
                // The first matching pattern decides, so list order sets precedence.
                break;
            }
        }
        return includeFile;
    }
}
