package com.melvaza.livesite.taxonomy.viewhelper;

import com.melvaza.livesite.taxonomy.service.model.Category;

import java.util.Comparator;

/** 
 * This class provides custom comparison for sorting taxonomy terms 
 */
public class CategoryComparator implements Comparator
{
    /**
     * Implementation of {@link Comparator#compare(Object, Object)}
     */
    public int compare(Object term1, Object term2)
    {
        // Labels are compared trimmed and ignoring case. A null label or a non-Category argument
        // throws.
        String label1 = ((Category)term1).getLabel().trim();
        String label2 = ((Category)term2).getLabel().trim();
        return label1.compareToIgnoreCase(label2);
    }
}
