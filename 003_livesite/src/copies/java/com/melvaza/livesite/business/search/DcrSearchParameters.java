package com.melvaza.livesite.business.search;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Encapsulation of parameters to perform a DCR search.
 *
 */
public class DcrSearchParameters {
	/** Constant to specify to search a range of file sizes. */
	public static final int SIZE_ANY = 0;

	/** Constant to specify to search smaller files. */
	public static final int SIZE_SMALL = 1;

	/** Constant to specify to search medium files. */
	public static final int SIZE_MEDIUM = 2;

	/** Constant to specify to search larger files. */
	public static final int SIZE_LARGE = 3;

	/** Contains a list of words to search for. */
	protected String mKeywords = null;

	/** Contains the DCR content type. */
	protected String mDcrType = null;

	/** Specifies if the search is advanced. */
	protected boolean mAdvanced = false;

	/** Contains an exact phrase to search for. */
	protected String mExactPhrase = null;

	/** Contains a list of words to search for, in which one or more words must exist. */
	protected String mAtLeastOneWord = null;

	/** Contains a list of words to search for which can not exist in the results. */
	protected String mWithoutWords = null;

	/** Contains the required language to search for. */
	protected String mLanguage = null;

	/** Contains the range of file sizes which will be used to search. */
	protected int mSize = SIZE_ANY;

	/** Contains the partial or full path of the file to search for. */
	protected String mFileName = null;

	/** Contains the range of creation dates which will be used to search. */
	protected DateParameters mCreationDate = new DateParameters();

	/** Contains the range of modification dates which will be used to search. */
	protected DateParameters mModifiedDate = new DateParameters();

	/** Contains a list of attributes which will be used to search. */
    protected AttributeParameters[] mAttributes = {
    		new AttributeParameters(), new AttributeParameters(), new AttributeParameters(),
    		new AttributeParameters(), new AttributeParameters(), new AttributeParameters(),
    		new AttributeParameters(), new AttributeParameters()
    };

	/**
	 * Contains advanced search parameters regarding a date range.
	 */
	public static class DateParameters {
		/** Constant to specify a time-period search. */
		public static final int SCOPE_WITHIN = 0;

		/** Constant to specify a time-range search. */
		public static final int SCOPE_BETWEEN = 1;

		/** Constant to search within all of time. */
		public static final int WITHIN_ANY = 0;

		/** Constant to search within one week. */
		public static final int WITHIN_WEEK = 1;

		/** Constant to search within one month. */
		public static final int WITHIN_MONTH = 2;

		/** Constant to search withing six months. */
		public static final int WITHIN_6_MONTHS = 3;

		/** Constant to search within one year. */
		public static final int WITHIN_YEAR = 4;

		/** Specifies the scope of the search. */
		protected int mScope = SCOPE_WITHIN;

		/** Defines the time period range of the search. */
		protected int mWithinRange = WITHIN_ANY;

		/** Specifies the beginning of the date range of the search. */
		protected String mStartDate = "";

		/** Specifies the end of the date range of the search. */
		protected String mEndDate = "";

		/**
		 * Gets the scope of the search.
		 * @return  the scope of the search
		 */
	    public int getScope() {
	        return mScope;
	    }

		/**
		 * Sets the scope of the search.
		 * @param pScope  the scope of the search
		 */
	    public void setScope(final int pScope) {
	        // DcrSearchQuery treats SCOPE_WITHIN as a relative-period search. Every other value,
	        // not just SCOPE_BETWEEN, is treated as a start and end date search.
	        mScope = pScope;
	    }

		/**
		 * Gets the time period range of the search.
		 * @return  the time period range of the search
		 */
	    public int getWithinRange() {
	        return mWithinRange;
	    }

		/**
		 * Sets the time period range of the search.
		 * @param pWithinRange  the time period range of the search
		 */
	    public void setWithinRange(final int pWithinRange) {
	        // Used only when the scope is SCOPE_WITHIN. Only WITHIN_WEEK, WITHIN_MONTH,
	        // WITHIN_6_MONTHS and WITHIN_YEAR add a constraint; WITHIN_ANY or any unknown value
	        // leaves the field unfiltered.
	        mWithinRange = pWithinRange;
	    }

		/**
		 * Gets the end of the date range of the search.
		 * @return  the end of the date range of the search
		 */
	    public String getEndDate() {
	        return mEndDate;
	    }

		/**
		 * Sets the end of the date range of the search.
		 * @param pEndDate  the end of the date range of the search
		 */
	    public void setEndDate(final String pEndDate) {
	        // Read only when the scope is not SCOPE_WITHIN. Null or empty leaves the end open;
	        // otherwise it must parse in the default locale's short date style, and the whole end
	        // day is included.
	        mEndDate = pEndDate;
	    }

		/**
		 * Gets the beginning of the date range of the search.
		 * @return  the beginning of the date range of the search
		 */
	    public String getStartDate() {
	        return mStartDate;
	    }

		/**
		 * Sets the beginning of the date range of the search.
		 * @param pStartDate  the beginning of the date range of the search
		 */
	    public void setStartDate(final String pStartDate) {
	        // Same rules as the end date: null or empty leaves the start open, otherwise matching
	        // begins at midnight of the parsed day.
	        mStartDate = pStartDate;
	    }

		/**
		 * Provides a string representation of the date parameters object.
		 * @return  the string representation of the date parameters object
		 */
	    public String toString() {
	        return new ToStringBuilder(this)
	            .append("mEndDate", mEndDate)
	            .append("mScope", mScope)
	            .append("mStartDate", mStartDate)
	            .append("mWithinRange", mWithinRange)
	            .toString();
	    }
	}

	/**
	 * Contains search parameters regarding an attribute.
	 */
	public static class AttributeParameters {
		/** Contains name of tracked attribute used in search. */
		protected String mAttribute = null;

		/** Contains operator of tracked attribute used in search. */
		protected String mOperator = null;

		/** Contains value of tracked attribute used in search. */
		protected String mValue = null;

		/**
		 * Gets the attribute used in search.
		 * @return  the attribute used in search
		 */
	    public String getAttribute() {
	        return mAttribute;
	    }

		/**
		 * Sets the attribute used in search.
		 * @param pAttribute  the attribute used in search
		 */
	    public void setAttribute(final String pAttribute) {
	        // Must name an attribute in the indexed attribute list for the DCR type, or building
	        // the query fails with a BusinessException.
	        mAttribute = pAttribute;
	    }

		/**
		 * Gets the operator used in search.
		 * @return  the operator used in search
		 */
	    public String getOperator() {
	        return mOperator;
	    }

		/**
		 * Sets the operator used in search.
		 * @param pOperator  the operator used in search
		 */
	    public void setOperator(final String pOperator) {
	        // Expected to be one of the lowercase keys in DcrSearchQuery's operator map, such as
	        // "eq" or "lteq", matched case-sensitively. String attributes ignore it.
	        mOperator = pOperator;
	    }

		/**
		 * Gets the value used in search.
		 * @return  the value used in search
		 */
	    public String getValue() {
	        return mValue;
	    }

		/**
		 * Sets the value used in search.
		 * @param pValue  the value used in search
		 */
	    public void setValue(final String pValue) {
	        // A null or blank value makes this slot inactive; surrounding whitespace is trimmed
	        // before searching.
	        mValue = pValue;
	    }

		/**
		 * Provides a string representation of the attribute parameters object.
		 * @return  the string representation of the attribute parameters object
		 */
	    public String toString() {
	        return new ToStringBuilder(this)
	            .append("mAttribute", mAttribute)
	            .append("mOperator", mOperator)
	            .append("mValue", mValue)
	            .toString();
	    }
	}

	/**
	 * Gets the list of words to search for.
	 * @return  the list of words to search for
	 */
	public String getKeywords() {
		return mKeywords;
	}

	/**
	 * Sets the list of words to search for.
	 * @param pKeywords  the list of words to search for
	 */
	public void setKeywords(final String pKeywords) {
		// Split on whitespace into words that must all be present; applied whether or not the
		// search is advanced.
		mKeywords = pKeywords;
	}

	/**
	 * Gets the DCR content type.
	 * @return  the DCR content type
	 */
	public String getDcrType() {
		return mDcrType;
	}

	/**
	 * Sets the DCR content type.
	 * @param pDcrType  the DCR content type
	 */
	public void setDcrType(final String pDcrType) {
		mDcrType = pDcrType;
	}

	/**
	 * Gets if the search is advanced.
	 * @return  the status of the advanced stearch
	 */
	public boolean isAdvanced() {
		return mAdvanced;
	}

	/**
	 * Sets if the search is advanced.
	 * @param pAdvanced  the status of the advanced stearch
	 */
	public void setAdvanced(final boolean pAdvanced) {
		// When false, only the DCR type and keywords are searched; every other parameter,
		// including the language, is ignored.
		mAdvanced = pAdvanced;
	}

	/**
	 * Gets the at least one words to search for.
	 * @return  the at least one words to search for
	 */
	public String getAtLeastOneWord() {
		return mAtLeastOneWord;
	}

	/**
	 * Sets the at least one words to search for.
	 * @param pAtLeastOneWord  the at least one words to search for
	 */
	public void setAtLeastOneWord(final String pAtLeastOneWord) {
		// Split on whitespace; a result needs at least one of these words.
		mAtLeastOneWord = pAtLeastOneWord;
	}

	/**
	 * Gets the exact phrase to search for.
	 * @return  the exact phrase to search for
	 */
	public String getExactPhrase() {
		return mExactPhrase;
	}

	/**
	 * Sets the exact phrase to search for.
	 * @param pExactPhrase  the exact phrase to search for
	 */
	public void setExactPhrase(final String pExactPhrase) {
		mExactPhrase = pExactPhrase;
	}

	/**
	 * Gets the words to ignore in the search.
	 * @return  the words to ignore in the search
	 */
	public String getWithoutWords() {
		return mWithoutWords;
	}

	/**
	 * Sets the words to ignore in the search.
	 * @param pWithoutWords  the words to ignore in the search
	 */
	public void setWithoutWords(final String pWithoutWords) {
		// Split on whitespace; results containing any of these words are excluded.
		mWithoutWords = pWithoutWords;
	}

	/**
	 * Gets the language to search for.
	 * @return  the language to search for
	 */
	public String getLanguage() {
		return mLanguage;
	}

	/**
	 * Sets the language to search for.
	 * @param pLanguage  the language to search for
	 */
	public void setLanguage(final String pLanguage) {
		// Either a language code alone or a language and country joined by one underscore, such as
		// "en_US"; anything else makes the locale lookup fail for an advanced search.
		mLanguage = pLanguage;
	}

	/**
	 * Gets the range of file sizes which will be used to search.
	 * @return  the range of file sizes which will be used to search
	 */
	public int getSize() {
		return mSize;
	}

	/**
	 * Sets the range of file sizes which will be used to search.
	 * @param pSize  the range of file sizes which will be used to search
	 */
	public void setSize(final int pSize) {
		// One of the SIZE_ constants; any other value, including SIZE_ANY, adds no size filter.
		mSize = pSize;
	}

	/**
	 * Gets the partial or full path of the file to search for.
	 * @return  the partial or full path of the file to search for
	 */
	public String getFileName() {
		return mFileName;
	}

	/**
	 * Sets the partial or full path of the file to search for.
	 * @param pFileName  the partial or full path of the file to search for
	 */
	public void setFileName(final String pFileName) {
		// Matched either as the whole path or as the final part of a path at any depth.
		mFileName = pFileName;
	}

	/**
	 * Gets the range of creation dates which will be used to search.
	 * @return  the range of creation dates which will be used to search
	 */
	public DateParameters getCreationDate() {
		// Returns the live object, so changes made through it affect this search.
		return mCreationDate;
	}

	/**
	 * Sets the range of creation dates which will be used to search.
	 * @param pCreationDate  the range of creation dates which will be used to search
	 */
	public void setCreationDate(final DateParameters pCreationDate) {
		mCreationDate = pCreationDate;
	}

	/**
	 * Gets the range of modification dates which will be used to search.
	 * @return  the range of modification dates which will be used to search
	 */
	public DateParameters getModifiedDate() {
		return mModifiedDate;
	}

	/**
	 * Sets the range of modification dates which will be used to search.
	 * @param pModifiedDate  the range of modification dates which will be used to search
	 */
	public void setModifiedDate(final DateParameters pModifiedDate) {
		mModifiedDate = pModifiedDate;
	}

	/**
	 * Determines if the search parameters contain attributes.
	 * @return  the status of the search containing attributes
	 */
	public boolean hasAttributesSet() {
		// Only the value decides whether a slot counts; a slot with a name and operator but a
		// blank value does not. When no slot counts, the query skips fetching the attribute list.
		for (int i = 0; i < mAttributes.length; i++) {
			AttributeParameters attribute = mAttributes[i];
			if (attribute.getValue() != null && !"".equals(attribute.getValue().trim()))
				return true;
		}
		return false;
	}

	/**
	 * Gets the list of attributes which will be used to search.
	 * @return  the list of attributes which will be used to search
	 */
	public AttributeParameters[] getAttributes() {
		// Returns the internal array, not a copy.
		return mAttributes;
	}

	/**
	 * Sets the list of attributes which will be used to search.
	 * @param pAttributes  the list of attributes which will be used to search
	 */
	public void setAttributes(final AttributeParameters[] pAttributes) {
		// Replaces the default eight slots; the array is stored as given, so its length becomes
		// the slot count.
		mAttributes = pAttributes;
	}

	/**
	 * Gets an attribute which will be used to search.
	 * @param pIndex  the index of the attribute to be retreived
	 * @return  the specified attribute which will be used to search
	 */
	public AttributeParameters getAttributes(final int pIndex) {
		// Throws ArrayIndexOutOfBoundsException outside 0 to getAttributesLength() - 1. The
		// default array holds eight preset slots, so no setter call is needed before use.
		return mAttributes[pIndex];
	}

	/**
	 * Sets an attribute which will be used to search.
	 * @param pIndex  the index of the attribute to be set
	 * @param pAttributes  the specified attribute which will be used to search
	 */
	public void setAttributes(final int pIndex, final AttributeParameters pAttributes) {
		mAttributes[pIndex] = pAttributes;
	}

	/**
	 * Gets the number of attributes used in the search.
	 * @return  the number of attributes used in the search
	 */
	public int getAttributesLength() {
		return mAttributes.length;
	}

	/**
	 * Provides a string representation of the search parameters.
	 * @return  the string representation of the search parameters
	 */
	public String toString() {
		return new ToStringBuilder(this)
			.append("mAdvanced", mAdvanced)
			.append("mAtLeastOneWord", mAtLeastOneWord)
			.append("mAttributes", mAttributes)
			.append("mCreationDate", mCreationDate)
			.append("mDcrType", mDcrType)
			.append("mExactPhrase", mExactPhrase)
			.append("mFileName", mFileName)
			.append("mKeywords", mKeywords)
			.append("mLanguage", mLanguage)
			.append("mModifiedDate", mModifiedDate)
			.append("mSize", mSize)
			.append("mWithoutWords", mWithoutWords)
			.toString();
	}
}
