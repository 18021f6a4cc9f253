/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.formspub.utils;

/**
 * A data type of the templating configuration: category and type.
 */
public class TemplatingDataType
{
    private final String mCategory;
    private final String mType;

    public TemplatingDataType(String category, String type)
    {
        mCategory = category;
        mType = type;
    }

    public String getCategory()
    {
        return mCategory;
    }

    public String getType()
    {
        return mType;
    }
}
