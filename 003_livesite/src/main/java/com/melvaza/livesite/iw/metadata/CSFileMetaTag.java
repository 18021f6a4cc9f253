/*
 * Reads one configured bean property from a CSFile asset by reflection and returns it after the
 * inherited formatValue step. setSourceProperty must be called before getValue, which ignores
 * currentValue. Any reflection failure becomes a RuntimeException naming the property.
 */
package com.melvaza.livesite.iw.metadata;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.metadata.AbstractMetaTag;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.PropertyUtils;

public class CSFileMetaTag extends AbstractMetaTag
{
    private static final long serialVersionUID = 1L;
    private String mSourceProperty;
    
    /**
     * Reads the configured source property from the given file and formats it.
     */
    public Object getValue(Object asset, Object currentValue)
    {
        // The cast throws ClassCastException when the asset is not a CSFile.
        CSFile file = (CSFile) asset;
        Object result = null;
        try
        {
            // PropertyUtils resolves the name through getters, so "name" calls getName() on the
            // file.
            result = PropertyUtils.getProperty(file, getSourceProperty());
            result = formatValue(result);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException("Invalid source property: " + getSourceProperty());
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException("Invalid source property: " + getSourceProperty());
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException("Invalid source property: " + getSourceProperty());
        }

        return result;
    }

    public String getSourceProperty()
    {
        return mSourceProperty;
    }

    public void setSourceProperty(String sourceProperty)
    {
        this.mSourceProperty = sourceProperty;
    }

}
