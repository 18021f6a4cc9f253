package com.melvaza.livesite.business.search;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 *  Container class for parameters for content search
 *
 */
public class DcrSearchParameters
{
	//
	// Inner classes,static and nested
	//
	public static class DateParameters
	{
		//
		// Public static final members
		//
        public static final int SCOPE_WITHIN = 0;
        /**
         * These are the values for setScope. The setter does no range check, so any int is kept.
         */
        public static final int SCOPE_BETWEEN = 1;

        /**
         * These are the values for setWithinRange. WITHIN_ANY (0) is the default.
         */
        public static final int WITHIN_ANY = 0;
        public static final int WITHIN_WEEK = 1;
        public static final int WITHIN_MONTH = 2;
        public static final int WITHIN_6_MONTHS = 3;
        public static final int WITHIN_YEAR = 4;



        //
        // Protected members
        //
        protected int mScope = SCOPE_WITHIN;
        /**
         * The defaults are scope WITHIN, range ANY and empty-string dates. The dates are never
         * null unless a setter passes null.
         */
        protected int mWithinRange = WITHIN_ANY;
        protected String mStartDate = "";
        protected String mEndDate = ""; // end date

        //
        // Public methods
        //

        /**
         * @return the scope
         */
        public int getScope()
        {
            return mScope;
        }

        /**
         * @param scope the scope to set
         */
        public void setScope(int scope)
        {
            mScope = scope;
        }

        /**
         * @return the withinRange
         */
        public int getWithinRange()
        {
            return mWithinRange;
        }

        /**
         * @param withinRange the withinRange to set
         */
        public void setWithinRange(int withinRange)
        {
            mWithinRange = withinRange;
        }

        /**
         * @return the endDate
         */
        public String getEndDate()
        {
            return mEndDate;
        }

        /**
         * @param endDate the endDate to set
         */
        public void setEndDate(String endDate)
        {
            mEndDate = endDate;
        }

        /**
         * @return the startDate
         */
        public String getStartDate()
        {
            return mStartDate;
        }

        /**
         * @param startDate the startDate to set
         */
        public void setStartDate(String startDate)
        {
            mStartDate = startDate;
        }

        @Override
        public String toString()
        {
            return new ToStringBuilder(this).append("mEndDate", mEndDate)
                                            .append("mScope", mScope)
                                            .append("mStartDate", mStartDate)
                                            .append("mWithinRange", mWithinRange).toString();
        }
	}

	/**
	 * Holds one attribute condition of attribute, operator and value. All three are null until
	 * set.
	 */
	public static class AttributeParameters
	{
		//
		// Protected members
		//

		protected String mAttribute = null;
        protected String mOperator = null;
		protected String mValue = null;

		//
		// Public methods
		//

        /**
         * @return the attribute
         */
        public String getAttribute()
        {
            return mAttribute;
        }

        /**
         * @param attribute the attribute to set
         */
        public void setAttribute(String attribute)
        {
            mAttribute = attribute;
        }

        /**
         * @return the operator
         */
        public String getOperator()
        {
            return mOperator;
        }

        /**
         * @param operator the operator to set
         */
        public void setOperator(String operator)
        {
            mOperator = operator;
        }

        /**
         * @return the value
         */
        public String getValue()
        {
            return mValue;
        }

        /**
         * @param value the value to set
         */
        public void setValue(String value)
        {
            mValue = value;
        }

        @Override
        public String toString()
        {
            return new ToStringBuilder(this).append("mAttribute", mAttribute)
                                            .append("mOperator", mOperator)
                                            .append("mValue", mValue).toString();
        }

	}


	//
	// Public static final members
	//
	public static final int SIZE_ANY = 0;
	/**
	 * These are the values for setSize. SIZE_ANY (0) is the default, and setSize does not check
	 * the range.
	 */
	public static final int SIZE_SMALL = 1;
	public static final int SIZE_MEDIUM = 2;
	public static final int SIZE_LARGE = 3;

	//
	// Protected members
	//
	protected String mKeywords = null;
	protected String mDcrType = null; // content type
	protected boolean mAdvanced = false;

	protected String mExactPhrase = null;
	protected String mAtLeastOneWord = null;
	protected String mWithoutWords = null; // none of these words

	protected String mLanguage = null;
	protected int mSize = SIZE_ANY;
	protected String mFileName = null;
	/**
	 * Both date holders start non-null, but setCreationDate and setModifiedDate accept null.
	 */
	protected DateParameters mCreationDate = new DateParameters();  // not null for simplicity
	protected DateParameters mModifiedDate = new DateParameters();  // not null for simplicity
	/**
	 * Starts as 8 empty entries. Until setAttributes(array) replaces it, the valid indexes are 0
	 * to 7.
	 */
	protected AttributeParameters[] mAttributes =
	    new AttributeParameters[] {new AttributeParameters(),new AttributeParameters(),
	                               new AttributeParameters(),new AttributeParameters(),
	                               new AttributeParameters(),new AttributeParameters(),
	                               new AttributeParameters(),new AttributeParameters()}; // 8 attributes

	//
	// Public methods
	//


    /**
     * @return the keywords
     */
    public String getKeywords()
    {
        return mKeywords;
    }

    /**
     * @param keywords the keywords to set
     */
    public void setKeywords(String keywords)
    {
        mKeywords = keywords;
    }

    /**
     * @return the dcrType
     */
    public String getDcrType()
    {
        return mDcrType;
    }

    /**
     * @param dcrType the dcrType to set
     */
    public void setDcrType(String dcrType)
    {
        mDcrType = dcrType;
    }

    /**
     * @return the advanced
     */
    public boolean isAdvanced()
    {
        return mAdvanced;
    }

    /**
     * @param advanced the advanced to set
     */
    public void setAdvanced(boolean advanced)
    {
        mAdvanced = advanced;
    }

    /**
     * @return the atLeastOneWord
     */
    public String getAtLeastOneWord()
    {
        return mAtLeastOneWord;
    }

    /**
     * @param atLeastOneWord the atLeastOneWord to set
     */
    public void setAtLeastOneWord(String atLeastOneWord)
    {
        mAtLeastOneWord = atLeastOneWord;
    }

    /**
     * @return the exactPhrase
     */
    public String getExactPhrase()
    {
        return mExactPhrase;
    }

    /**
     * @param exactPhrase the exactPhrase to set
     */
    public void setExactPhrase(String exactPhrase)
    {
        mExactPhrase = exactPhrase;
    }

    /**
     * @return the withoutWords
     */
    public String getWithoutWords()
    {
        return mWithoutWords;
    }

    /**
     * @param withoutWords the withoutWords to set
     */
    public void setWithoutWords(String withoutWords)
    {
        mWithoutWords = withoutWords;
    }

    /**
     * @return the language
     */
    public String getLanguage()
    {
        return mLanguage;
    }

    /**
     * @param language the language to set
     */
    public void setLanguage(String language)
    {
        mLanguage = language;
    }

    /**
     * @return the size
     */
    public int getSize()
    {
        return mSize;
    }

    /**
     * @param size the size to set
     */
    public void setSize(int size)
    {
        mSize = size;
    }

    /**
     * @return the fileName
     */
    public String getFileName()
    {
        return mFileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName)
    {
        mFileName = fileName;
    }

    /**
     * @return the creationDate
     */
    public DateParameters getCreationDate()
    {
        return mCreationDate;
    }

    /**
     * @param creationDate the creationDate to set
     */
    public void setCreationDate(DateParameters creationDate)
    {
        mCreationDate = creationDate;
    }

    /**
     * @return the modifiedDate
     */
    public DateParameters getModifiedDate()
    {
        return mModifiedDate;
    }

    /**
     * @param modifiedDate the modifiedDate to set
     */
    public void setModifiedDate(DateParameters modifiedDate)
    {
        mModifiedDate = modifiedDate;
    }

    public boolean hasAttributesSet()
    {
		// The result is true once any entry's value has non-whitespace text. Attribute name and
		// operator are ignored. E.g. values null, "  ", "x" give true at the third entry. A null
		// entry throws a NullPointerException.
		boolean result = false;

		for (int i = 0; i < mAttributes.length; i++)
        {
			AttributeParameters attribute = mAttributes[i];

			// Null values and values made only of whitespace both count as unset.
			if (attribute.getValue() != null && !"".equals(attribute.getValue().trim()))
			{
				result = true;
				// The first set value decides the result, so the rest are not checked.
				break;
			}
        }

    	return result;
    }

    /**
     * @return the attributes
     */
    public AttributeParameters[] getAttributes()
    {
        // Returns the internal array, so writes through it change this object.
        return mAttributes;
    }

    /**
     * @param attributes the attributes to set
     */
    public void setAttributes(AttributeParameters[] attributes)
    {
        // Stores the caller's array as is. Its length becomes getAttributesLength(), and a null
        // array makes the index accessors and hasAttributesSet throw.
        mAttributes = attributes;
    }

    /**
     * @param index the position of the attribute
     * @return the attribute at the given index
     */
    public AttributeParameters getAttributes(int index)
    {
    	// An index outside 0 to length-1 throws ArrayIndexOutOfBoundsException.
    	return mAttributes[index];
    }

    public void setAttributes(int index, AttributeParameters attributes)
    {
        // Null may be stored here, which later makes hasAttributesSet throw.
        mAttributes[index] = attributes;
    }


    public int getAttributesLength()
    {
    	// Gives the loop bound for callers walking the attribute slots. It is 8 unless the array
    	// was replaced.
    	return mAttributes.length;
    }


    @Override
    public String toString()
    {
        // ToStringBuilder prints each entry of mAttributes, and each one uses
        // AttributeParameters.toString.
        return new ToStringBuilder(this).append("mAdvanced", mAdvanced)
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
                .append("mWithoutWords", mWithoutWords).toString();
    }

}
