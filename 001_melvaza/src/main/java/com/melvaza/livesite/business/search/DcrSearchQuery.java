/*
 * Builds the two constraint trees for a DCR search from one DcrSearchParameters object: a
 * full-text content constraint and a metadata field constraint. generateContentConstraint turns
 * the keyword, exact-phrase, any-word and without-word inputs into quoted wildcard content terms.
 * generateFieldConstraint always filters by DCR type; for advanced searches it also adds size,
 * file name, creation and modification date, per-attribute and locale filters. Both return an AND
 * of whatever was collected, so each input narrows the result. Dates are parsed with a shared
 * short locale format and written with a per-instance formatter whose pattern comes from
 * BusinessDcrSearch; attribute types come from the same object when the field constraint is
 * generated.
 */
package com.melvaza.livesite.business.search;

import com.melvaza.livesite.business.BusinessDcrSearch;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.wcm.lscs.AttributeInfo;
import com.melvaza.wcm.lscs.query.AndConstraint;
import com.melvaza.wcm.lscs.query.Constraint;
import com.melvaza.wcm.lscs.query.ContentConstraint;
import com.melvaza.wcm.lscs.query.FieldConstraint;
import com.melvaza.wcm.lscs.query.NotConstraint;
import com.melvaza.wcm.lscs.query.Operator;
import com.melvaza.wcm.lscs.query.OrConstraint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DcrSearchQuery {
    protected static final String   FIELD_FORM_TYPE        = "TeamSite/Templating/DCR/Type";

    protected static final String   FIELD_SIZE             = "Size";

    protected static final String   FIELD_FILE_NAME        = "Name";

    protected static final String   FIELD_CREATION_DATE    = "CreateDate";

    protected static final String   FIELD_MODIFIED_DATE    = "LastModifiedDate";
    
    protected static final String   FIELD_G11N_LOCALE	   = "G11N/Locale";

    /**
     * 102400 bytes. Small sizes are at or below this value, and it is also the lower bound of
     * medium.
     */
    protected static final Long     BYTES_SMALL            = new Long(100 * 1024);

    /**
     * 1048576 bytes. It is the upper bound of medium and the lower bound of large, and both bounds
     * are inclusive, so a file of exactly this size matches both medium and large.
     */
    protected static final Long     BYTES_LARGE            = new Long(1024 * 1024);

    /**
     * Regex for a single whitespace character. Two spaces in a row therefore give an empty token,
     * which converToLSCSFormat turns into a lone "*".
     */
    protected static final String   PUNCTUATION            = "\\s";

    /**
     * Parses user-entered dates in the JVM default locale's short style. It is shared by all
     * instances, and because DateFormat is not thread-safe, parseDate locks on it.
     */
    protected static final DateFormat DATE_FORMAT          = DateFormat.getDateInstance(DateFormat.SHORT);

    /**
     * Maps the operator codes that come with attribute filters to query operators. A code that is
     * not listed gives null from get.
     */
    protected static final Map<String, Operator> OPERATOR_MAP;
    static 
    {
        OPERATOR_MAP = new HashMap<String, Operator>();
        OPERATOR_MAP.put("eq", Operator.EQUALS);
        OPERATOR_MAP.put("gt", Operator.GREATER_THAN);
        OPERATOR_MAP.put("gteq", Operator.GREATER_THAN_OR_EQUAL);
        OPERATOR_MAP.put("lt", Operator.LESS_THAN);
        OPERATOR_MAP.put("lteq", Operator.LESS_THAN_OR_EQUAL);
        OPERATOR_MAP.put("neq", Operator.NOT_EQUALS);
    }

    /** Apache Commons logging. */
    protected final Log             mLogger                = LogFactory.getLog(getClass());

    protected final DcrSearchParameters mParams;

    /**
     * Supplies the LSCS date pattern at construction and the attribute list for the DCR type
     * during field generation.
     */
    protected final BusinessDcrSearch   mBizDcrSearch;
    
    /**
     * Passed to BusinessDcrSearch when the attribute list is fetched; setContextString can replace
     * it between calls.
     */
    protected String               mContextString;

    /**
     * Every date constraint value is written through this per-instance formatter.
     */
    protected SimpleDateFormat      mLSCSDateFormatter;
    
    /**
     * When true, the locale filter also accepts documents that have no locale field at all.
     */
    private boolean		    		mIsMasterLocaleSelected;

    /* Constructor
     * -----------------------------------------------------------------------------------*/

    public DcrSearchQuery(final DcrSearchParameters params, final BusinessDcrSearch bizDcrSearch, String contextString, boolean isSelected) {
        mParams = params;
        mBizDcrSearch = bizDcrSearch;
        mContextString = contextString;
        // The formatter is built once here, so the pattern stays fixed for the life of this query
        // object.
        mLSCSDateFormatter = new SimpleDateFormat(bizDcrSearch.getLSCSDateFormat());
        mIsMasterLocaleSelected = isSelected;
    }

	/**
	 * Only advanced searches read the language parameter. "fr" gives Locale("fr") and "fr_CA"
	 * gives Locale("fr","CA"). A blank value, or one with two or more underscores, falls through
	 * to the exception. Simple searches get the JVM default locale.
	 */
	public Locale getLocale() {
		if (mParams.isAdvanced()) {
			if (mParams.getLanguage() != null
					&& !"".equals(mParams.getLanguage().trim())) {
				// the language is given as <language> or <language>_<country>
				String[] languageCodes = mParams.getLanguage().split("_");
				if (languageCodes.length == 1) {
					return new Locale(languageCodes[0]);
				} else if (languageCodes.length == 2) {
					return new Locale(languageCodes[0], languageCodes[1]);
				}
			}
			throw new BusinessException(
					BusinessErrors.UNSPECIFIED_ERROR,
					"Unable to calculate locale: "
							+ mParams.getLanguage());
		}
		return Locale.getDefault();
	}

    /**
     * Returns a new Calendar in the default time zone, set to 00:00:00.000 on the given date's
     * day, so that date filters work on whole days.
     */
    protected Calendar midnight(final Date date) {
	    Calendar newCalendar = Calendar.getInstance();
	    
	    newCalendar.setTime(date);
	    newCalendar.set(Calendar.HOUR_OF_DAY, 0);
	    newCalendar.set(Calendar.MINUTE, 0);
	    newCalendar.set(Calendar.SECOND, 0);
	    newCalendar.set(Calendar.MILLISECOND, 0);
	    
	    return newCalendar;
	}

    /**
     * Throws ParseException for text the short format cannot read; the exception passes out of
     * both generate methods.
     */
    private static Date parseDate(final String text) throws ParseException {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.parse(text);
        }
    }

    /**
     * In the within scope only a lower bound is added: midnight today minus the chosen span, so
     * the week range gives >= midnight seven days ago. An unknown range adds nothing. Otherwise a
     * start date becomes >= its midnight and an end date becomes < the following midnight. Either
     * bound may be absent, which leaves that side open.
     */
    protected void addDateConstraints(final List<Constraint> constraints, final String field, final DcrSearchParameters.DateParameters dateParams) throws ParseException {
        if (dateParams.getScope() == DcrSearchParameters.DateParameters.SCOPE_WITHIN) {

            Calendar calendar = midnight(new Date());

            switch (dateParams.getWithinRange()) {
                case DcrSearchParameters.DateParameters.WITHIN_WEEK:
                    calendar.add(Calendar.WEEK_OF_YEAR, -1);

                    mLogger.debug("Querying after date: " + calendar.getTime());
                    constraints.add(new FieldConstraint(field, Operator.GREATER_THAN_OR_EQUAL, mLSCSDateFormatter.format(calendar.getTimeInMillis())));
                    break;

                case DcrSearchParameters.DateParameters.WITHIN_MONTH:
                    calendar.add(Calendar.MONTH, -1);

                    mLogger.debug("Querying after date: " + calendar.getTime());
                    constraints.add(new FieldConstraint(field, Operator.GREATER_THAN_OR_EQUAL, mLSCSDateFormatter.format(calendar.getTimeInMillis())));
                    break;

                case DcrSearchParameters.DateParameters.WITHIN_6_MONTHS:
                    calendar.add(Calendar.MONTH, -6);

                    mLogger.debug("Querying after date: " + calendar.getTime());
                    constraints.add(new FieldConstraint(field, Operator.GREATER_THAN_OR_EQUAL, mLSCSDateFormatter.format(calendar.getTimeInMillis())));
                    break;

                case DcrSearchParameters.DateParameters.WITHIN_YEAR:
                    calendar.add(Calendar.YEAR, -1);

                    mLogger.debug("Querying after date: " + calendar.getTime());
                    constraints.add(new FieldConstraint(field, Operator.GREATER_THAN_OR_EQUAL, mLSCSDateFormatter.format(calendar.getTimeInMillis())));
                    break;

                default:
                    break;
            }

        } else {
        	
            if (dateParams.getStartDate() != null && !"".equals(dateParams.getStartDate())) {

                mLogger.debug("Querying after date: " + dateParams.getStartDate());

                final Calendar startDate = midnight(parseDate(dateParams.getStartDate()));

                constraints.add(new FieldConstraint(field, Operator.GREATER_THAN_OR_EQUAL, mLSCSDateFormatter.format(startDate.getTimeInMillis())));
            }

            if (dateParams.getEndDate() != null && !"".equals(dateParams.getEndDate())) {

                mLogger.debug("Querying before date: " + dateParams.getEndDate());

                final Calendar endDate = midnight(parseDate(dateParams.getEndDate()));
                // Moves the bound to the next midnight, so an end date of day D becomes < D+1
                // 00:00 and all of day D is included.
                endDate.add(Calendar.DATE, 1);

                constraints.add(new FieldConstraint(field, Operator.LESS_THAN, mLSCSDateFormatter.format(endDate.getTimeInMillis())));
            }

        }
    }

    /**
     * Skips a blank value. Looks up the attribute's type by name in attributeData, a list of
     * AttributeInfo entries, and throws INVALID_TYPE when no entry matches. STRING values are
     * split into words, and each word must match the field. DATE values become ranges on day
     * boundaries. Any other type uses the mapped operator with the trimmed value as typed.
     */
    @SuppressWarnings("unchecked")
    protected void addIndexedFieldConstraint(final List<Constraint> constraints, final DcrSearchParameters.AttributeParameters attributeParams, List attributeData) throws ParseException {
        if (attributeParams.getValue() == null || "".equals(attributeParams.getValue().trim()))
            return;

        // determine the attribute type

        final String attribute = attributeParams.getAttribute();
        final String value = attributeParams.getValue().trim();

        AttributeInfo.AttributeType type = null;
        // Stops at the first entry whose name matches.
        for (Iterator<?> iter = attributeData.iterator(); iter.hasNext() && type == null;) {
            final AttributeInfo attributeDatum = (AttributeInfo) iter.next();

            if (attribute.equals(attributeDatum.getName())) {
                type = attributeDatum.getType();
                break;
            }
        }

        if (null != type) {
            switch (type) {
                case STRING: {
                    mLogger.debug("Querying by " + type.toString() + " field: " + attribute + " contains " + value);

                    // For example, "red car" gives "*red*" and "*car*", which
                    // getFieldMatchesAllConstraint ANDs together.
                    final String[] keywords = value.split(PUNCTUATION);
                    
                    Operator operator = OPERATOR_MAP.get(attributeParams.getOperator());

                    // match the words against the specific field only
                    constraints.add(getFieldMatchesAllConstraint(attribute, operator, keywords));
                }
                break;
                case DATE:
                    // Create two dates as a date range
                    final Operator operator = OPERATOR_MAP.get(attributeParams.getOperator());
                    mLogger.debug("Querying by " + type.toString() + " field: " + attribute + " " + attributeParams.getOperator() + " " + value);

                    // dayStart is 00:00 of the given day and dayEnd is the following 00:00, so
                    // [dayStart, dayEnd) covers exactly that day.
                    Calendar dayStart = midnight(parseDate(value));
                    Calendar dayEnd = Calendar.getInstance();
                    dayEnd.setTime(dayStart.getTime());
                    dayEnd.add(Calendar.DATE, 1);

                    // Every operator is rewritten using only >= and < on day boundaries: eq is
                    // [start, end), gt is >= end, gteq is >= start, lt is < start, lteq is < end,
                    // and neq is < start or >= end. An operator outside these adds no constraint.
                    if (operator == Operator.EQUALS) {
                        // Add two constraints to search for only that DAY: 00:00 to 00:00
                        constraints.add(new FieldConstraint(attribute, Operator.GREATER_THAN_OR_EQUAL,
                                mLSCSDateFormatter.format(dayStart.getTimeInMillis())));
                        constraints.add(new FieldConstraint(attribute, Operator.LESS_THAN, mLSCSDateFormatter
                                .format(dayEnd.getTimeInMillis())));
                    } else if (operator == Operator.GREATER_THAN) {
                        // Effectively make a dayEnd the starting date
                        constraints.add(new FieldConstraint(attribute, Operator.GREATER_THAN_OR_EQUAL,
                                mLSCSDateFormatter.format(dayEnd.getTimeInMillis())));
                    } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                        // Just start at dayStart and no need to end it.
                        constraints.add(new FieldConstraint(attribute, Operator.GREATER_THAN_OR_EQUAL,
                                mLSCSDateFormatter.format(dayStart.getTimeInMillis())));
                    } else if (operator == Operator.LESS_THAN) {
                        // Do not go passed the start date
                        constraints.add(new FieldConstraint(attribute, Operator.LESS_THAN, mLSCSDateFormatter
                                .format(dayStart.getTimeInMillis())));
                    } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
                        // Do not go passed the end date: before the next midnight
                        constraints.add(new FieldConstraint(attribute, Operator.LESS_THAN, mLSCSDateFormatter
                                .format(dayEnd.getTimeInMillis())));
                    } else if (operator == Operator.NOT_EQUALS) {
                        // Either this was before dayStart or on/or afterwards
                        constraints.add(new OrConstraint(new Constraint[] {
                                new FieldConstraint(attribute, Operator.LESS_THAN, mLSCSDateFormatter.format(dayStart
                                        .getTime())),
                                new FieldConstraint(attribute, Operator.GREATER_THAN_OR_EQUAL, mLSCSDateFormatter
                                        .format(dayEnd.getTime())) }));
                    }
                    break;
                default:
                    // For all other types, we do a simple field query based
                    // on the operator and value
                    final Operator op = OPERATOR_MAP.get(attributeParams.getOperator());
                    mLogger.debug("Querying by " + type.toString() + " field: " + attribute + " " + attributeParams.getOperator() + " " + value);
                    constraints.add(new FieldConstraint(attribute, op, value));
                    break;
            }
        } else {
            // throwing an exception here since there is an invalid type in the field constraints
            throw new BusinessException(BusinessErrors.INVALID_TYPE, "Invalid type in field constraints.", null);
        }

    }

    /* Generate Search
     * -----------------------------------------------------------------------------------*/
    
    public Constraint generateContentConstraint() throws ParseException {

	   // Starts empty, so with no inputs the method returns an AND over zero constraints.
	   List<Constraint> lsConstraints = new ArrayList<Constraint>();

	   // add any content constraints
	   if (mParams.getKeywords() != null && !"".equals(mParams.getKeywords().trim())) {
		   mLogger.debug("Querying by keywords: " + mParams.getKeywords());
	
		   // Each word becomes a quoted "*word*" content term, and all of them must match.
		   final String[] keywords = mParams.getKeywords().split(PUNCTUATION);
	
		   lsConstraints.add(getContainsAllConstraint(keywords));
	   }
	
	   if (mParams.isAdvanced()) {
	
	        if (mParams.getExactPhrase() != null && !"".equals(mParams.getExactPhrase().trim())) {
	            mLogger.debug("Querying by exact phrase: " + mParams.getExactPhrase());
	            
				// The phrase is wrapped as a whole, so "big cat" becomes "\"*big cat*\"" once its
				// inner quotes are stripped. Input that already contains * keeps its own
				// wildcards.
				String p = converToLSCSFormat(mParams.getExactPhrase(), "");
				p = p.replace("\"", "");
	            lsConstraints.add(new ContentConstraint(Operator.EQUALS, "\"" + p + "\""));  
	        }
	
	        if (mParams.getAtLeastOneWord() != null && !"".equals(mParams.getAtLeastOneWord().trim())) {
	            mLogger.debug("Querying by at least one word: " + mParams.getAtLeastOneWord());
				// Wildcards are added to the whole string before it is split, so "red blue"
				// becomes "*red" and "blue*". Both words already contain *, so the per-word
				// conversion below leaves them as they are.
				String[] atLeastOneWord = converToLSCSFormat(mParams.getAtLeastOneWord(), "").split(PUNCTUATION);
	
				List<Constraint> anyWordsConstraints = new ArrayList<Constraint>();
				for (String word : atLeastOneWord) {
	                word = converToLSCSFormat(word, "");
					word = word.replace("\"", "");
					anyWordsConstraints.add(new ContentConstraint("\"" + word + "\""));
				}
	
	            lsConstraints.add(new OrConstraint(anyWordsConstraints.toArray(new Constraint[0])));
	        }
	
	        if (mParams.getWithoutWords() != null && !"".equals(mParams.getWithoutWords().trim())) {
	            mLogger.debug("Querying by without words: " + mParams.getWithoutWords());
				// Here the split comes before conversion, so "red blue" gives "*red*" and
				// "*blue*". The NOT of their OR excludes documents that contain any of them.
				String[] withoutWords = mParams.getWithoutWords().split(PUNCTUATION);
	
				List<Constraint> anyWordsConstraints = new ArrayList<Constraint>();
				for (String word : withoutWords) {
	                word = converToLSCSFormat(word, "");
					word = word.replace("\"", "");
					anyWordsConstraints.add(new ContentConstraint("\"" + word + "\""));
				}
	
	            lsConstraints.add(new NotConstraint(new OrConstraint(anyWordsConstraints
	                    .toArray(new Constraint[0]))));
	        }

        }
        
        mLogger.debug("Querying by " + lsConstraints.size() + " constraints.");
        
        return new AndConstraint(lsConstraints.toArray(new Constraint[0]));
	}
   
    public Constraint generateFieldConstraint() throws ParseException {
		
	   List<Constraint> lsConstraints = new ArrayList<Constraint>();
	   
	   mLogger.debug("Querying by form type: " + mParams.getDcrType());
	   
	   // the DCR type is the default search
       lsConstraints.add(new FieldConstraint(FIELD_FORM_TYPE, Operator.EQUALS, mParams.getDcrType()));
       
	   if (mParams.isAdvanced()) {
	       // Medium is inclusive at both ends, from 102400 to 1048576 bytes. Any other size value
	       // adds no constraint.
	       switch (mParams.getSize()) {
	            case DcrSearchParameters.SIZE_SMALL:
	                mLogger.debug("Querying by size: <=" + BYTES_SMALL);
	                
	                lsConstraints.add(new FieldConstraint(FIELD_SIZE, Operator.LESS_THAN_OR_EQUAL, "" + BYTES_SMALL));
	                break;
	
	            case DcrSearchParameters.SIZE_MEDIUM:
	                mLogger.debug("Querying by size: >=" + BYTES_SMALL);
	                lsConstraints.add(new FieldConstraint(FIELD_SIZE, Operator.GREATER_THAN_OR_EQUAL, "" + BYTES_SMALL));
	
	                mLogger.debug("Querying by size: <=" + BYTES_LARGE);
	                lsConstraints.add(new FieldConstraint(FIELD_SIZE, Operator.LESS_THAN_OR_EQUAL, "" + BYTES_LARGE));
	                break;
	
	            case DcrSearchParameters.SIZE_LARGE:
	                mLogger.debug("Querying by size: >=" + BYTES_LARGE);
	                lsConstraints.add(new FieldConstraint(FIELD_SIZE, Operator.GREATER_THAN_OR_EQUAL, "" + BYTES_LARGE));
	                break;
	
	            default:
	                break;
	        }
	        
	        if (mParams.getFileName() != null && !"".equals(mParams.getFileName().trim()))
	        {
	        	// Both file name might passed as : <filename.ext> or only <filename>.	        	
	        	mLogger.debug("Querying by file name: " + mParams.getFileName());
	        	String nameWithFileExtension = converToLSCSFormat(encodingQuery(mParams.getFileName()), null);
	        	String nameForFileWOExtension = converToLSCSFormat(encodingQuery(mParams.getFileName()), "");

	        	List<Constraint> nameConstraints = new ArrayList<Constraint>();
	        	nameConstraints.add(new FieldConstraint(FIELD_FILE_NAME, Operator.EQUALS, nameWithFileExtension));
	        	nameConstraints.add(new FieldConstraint(FIELD_FILE_NAME, Operator.EQUALS, nameForFileWOExtension));
	        	nameConstraints.add(new FieldConstraint(FIELD_FILE_NAME, Operator.EQUALS, "*/" + nameWithFileExtension));
	        	nameConstraints.add(new FieldConstraint(FIELD_FILE_NAME, Operator.EQUALS, "*/" + nameForFileWOExtension));

	        	lsConstraints.add(new OrConstraint(nameConstraints.toArray(new Constraint[0])));
	        }
	
	        // Creation date first, then modification date; either can throw ParseException for an
	        // unreadable date.
	        addDateConstraints(lsConstraints, FIELD_CREATION_DATE, mParams.getCreationDate());
	        addDateConstraints(lsConstraints, FIELD_MODIFIED_DATE, mParams.getModifiedDate());
	
	        if (mParams.hasAttributesSet()) {
                // Fetched once per call and shared by every attribute filter. An attribute missing
                // from this list makes addIndexedFieldConstraint throw.
                BeanList attributeData = mBizDcrSearch.getDCRAttributeList(mParams.getDcrType(), mContextString);
	
	            for (int i = 0; i < mParams.getAttributes().length; i++) {
	
	                DcrSearchParameters.AttributeParameters attributeParams = mParams.getAttributes()[i];
	
	                addIndexedFieldConstraint(lsConstraints, attributeParams, attributeData);
	            }
	        }
	        
	        // Any non-null language adds a locale filter, even a blank one.
	        if (mParams.getLanguage() != null) {
	          	FieldConstraint langConstraint = (new FieldConstraint(FIELD_G11N_LOCALE, Operator.DEFAULT, mParams.getLanguage()));
	           	
	           	if(mIsMasterLocaleSelected) {
					FieldConstraint langNotExistConstraint = (new FieldConstraint(FIELD_G11N_LOCALE, Operator.NOT_EXIST, ""));
					// With the master locale selected, documents without a locale field also
					// match.
					lsConstraints.add(new OrConstraint(new Constraint[] { langNotExistConstraint, langConstraint }));
	           	} else {
	           		lsConstraints.add(langConstraint);
	            }
	        }

        }
	
        // The guard means the string for the whole list is built only when debug logging is on.
        if (mLogger.isDebugEnabled())
        {
	        mLogger.debug("Querying by " + lsConstraints.size() + " constraints.");
	        mLogger.debug("Constraints: " + lsConstraints.toString());
        }
        
        return new AndConstraint(lsConstraints.toArray(new Constraint[0]));
	}

    /**
     * Each keyword becomes a quoted wildcard content term, for example "cat" becomes "\"*cat*\"",
     * and all terms must match. Embedded double quotes are removed first, so they cannot end the
     * quoting early.
     */
    public Constraint getContainsAllConstraint(final String[] keywords) {
        final List<Constraint> allWordsConstraints = new ArrayList<Constraint>();

        for (String word : keywords) {
        	word = converToLSCSFormat(word, "");
            word = word.replace("\"", "");
            allWordsConstraints.add(new ContentConstraint("\"" + word + "\""));
        }

        return new AndConstraint(allWordsConstraints.toArray(new Constraint[0]));
    }

    /**
     * Converts words the same way as getContainsAllConstraint, but matches them against one field
     * with the caller's operator and without quotes. All words must match.
     */
    public Constraint getFieldMatchesAllConstraint(final String field, Operator operator, final String[] keywords) {
        final List<Constraint> allWordsConstraints = new ArrayList<Constraint>();

        for (String word : keywords) {
        	word = converToLSCSFormat(word, "");
            word = word.replace("\"", "");
            allWordsConstraints.add(new FieldConstraint(field, operator, word));
        }

        return new AndConstraint(allWordsConstraints.toArray(new Constraint[0]));
    }

    /**
     * Null or empty input becomes "*". A pattern without * is wrapped as *pattern*, and one that
     * already has * is kept as it is. The extension is then appended: null means ".*" and "" adds
     * nothing. So "doc" with null gives "*doc*.*", and "do*" with "" gives "do*".
     */
    private String converToLSCSFormat(String pattern, String extension)
    {
    	pattern = pattern == null || pattern.equals("") ? "*" : pattern;
    	if (!pattern.contains("*"))
    	{
    		pattern = (new StringBuilder()).append("*").append(pattern).append("*").toString();
    	}
    	pattern = pattern + (extension == null ? ".*" : extension);
    	return pattern;
	}

    /**
     * Removes backslashes, then escapes each space and parenthesis with one backslash, so "my
     * file(1)" becomes "my\ file\(1\)". Removing backslashes first means the escapes added here
     * survive; null is returned unchanged.
     */
    private String encodingQuery(String query) {
        if (query == null)
            return null;
    
        if (query.contains("\\"))
        {
            query = query.replace("\\", "");
        }
        
        if (query.contains(" "))
        {
            query = query.replace(" ", "\\ ");
        }
        
        if (query.contains("("))
        {
            query = query.replace("(", "\\(");
        }

        if (query.contains(")"))
        {
            query = query.replace(")", "\\)");
        }

        return query;
    }

    public String getContextString() {
        return mContextString;
    }

    public void setContextString(String contextString) {
        mContextString = contextString;
    }

}
