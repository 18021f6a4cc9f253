package com.melvaza.livesite.common.text;

import com.melvaza.livesite.common.util.RegexUtils;
import com.melvaza.livesite.system.Constants;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for manipulation of java.lang.String objects
 */
public final class StringUtil {
	/**
	 * Default format for dates converted to strings and strings converted to
	 * dates.
	 */
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Month/day/year date format.
	 */
	public static final String SLASH_DATE_FORMAT = "MM/dd/yyyy";
	/**
	 * Standard word wrap value.
	 */
	public static final int WORD_WRAP_DEFAULT = 80;

	/**
	 * Boolean string false variable.
	 */
	public static final String FALSE = Constants.FALSE;

	/**
	 * Boolean string true variable.
	 */
	public static final String TRUE = Constants.TRUE;

	/**
	 * Regex replacements ignore case of match
	 */
	private static final boolean IGNORE_CASE = true;

	/**
	 * Regex replacements match case
	 */
	private static final boolean CASE_SENSITIVE = !IGNORE_CASE;

	/**
	 * Replace all occurrences of match string in source with replacement string
	 */
	private static final boolean REPLACE_ALL = true;

	/**
	 * Replace first occurrence of match string in source with replacement string
	 */
	private static final boolean REPLACE_FIRST = !REPLACE_ALL;

	/**
	 * Double comparator
	 */
	private static Comparator mDoubleComparator = new DoubleComparator();

	/**
	 * Get double comparator.
	 * 
	 * @return Returns a double comparator.
	 */
	public static Comparator getDoubleComparator() {
		return mDoubleComparator;
	}

	/**
	 * Dummy comparator class for numerals because using standard string comparator
	 * would sort numbers to the same order that unix sorts numbers
	 */
	private static class DoubleComparator implements Comparator // NO_UCD
	{
		/**
		 * Compare two numerals.
		 * 
		 * @param o1
		 *          - first numeral
		 * @param o2
		 *          - second numeral
		 * @return -negative, zero or positive by numeric order
		 */
		public int compare(final Object o1, final Object o2) // NO_UCD
		{
			// Strings that do not parse, including null, count as 0, so "abc" sorts with "0".
			// Elements that are not Strings throw ClassCastException. Numeric order puts "9"
			// before "10"; string order would not.
			double i1 = toDouble((String) o1, 0);
			double i2 = toDouble((String) o2, 0);

			return Double.compare(i1, i2);
		}
	}

	/**
	 * Long comparator
	 */
	private static Comparator mLongComparator = new LongComparator();

	/**
	 * Get long comparator.
	 * 
	 * @return Returns a long comparator.
	 */
	public static Comparator getLongComparator() {
		return mLongComparator;
	}

	/**
	 * Dummy comparator class for numerals because using standard string comparator
	 * would sort numbers to the same order that unix sorts numbers
	 */
	private static class LongComparator implements Comparator // NO_UCD
	{
		/**
		 * Compare two numerals.
		 * 
		 * @param o1
		 *          - first numeral
		 * @param o2
		 *          - second numeral
		 * @return -negative, zero or positive by numeric order
		 */
		public int compare(final Object o1, final Object o2) // NO_UCD
		{
			// A fraction such as "1.5" does not parse as a long and so compares as 0.
			long i1 = toLong((String) o1, 0);
			long i2 = toLong((String) o2, 0);

			return Long.compare(i1, i2);
		}
	}

	/**
	 * Convert string to double
	 * 
	 * @param s
	 *          - string to convert
	 * @param d
	 *          - default if string cannot be converted
	 * @return -double
	 */
	public static double toDouble(final String s, final double d) {
		try {
			// Any failure, including a null string, gives the default. Surrounding whitespace is
			// accepted here but not by toLong or toInt.
			return Double.parseDouble(s);
		} catch (final Exception e) {
			return d;
		}
	}

	/**
	 * Convert string to long
	 * 
	 * @param s
	 *          - string to convert
	 * @param d
	 *          - default if string cannot be converted
	 * @return - long converted
	 */
	public static long toLong(final String s, final long d) {
		try {
			// Only whole numbers within the long range parse. "1.0", " 1" and values past the
			// range all give d.
			return Long.parseLong(s);
		} catch (final Exception e) {
			return d;
		}

	}

	/**
	 * Empty
	 */
	private StringUtil() {
		// EMPTY
	}

	/**
	 * Convert name to something that works well in filenames. Spaces are
	 * replaced with underscores and the result is URL encoded.
	 * 
	 * @param name
	 *          The name to convert.
	 * @return the name converted to something that works well in filenames.
	 */
	public static String toFileSafeName(final String name) {
		try {
			// Spaces become "_" before encoding, so they do not turn into "+": "My File/1" gives
			// "My_File%2F1". A null name ends up as a RuntimeException.
			return URLEncoder.encode(name.replaceAll(" ", "_"), "UTF-8");
		} catch (final Exception e) {
			throw new RuntimeException("Failed to encode " + name, e);
		}
	}

	/**
	 * Convert string to integer.
	 * 
	 * @param s
	 *          - to convert
	 * @param d
	 *          - default value if string cannot be converted
	 * @return - integer converted
	 */
	public static int toInt(final String s, final int d) {
		try {
			return Integer.parseInt(s);
		} catch (final Exception e) {
			return d;
		}

	}

	/**
	 * Format date according to pattern for strings.
	 * 
	 * @param d
	 *          - date to format
	 * @param format
	 *          - SimpleDateFormat pattern string to format date
	 * @return - string to return
	 */
	public static String dateToString(final Date d, final String format) {
		// A new formatter is built on each call because SimpleDateFormat must not be shared across
		// threads. It uses the default locale and time zone.
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(d);
	}

	/**
	 * Format a locale-curried date for the given style.
	 * 
	 * @param d
	 *          - date to format
	 * @param style
	 *          - DateFormat desired style enumeration
	 * @param locale
	 *          - to build date string for
	 * @return - string to return
	 */
	public static String dateToString(final Date d, // NO_UCD
	    final int style, final Locale locale) {
		// style must be one of the DateFormat constants SHORT, MEDIUM, LONG or FULL; any other
		// value throws IllegalArgumentException.
		DateFormat df = DateFormat.getDateInstance(style, locale);
		return df.format(d);
	}

	/**
	 * Format a locale-curried time for the given style.
	 * 
	 * @param d
	 *          - date of the time to format
	 * @param style
	 *          - DateFormat desired style enumeration
	 * @param locale
	 *          - to build time string for
	 * @return - string representing the time
	 */
	public static String timeToString(final Date d, final int style, // NO_UCD
	    final Locale locale) {
		DateFormat df = DateFormat.getTimeInstance(style, locale);
		return df.format(d);
	}

	/**
	 * Produce a locale-curried date time string.
	 * @param d - date to print.
	 * @param dateStyle - DateFormat desired style enumeration for date portion
	 * @param timeStyle - DateFormat desired style enumeration for time portion
	 * @param locale - to build time string for
	 * @return - string representing the date and time.
	 */
	public static String dateTimeToString(final Date d, final int dateStyle,
	    final int timeStyle, final Locale locale) {
		DateFormat df = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
		return df.format(d);
	}
	/**
	 * Format date according to pattern for objects.
	 * 
	 * @param val
	 *          - string to format
	 * @param format
	 *          - format pattern
	 * @return - date to return
	 * @throws RuntimeException -
	 *           if val cannot be converted to a string
	 */
	public static Date stringToDate(final String val, final String format) throws RuntimeException {
		// Parsing is lenient and reads only the start of val. "13/01/2020" rolls over into the
		// next year, and trailing text after a valid date is ignored.
		SimpleDateFormat df = new SimpleDateFormat(format);
		try {
			return df.parse(val);
		} catch (final ParseException e) {
			throw new RuntimeException(val + " is not a valid date.", e);
		}
	}

	/**
	 * Format date according to default time pattern for objects.
	 * 
	 * @param val
	 *          - string to format
	 * @return Date - date to return
	 * @throws RuntimeException -
	 *           if val cannot be converted to a date
	 */
	public static Date stringToDate(final String val) throws RuntimeException {
		// The default here is month/day/year (SLASH_DATE_FORMAT), not DEFAULT_DATE_FORMAT, so
		// "03/04/2020" is March 4.
		return stringToDate(val, SLASH_DATE_FORMAT);
	}

	/**
	 * Format date according to pattern for strings with default value.
	 * 
	 * @param val
	 *          - string to format
	 * @param format
	 *          - format pattern
	 * @param def
	 *          - default date if string cannot be converted
	 * @return - date to return
	 */
	public static Date stringToDate(final String val, final String format, final Date def) {
		// Only a parse failure gives def. An invalid format pattern throws before the try block.
		SimpleDateFormat df = new SimpleDateFormat(format);
		try {
			return df.parse(val);
		} catch (final ParseException e) {
			return def;
		}
	}

	/**
	 * Builds true or false string from a boolean.
	 * 
	 * @param val
	 *          - to convert to string
	 * @return - string set from boolean state
	 */
	public static String boolToString(final boolean val) {
		if (val) {
			return TRUE;
		}
		return FALSE;
	}

	/**
	 * Convert string to boolean.
	 * 
	 * @param val
	 *          - string to convert
	 * @param d
	 *          - default boolean if string cannot be cast
	 * @return - boolean indicating state of string
	 */
	public static boolean toBool(final String val, final boolean d) {
		// The input is lowercased but TRUE and FALSE are not, so a match needs those constants in
		// lower case. Null or any other text gives d.
		if (val != null && val.toLowerCase().equals(TRUE)) {
			return true;
		}

		if (val != null && val.toLowerCase().equals(FALSE)) {
			return false;
		}

		return d;
	}

	/**
	 * Convert string to URL.
	 * 
	 * @param url
	 *          - string to convert
	 * @return - URL converted
	 */
	public static URL toURL(final String url) {
		URL obj = null;
		try {
			// The checked exception is wrapped so that callers need no try block; the message
			// keeps the bad input.
			obj = new URL(url);
		} catch (final MalformedURLException e) {
			throw new RuntimeException("Could not create URL object from " + "string: " + url
			    + ", message: " + e.getMessage(), e);
		}
		return obj;
	}

	/**
	 * Test if string s is null or empty, return d if it is so.
	 * 
	 * @param s
	 *          - string to test
	 * @param d
	 *          - default string d if string is null or empty
	 * @return string to return
	 */
	public static String testString(final String s, final String d) {
		// A whitespace-only string counts as present and is returned as is.
		if (null != s && 0 != s.length()) {
			return s;
		}
		return d;
	}

	/**
	 * Convert string to an html entity safe string
	 * 
	 * @param s
	 *          - string to convert
	 * @return - string to return
	 */
	public static String toHTMLEntity(String s) {

		// Must do substitutions in this order

		// &
		s = s.replaceAll("\\&", "&amp;");
		// "
		s = s.replaceAll("\\\"", "&quot;");

		// '
		s = s.replaceAll("'", "&apos;");
		// < > etc.
		s = s.replaceAll("\\<", "&lt;");
		s = s.replaceAll("\\>", "&gt;");
		// Tab -> 2 spaces
		s = s.replaceAll("\\t", "  ");

		return s;
	}

	/**
	 * Uppercases the first character of the input string
	 * @param s - string to beautfiy
	 * @return the beautified string
	 */
	public static String ucFirst(final String s) {
		// s must be at least one character long; "" throws StringIndexOutOfBoundsException. Only
		// the first character changes.
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * Determines whether a given string is contained in another, allowing
	 * wildcards (ie. 'test' would return true for '*e*')
	 * 
	 * @param src
	 *          - string to search through
	 * @param test
	 *          - string to search for
	 * @return - boolean indicating presence of match
	 */
	public static boolean wildcardContains(String src, String test) {
		test = RegexUtils.convertWildcardToRegex(test);
		// find() is used rather than matches(), so a match on any part of src is enough, and
		// "(?i)" ignores case.
		Pattern p = Pattern.compile("(?i)" + test);
		return p.matcher(src).find();
	}

	/**
	 * Replace first occurrence of match string in source with replacement string
	 * 
	 * @param source
	 *          - string to replace
	 * @param match
	 *          - string to find which should be replaced
	 * @param replacement
	 *          - string to be replaced in
	 * @return - string with one replacement
	 */
	public static String replaceFirst(final String source, final String match, final String replacement) {
		return replace(source, match, replacement, REPLACE_FIRST, CASE_SENSITIVE);
	}

	/**
	 * Replace first occurrence of match string in source with replacement string
	 * case-insensitively
	 * 
	 * @param source
	 *          - string to replace
	 * @param match
	 *          - string to find which should be replaced
	 * @param replacement
	 *          - string to be replaced in
	 * @return - string with one replacement
	 */
	public static String replaceFirstIgnoreCase(final String source, final String match, final String replacement) {
		return replace(source, match, replacement, REPLACE_FIRST, IGNORE_CASE);
	}

	/**
	 * Replace all occurrences of match string in source with replacement string
	 * 
	 * @param source
	 *          - string to replace
	 * @param match
	 *          - string to find which should be replaced
	 * @param replacement
	 *          - string to be replaced in
	 * @return - string with all replacements
	 */
	public static String replaceAll(final String source, final String match, final String replacement) {
		return replace(source, match, replacement, REPLACE_ALL, CASE_SENSITIVE);
	}

	/**
	 * Replace all occurrences of match string in source with replacement string
	 * case-insensitively
	 * 
	 * @param source
	 *          - string to replace
	 * @param match
	 *          - string to find which should be replaced
	 * @param replacement
	 *          - string to be replaced in
	 * @return - string with all replacements
	 */
	public static String replaceAllIgnoreCase(final String source, final String match, final String replacement) {
		return replace(source, match, replacement, REPLACE_ALL, IGNORE_CASE);
	}

	/**
	 * Replace occurrences of match string in source with replacement string
	 * 
	 * @param source
	 *          - string to replace
	 * @param match
	 *          - string to find which should be replaced
	 * @param replacement
	 *          - string to be replaced in
	 * @param globalReplace
	 *          - replace all occurrences if true
	 * @param ignoreCase
	 *          - ignore case for finding match strings
	 * @return - string with all replacements
	 */
	private static String replace( // NO_UCD
	    final String source, String match, final String replacement, final boolean globalReplace, boolean ignoreCase) {
		// match is plain text, not a regex, unlike String.replaceAll. match must not be empty,
		// since an empty match is found at every index.
		StringBuffer s = new StringBuffer(source);
		int matchLength = match.length();

		if (ignoreCase) {
			match = match.toLowerCase();
		}

		int startIndex = ignoreCase ? source.toLowerCase().indexOf(match) : source.indexOf(match);

		if (globalReplace) {
			int replacementLength = replacement.length();
			while (startIndex >= 0) {
				s.replace(startIndex, startIndex + matchLength, replacement);
				// Searching resumes after the inserted text, so a replacement that contains match
				// is not replaced again: replacing "a" with "ba" in "aa" gives "baba".
				startIndex += replacementLength;
				startIndex = ignoreCase ? s.toString().toLowerCase().indexOf(match, startIndex) : s.indexOf(match,
				    startIndex);
			}
		} else {
			if (startIndex >= 0) {
				s.replace(startIndex, startIndex + matchLength, replacement);
			}
		}

		return s.toString();
	}

	/**
	 * Escape a string with a preceding backslash
	 * 
	 * @param src
	 *          - string which contains the characters that should be escaped
	 * @param match
	 *          - string which contains chars that should be escaped with
	 *          backslashes
	 * @return - string with each match preceded by a backslash
	 */
	public static String escapeChar(final String src, final String match) {
		// The whole match string is escaped as one unit: escapeChar("a'b", "'") gives a\'b.
		return replaceAll(src, match, "\\" + match);
	}

	/**
	 * Escape newline chars as the two characters "\n", dropping carriage returns
	 * 
	 * @param src
	 *          - string which contains the newline chars that should be escaped
	 * @return - string with escaped newlines
	 */
	public static String escapeNewline(final String src) {
		return replaceNewline(src, "\\n");
	}

	/**
	 * Replace newline chars
	 * 
	 * @param src
	 *          - String which contains the newline chars that should be replaced
	 * @param replacement
	 *          - String which will replace the newline chars
	 * @return - String with replaced newline chars
	 */
	public static String replaceNewline(final String src, final String replacement) {
		// CR is removed first so that CRLF yields one replacement, not two: "a\r\nb" becomes a\nb,
		// with a literal backslash and n. A lone CR is simply dropped.
		String dst = replaceAll(src, "\r", "");
		dst = replaceAll(dst, "\n", replacement);

		return dst;
	}

	/**
	 * Determine whether a particular regex match occurs within a string
	 * 
	 * @param match
	 *          - string which contains the regex match string
	 * @param src
	 *          - string which is checked for regex match
	 * @return - boolean indicating whether or not the match was found
	 */
	public static boolean match(final String match, final String src) {
		// The regex comes first and must match the whole of src, unlike wildcardContains, which
		// looks for a match anywhere.
		return Pattern.matches(match, src);
	}

	/**
	 * Produces a delimited string from an array (Wrapper for Apache commons
	 * lang3 StringUtils class).
	 * 
	 * @param delimiter
	 *          The delimiter used to separate items
	 * @param text
	 *          The array of strings to join
	 * @return the joined string
	 */
	public static String join(final String delimiter, final Object[] text) {
		if (null == text) {
			throw new RuntimeException("Array to join is null.");
		}

		// A null array throws here rather than joining to null. Null elements join as empty
		// strings.
		return StringUtils.join(text, delimiter);
	}

	/**
	 * Produces a delimited string from an list (Wrapper for Apache commons lang3
	 * StringUtils class).
	 * 
	 * @param delimiter
	 *          The delimiter used to separate items
	 * @param text
	 *          The list of objects to join
	 * @return the joined string
	 */
	public static String join(final String delimiter, final List text) {
		if (null == text) {
			throw new RuntimeException("List to join is null.");
		}

		return StringUtils.join(text.iterator(), delimiter);
	}

	/**
	 * Format data for insertion into a csv (comma separated value) file.
	 * <p>
	 * This method adds quotes around the field value and replaces embedded quotes
	 * with double quotes if any of the following occur: - embedded quote
	 * - embedded CR - embedded LF - embedded comma
	 * </p>
	 * 
	 * @param fieldValue
	 *          - the field value to add to the csv.
	 * @return - the formatted csv field String.
	 */
	public static String toCsv(String fieldValue) {
		// if any of the following occur in this field, add double quotes
		// around the field and replace each embedded double quote with two
		// double quotes:
		// - embedded double quote
		// - embedded CR
		// - embedded LF
		// - embedded comma

		if (fieldValue.indexOf('\"') != -1 || fieldValue.indexOf('\r') != -1 || fieldValue.indexOf('\n') != -1
		    || fieldValue.indexOf(',') != -1) {
			// Example: He said "hi", ok becomes "He said ""hi"", ok". Leading or trailing spaces
			// alone do not cause quoting.
			fieldValue = "\"" + fieldValue.replaceAll("\\\"", "\"\"") + "\"";
		}

		return fieldValue;
	}

	/**
	 * Excerpt of the Lorem Ipsum text.
	 */
	private static final String LOREM_IPSUM = "Lorem ipsum dolor sit amet, "
	    + "consectetuer adipiscing elit. Donec ut ipsum. "
	    + "Pellentesque adipiscing placerat lorem. Morbi"
	    + " lorem erat, scelerisque ut, egestas vitae, " + "pharetra sed, tortor.";

	/**
	 * Create random text.
	 * <p>
	 * Really just randomly selects characters from the Lorem Ipsum text.
	 * </p>
	 * 
	 * @param length
	 *          Number of characters
	 * @return Random characters from Lorem Ipsum.
	 */
	public static String randomText(final int length) {
		StringBuffer text = new StringBuffer(length);
		// Seeded with the clock, so two calls in the same millisecond return the same text. A
		// negative length throws when the buffer is created.
		Random rand = new Random(System.currentTimeMillis());
		int randIndex;
		for (int i = 0; i < length; ++i) {
			randIndex = rand.nextInt(LOREM_IPSUM.length());
			text.append(LOREM_IPSUM.charAt(randIndex));
		}

		return text.toString();
	}
	
  /**
   * length counts syllables, not characters. Letters repeated in the pools are picked more often:
   * 'b' is four times as likely as 'j'.
   */
  public static String generateRandomWord(final int length) {
  	String vowels = "aeiouaeoe";
  	String consonants = "bbbbcccddddfffggghhjkkllllmmnnnnpppqrrrrssssttttvvwwxyz";
  	
  	StringBuffer buf = new StringBuffer();
  	
  	int letters = 0;
  	Random rand = new Random();
  	for (int i = 0; i < length; i++) {
  		buf.append(consonants.charAt(rand.nextInt(consonants.length())));
  		// letters is 0 only on the first pass, so only the first consonant can lack a vowel; it
  		// gets one with odds 49 in 100. Later passes always add a vowel, plus a second one with
  		// odds 9 in 100. A length of 3 gives 5 to 9 characters.
  		if (letters > 0 || rand.nextInt(100) > 50) {
  			buf.append(vowels.charAt(rand.nextInt(vowels.length())));
  			
  			if (rand.nextInt(100) > 90) {
  				buf.append(vowels.charAt(rand.nextInt(vowels.length())));
  			}
  			
  			letters = 0;
  		}
  		letters++;
  	}
  	
  	return buf.toString();
  }

}
