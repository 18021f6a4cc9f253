package com.melvaza.livesite.hibernate.id;

import com.melvaza.livesite.model.content.Content;
import com.melvaza.livesite.model.content.ContentPropertyModel;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.Configurable;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.type.Type;

public class IndexedContentPropertyIdGenerator implements IdentifierGenerator, Configurable {

    public static final String PARAM_INDEXED_PROPERTY_NAME = "indexedPropertyName";

    protected final Log mLogger = LogFactory.getLog(getClass());

    private String mIndexedPropertyName;

    /**
     * @see org.hibernate.id.Configurable#configure(org.hibernate.type.Type, java.util.Properties,
     *      org.hibernate.dialect.Dialect)
     */
    public void configure(Type type, Properties params, Dialect dialect) throws MappingException {
        String propertyName = params.getProperty(PARAM_INDEXED_PROPERTY_NAME);
        if (null == propertyName || "".equals(propertyName.trim())) {
            throw new MappingException("Missing required configuration parameter: "
                    + PARAM_INDEXED_PROPERTY_NAME);
        }
        mIndexedPropertyName = propertyName;
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("configure: using indexed property: " + propertyName);
        }
    }

    /**
     * @see org.hibernate.id.IdentifierGenerator#generate(org.hibernate.engine.SessionImplementor,
     *      java.lang.Object)
     */
    public Serializable generate(SessionImplementor session, Object object)
            throws HibernateException {
        ContentPropertyModel model = (ContentPropertyModel) object;
        Content content = model.getContent();
        if (content == null) {
            throw new NullPointerException(
                    "Content property cannot be null as it is used to generate the model identifier.");
        }
        String id = null;
        try {
            List values = (List) PropertyUtils.getProperty(content, mIndexedPropertyName);
            String prefix = content.getId() + ".";
            int index = values.size() + 1;
            for (Iterator it = values.iterator(); it.hasNext();) {
                Serializable existing = session.getContextEntityIdentifier(it.next());
                if (existing != null && existing.toString().startsWith(prefix)) {
                    try {
                        int n = Integer.parseInt(existing.toString().substring(prefix.length()));
                        if (n >= index) {
                            index = n + 1;
                        }
                    } catch (NumberFormatException e) {
                        mLogger.debug("generate: ignoring non-numeric index in id: " + existing);
                    }
                }
            }
            id = prefix + index;
            values.add(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not retrieve property: " + mIndexedPropertyName
                    + ", from object: " + content.toString() + ", message: " + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Could not retrieve property: " + mIndexedPropertyName
                    + ", from object: " + content.toString() + ", message: " + e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not retrieve property: " + mIndexedPropertyName
                    + ", from object: " + content.toString() + ", message: " + e.getMessage(), e);
        }
        return id;
    }

    /**
     * A fully qualified property name which will be used to retrieve a List to determine the index
     * for ID generation. Uses Apache Commons PropertyUtils to retrieve the value from the object
     * passed to {@link #generate(SessionImplementor, Object)}.
     * 
     * @return A non-null, non-blank String
     * @see org.apache.commons.beanutils.PropertyUtils
     * @see org.hibernate.id.IdentifierGenerator#generate(org.hibernate.engine.SessionImplementor,
     *      java.lang.Object)
     */
    public String getIndexedPropertyName() {
        return mIndexedPropertyName;
    }

    /**
     * Uses Apache Commons PropertyUtils.getProperty(Object, String) to retrieve an index value from
     * the indexed property name (see {@link #setIndexedPropertyName(String)}. The default value is
     * null, which is not suitable for operational use.
     * <p>
     * All ID generation will fail if the String value set here is null or blank.
     * 
     * @param indexedPropertyName
     */
    public void setIndexedPropertyName(String indexedPropertyName) {
        mIndexedPropertyName = indexedPropertyName;
    }

}
