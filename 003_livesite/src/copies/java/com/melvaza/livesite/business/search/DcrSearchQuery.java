package com.melvaza.livesite.business.search;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.search.CSAndConstraint;
import com.melvaza.cssdk.search.CSConstraint;
import com.melvaza.cssdk.search.CSContainsAllConstraint;
import com.melvaza.cssdk.search.CSContainsAnyConstraint;
import com.melvaza.cssdk.search.CSFieldConstraint;
import com.melvaza.cssdk.search.CSIndexedAttribute;
import com.melvaza.cssdk.search.CSNotConstraint;
import com.melvaza.cssdk.search.CSOperator;
import com.melvaza.cssdk.search.CSOrConstraint;
import com.melvaza.cssdk.search.CSPathConstraint;
import com.melvaza.cssdk.search.CSPhraseConstraint;
import com.melvaza.livesite.business.BusinessDcrSearch;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.BeanList;

import java.text.DateFormat;
import java.text.ParseException;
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

/**
 * Generates search query by parameters.
 *
 */
public class DcrSearchQuery {
    /** Name of form type field used in search. */
    protected static final String FIELD_FORM_TYPE = "TeamSite/Templating/DCR/Type";

    /** Name of built-in size field used in search. */
    protected static final String FIELD_SIZE = "Size";

    /** Name of built-in file name field used in search. */
    protected static final String FIELD_FILE_NAME = "Title";

    /** Name of built-in creation date field used in search. */
    protected static final String FIELD_CREATION_DATE = "CreateDate";

    /** Name of built-in modification date field used in search. */
    protected static final String FIELD_MODIFIED_DATE = "LastModifiedDate";

    /** Number of bytes in Small range. */
    protected static final Long BYTES_SMALL = new Long(100L * 1024L);

    /** Number of bytes in Large range. */
    protected static final Long BYTES_LARGE = new Long(1024L * 1024L);

    /** Regular expression delimiter used to split words. */
    protected static final String PUNCTUATION = "\\s";

	/** Date format for dates. */
	protected static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);

    /** Mapping between lowercase operators and CSSDK operators. */
    protected static final Map OPERATOR_MAP = new HashMap();
    static {
    	// Keys are lowercase and matched exactly; an operator string not listed here looks up as
    	// null.
    	OPERATOR_MAP.put("eq", CSOperator.EQUALS);
    	OPERATOR_MAP.put("gt", CSOperator.GREATER_THAN);
    	OPERATOR_MAP.put("gteq", CSOperator.GREATER_THAN_OR_EQUAL);
    	OPERATOR_MAP.put("lt", CSOperator.LESS_THAN);
    	OPERATOR_MAP.put("lteq", CSOperator.LESS_THAN_OR_EQUAL);
    	OPERATOR_MAP.put("neq", CSOperator.NOT_EQUALS);
    }

	/** Used to write information to the log. */
    protected final Log mLogger = LogFactory.getLog(getClass());

    /** Parameters of the search. */
    protected final DcrSearchParameters mParams;

    /** Business tier used to look up indexed attributes. */
    protected final BusinessDcrSearch mBizDcrSearch;

	/**
	 * Initialize search query.
	 * @param pParams  parameters of the search
	 * @param pBizDcrSearch  business tier used to look up indexed attributes
	 */
	public DcrSearchQuery(final DcrSearchParameters pParams, final BusinessDcrSearch pBizDcrSearch) {
		mParams = pParams;
		mBizDcrSearch = pBizDcrSearch;
	}

	/**
	 * Calculate locale specified in search query.
	 * @return  the locale specified in search query
	 * @throws BusinessException if unable to calculate locale
	 */
	public Locale getLocale() {
		// The language applies only to advanced searches; otherwise the JVM default locale is
		// returned and the language is not checked.
		if (mParams.isAdvanced()) {
			if (mParams.getLanguage() != null && !"".equals(mParams.getLanguage().trim())) {
				// "en" gives Locale("en") and "en_US" gives Locale("en", "US"); a blank language
				// or three or more parts fall through to the exception.
				String[] languageCodes = mParams.getLanguage().split("_");
				if (languageCodes.length == 1)
					return new Locale(languageCodes[0]);
				else if (languageCodes.length == 2)
					return new Locale(languageCodes[0], languageCodes[1]);
			}
	        throw new BusinessException(-1, "Unable to calculate locale: " + mParams.getLanguage());
		}
		else {
			return Locale.getDefault();
		}
	}

	/**
	 * Utility method to convert date to midnight.
	 * @param pDate  the specified date
	 * @return  the specified date as a calendar set to midnight
	 */
	protected Calendar midnight(final Date pDate) {
		// Uses the default time zone; a time of 14:35 becomes 00:00:00.000 on the same day.
		Calendar newCalendar = Calendar.getInstance();
		newCalendar.setTime(pDate);
		newCalendar.set(Calendar.HOUR_OF_DAY, 0);
		newCalendar.set(Calendar.MINUTE, 0);
		newCalendar.set(Calendar.SECOND, 0);
		newCalendar.set(Calendar.MILLISECOND, 0);
		return newCalendar;
	}

	/**
	 * Utility method to parse a date entered by user with the shared date format.
	 * @param pText  the date text entered by user
	 * @return  the parsed date
	 * @throws ParseException if unable to parse date entered by user
	 */
	private static Date parseDate(final String pText) throws ParseException {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.parse(pText);
		}
	}

	/**
	 * Utility method to append date field constraints to list of filters.
	 * @param pConstraints  list of filters to append to
	 * @param pField  the field tracking date or time
	 * @param pParams  search parameters for the given date
	 * @throws ParseException if unable to parse date entered by user
	 */
    protected void addDateConstraints(final List pConstraints, final String pField, final DcrSearchParameters.DateParameters pParams) throws ParseException {
    	if (pParams.getScope() == DcrSearchParameters.DateParameters.SCOPE_WITHIN) {
			// Periods count back from midnight today, so a week back from a Wednesday starts at
			// 00:00 on the previous Wednesday and takes in that whole day.
			Calendar calendar = midnight(new Date());
			switch (pParams.getWithinRange()) {
				case DcrSearchParameters.DateParameters.WITHIN_WEEK:
					// Calendar.add with WEEK_OF_MONTH moves back seven days, crossing into the
					// previous month when needed.
					calendar.add(Calendar.WEEK_OF_MONTH, -1);			
					mLogger.debug("Querying after date: " + calendar.getTime());
					pConstraints.add(new CSFieldConstraint(pField, CSOperator.GREATER_THAN_OR_EQUAL, calendar.getTime()));
					break;
				case DcrSearchParameters.DateParameters.WITHIN_MONTH:
					calendar.add(Calendar.MONTH, -1);
					mLogger.debug("Querying after date: " + calendar.getTime());
					pConstraints.add(new CSFieldConstraint(pField, CSOperator.GREATER_THAN_OR_EQUAL, calendar.getTime()));
					break;
				case DcrSearchParameters.DateParameters.WITHIN_6_MONTHS:
					calendar.add(Calendar.MONTH, -6);
					mLogger.debug("Querying after date: " + calendar.getTime());
					pConstraints.add(new CSFieldConstraint(pField, CSOperator.GREATER_THAN_OR_EQUAL, calendar.getTime()));
					break;
				case DcrSearchParameters.DateParameters.WITHIN_YEAR:
					calendar.add(Calendar.YEAR, -1);
					mLogger.debug("Querying after date: " + calendar.getTime());
					pConstraints.add(new CSFieldConstraint(pField, CSOperator.GREATER_THAN_OR_EQUAL, calendar.getTime()));
					break;
				// WITHIN_ANY and unknown ranges add no constraint.
				default:
					break;
			}
    	}
    	else {
			// Each bound is optional, and an empty string leaves that side open.
			if (pParams.getStartDate() != null && !"".equals(pParams.getStartDate())) {
				mLogger.debug("Querying after date: " + pParams.getStartDate());
				// Parsed in the default locale's short date style; text that does not parse throws
				// ParseException out of generateConstraint.
				Calendar startDate = midnight(parseDate(pParams.getStartDate()));
				pConstraints.add(new CSFieldConstraint(pField, CSOperator.GREATER_THAN_OR_EQUAL, startDate.getTime()));
			}
			if (pParams.getEndDate() != null && !"".equals(pParams.getEndDate())) {
				mLogger.debug("Querying before date: " + pParams.getEndDate());
				Calendar endDate = midnight(parseDate(pParams.getEndDate()));
				// Moving to the next midnight and using LESS_THAN includes the entire end day: an
				// end of day D matches times before D+1 at 00:00.
				endDate.add(Calendar.DATE, 1);  // inclusive
				pConstraints.add(new CSFieldConstraint(pField, CSOperator.LESS_THAN, endDate.getTime()));
			}
    	}
    }

	/**
	 * Utility method to append field constraints to list of filters.
	 * @param pConstraints  list of filters to append to
	 * @param pParams  profile of the attribute to filter for
	 * @param pAttributeData  list of indexed attributes information from Indexing API
	 * @throws ParseException if unable to parse date entered by user
	 */
    protected void addIndexedFieldConstraint(final List pConstraints, final DcrSearchParameters.AttributeParameters pParams, final List pAttributeData) throws ParseException {
    	// Blank values skip the slot entirely, before the attribute list is searched.
    	if (pParams.getValue() != null && !"".equals(pParams.getValue().trim())) {
    		String attribute = pParams.getAttribute();
    		String value = pParams.getValue().trim();

			Class type = null;
			// Stops at the first indexed attribute with the same name; its type picks how the
			// value is matched.
			for (Iterator iter = pAttributeData.iterator(); iter.hasNext() && type == null; ) {
				CSIndexedAttribute attributeDatum = (CSIndexedAttribute)iter.next();
				if (attribute.equals(attributeDatum.getName()))
					type = attributeDatum.getType();
			}
			// An attribute name not in the indexed list for this DCR type is rejected rather than
			// searched untyped.
			if (null == type) {
				throw new BusinessException(43, "Invalid type in field constraints.", null);
			}
			
			if (String.class.equals(type)) {
    			mLogger.debug("Querying by " + type.getName() + " field: " + attribute + " contains " + value);
				// String attributes ignore the operator: every whitespace-separated word must
				// appear.
				String[] keywords = value.split(DcrSearchQuery.PUNCTUATION);
				pConstraints.add(new CSFieldConstraint(attribute, new CSContainsAllConstraint(keywords)));
			}
			else if (Date.class.equals(type)) {
				// An operator missing from the map matches none of the branches below, so no
				// constraint is added for this date attribute.
				CSOperator operator = (CSOperator)OPERATOR_MAP.get(pParams.getOperator());
    			mLogger.debug("Querying by " + type.getName() + " field: " + attribute + " " + pParams.getOperator() + " " + value);
				// Each date operator works on whole days: dayStart is midnight of the entered day
				// and dayEnd the next midnight.
				Calendar dayStart = midnight(parseDate(value));
				Calendar dayEnd = Calendar.getInstance();
				dayEnd.setTime(dayStart.getTime());
				dayEnd.add(Calendar.DATE, 1);  // inclusive
				if (operator == CSOperator.EQUALS) {
					pConstraints.add(new CSFieldConstraint(attribute, CSOperator.GREATER_THAN_OR_EQUAL, dayStart.getTime()));
					pConstraints.add(new CSFieldConstraint(attribute, CSOperator.LESS_THAN, dayEnd.getTime()));
				}
				else if (operator == CSOperator.GREATER_THAN) {
					// "gt" means after the whole day, so matching starts at the next midnight.
					pConstraints.add(new CSFieldConstraint(attribute, CSOperator.GREATER_THAN_OR_EQUAL, dayEnd.getTime()));
				}
				else if (operator == CSOperator.GREATER_THAN_OR_EQUAL) {
					pConstraints.add(new CSFieldConstraint(attribute, CSOperator.GREATER_THAN_OR_EQUAL, dayStart.getTime()));
				}
				else if (operator == CSOperator.LESS_THAN) {
					// "lt" means before the day starts.
					pConstraints.add(new CSFieldConstraint(attribute, CSOperator.LESS_THAN, dayStart.getTime()));
				}
				else if (operator == CSOperator.LESS_THAN_OR_EQUAL) {
					pConstraints.add(new CSFieldConstraint(attribute, CSOperator.LESS_THAN, dayEnd.getTime()));
				}
				else if (operator == CSOperator.NOT_EQUALS) {
					// "neq" matches anything outside the day: before its midnight or from the next
					// one on.
					pConstraints.add(new CSOrConstraint(new CSConstraint[] {
							new CSFieldConstraint(attribute, CSOperator.LESS_THAN, dayStart.getTime()),
							new CSFieldConstraint(attribute, CSOperator.GREATER_THAN_OR_EQUAL, dayEnd.getTime())
					}));
				}
			}
			else {
				CSOperator operator = (CSOperator)OPERATOR_MAP.get(pParams.getOperator());
    			mLogger.debug("Querying by " + type.getName() + " field: " + attribute + " " + pParams.getOperator() + " " + value);
    			// Other types pass the trimmed value as text with the mapped operator.
    			pConstraints.add(new CSFieldConstraint(attribute, operator, value));
			}
    	}
    }

	/**
	 * Generate search query to be used against repository.
	 * @return  the search query to be used against repository
	 * @throws CSException if unable to construct query due to communication problem
	 * @throws ParseException if unable to parse date entered by user in search form
	 */
    public CSConstraint generateConstraint() throws CSException, ParseException {
        List constraints = new ArrayList();

        mLogger.debug("Querying by form type: " + mParams.getDcrType());
        // The DCR type constraint is always added first, so the final AND never receives an empty
        // list.
        constraints.add(new CSFieldConstraint(DcrSearchQuery.FIELD_FORM_TYPE, new CSContainsAllConstraint(new String[] {
        		mParams.getDcrType()
        })));

    	if (mParams.getKeywords() != null && !"".equals(mParams.getKeywords().trim())) {
    		mLogger.debug("Querying by keywords: " + mParams.getKeywords());
    		String[] keywords = mParams.getKeywords().split(DcrSearchQuery.PUNCTUATION);
    		constraints.add(new CSContainsAllConstraint(keywords));
    	}
    	
    	// Everything below applies only to advanced searches.
    	if (mParams.isAdvanced()) {
	    	if (mParams.getExactPhrase() != null && !"".equals(mParams.getExactPhrase().trim())) {
	    		mLogger.debug("Querying by exact phrase: " + mParams.getExactPhrase());
	    		constraints.add(new CSPhraseConstraint(mParams.getExactPhrase()));
	    	}

	    	if (mParams.getAtLeastOneWord() != null && !"".equals(mParams.getAtLeastOneWord().trim())) {
	    		mLogger.debug("Querying by at least one word: " + mParams.getAtLeastOneWord());
	    		String[] atLeastOneWord = mParams.getAtLeastOneWord().split(DcrSearchQuery.PUNCTUATION);
	    		constraints.add(new CSContainsAnyConstraint(atLeastOneWord));
	    	}

	    	if (mParams.getWithoutWords() != null && !"".equals(mParams.getWithoutWords().trim())) {
	    		mLogger.debug("Querying by without words: " + mParams.getWithoutWords());
	    		String[] withoutWords = mParams.getWithoutWords().split(DcrSearchQuery.PUNCTUATION);
	    		constraints.add(new CSNotConstraint(new CSContainsAnyConstraint(withoutWords)));
	    	}

	    	// Bounds are inclusive: small is up to 102,400 bytes (100 × 1024), medium from 102,400
	    	// to 1,048,576 (1024 × 1024), large from 1,048,576.
	    	switch (mParams.getSize()) {
				case DcrSearchParameters.SIZE_SMALL:
		    		mLogger.debug("Querying by size: <=" + DcrSearchQuery.BYTES_SMALL);
	    			constraints.add(new CSFieldConstraint(DcrSearchQuery.FIELD_SIZE, CSOperator.LESS_THAN_OR_EQUAL, DcrSearchQuery.BYTES_SMALL));
	    			break;
				case DcrSearchParameters.SIZE_MEDIUM:
		    		mLogger.debug("Querying by size: >=" + DcrSearchQuery.BYTES_SMALL);
	    			constraints.add(new CSFieldConstraint(DcrSearchQuery.FIELD_SIZE, CSOperator.GREATER_THAN_OR_EQUAL, DcrSearchQuery.BYTES_SMALL));			
		    		mLogger.debug("Querying by size: <=" + DcrSearchQuery.BYTES_LARGE);
	    			constraints.add(new CSFieldConstraint(DcrSearchQuery.FIELD_SIZE, CSOperator.LESS_THAN_OR_EQUAL, DcrSearchQuery.BYTES_LARGE));
	    			break;
				case DcrSearchParameters.SIZE_LARGE:
		    		mLogger.debug("Querying by size: >=" + DcrSearchQuery.BYTES_LARGE);
	    			constraints.add(new CSFieldConstraint(DcrSearchQuery.FIELD_SIZE, CSOperator.GREATER_THAN_OR_EQUAL, DcrSearchQuery.BYTES_LARGE));			
	    			break;
				default:
	    			break;
	    	}		

	    	if (mParams.getFileName() != null && !"".equals(mParams.getFileName().trim())) {
	    		mLogger.debug("Querying by file name: " + mParams.getFileName());
	    		// The second pattern lets a bare file name match that file in any directory; the
	    		// first matches a full path as entered.
	    		constraints.add(new CSOrConstraint(new CSConstraint[] {
	    				new CSPathConstraint(mParams.getFileName()),
	    				new CSPathConstraint("*/" + mParams.getFileName())
	    		}));
	    	}

	    	// Always called; each DateParameters decides for itself whether it adds anything.
	    	addDateConstraints(constraints, DcrSearchQuery.FIELD_CREATION_DATE, mParams.getCreationDate());
	    	addDateConstraints(constraints, DcrSearchQuery.FIELD_MODIFIED_DATE, mParams.getModifiedDate());

			// The attribute list is fetched from the business tier only when some slot has a
			// value.
			if (mParams.hasAttributesSet()) {
				BeanList attributeData = mBizDcrSearch.getDCRAttributeList(mParams.getDcrType());

				for (int i = 0; i < mParams.getAttributes().length; i++) {
					addIndexedFieldConstraint(constraints, mParams.getAttributes()[i], attributeData);
				}
			}
    	}

	    mLogger.debug("Querying by " + constraints.size() + " constraints.");
    	CSConstraint[] constraintArray = (CSConstraint[])constraints.toArray(new CSConstraint[constraints.size()]);
    	// All collected constraints must hold together.
    	CSConstraint constraint = new CSAndConstraint(constraintArray);
    	return constraint;
    }
}
