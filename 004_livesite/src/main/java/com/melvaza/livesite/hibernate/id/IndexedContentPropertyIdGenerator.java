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
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.Configurable;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.Type;

/**
 * A {@link org.hibernate.id.IdentifierGenerator IdentifierGenerator} that
 * takes a property name from a Content persistable and retrieves the size of the
 * property in order to generate an ID in the format of <PARENT_CONTENT_ID>.<CHILD_ID>
 * where <CHILD_ID> is the (current) number of children for the Content asset plus one, or one
 * more than the highest index already in use when that is larger.
 * The behavior depends on storing the children in a {@link List}.
 * <p/>
 * This generator looks for a configuration parameter called 'indexedPropertyName' which
 * is the name of the List property that is used to retrieve the number of items in the
 * persistent. The property may be a nested path as supported by the beanutils
 * implementation.
 */
public class IndexedContentPropertyIdGenerator implements IdentifierGenerator, Configurable {

    /**
     * The configuration parameter the helps this generator determine what
     * kind of indexed List property has to be inspected to create the ID
     * for a model asset.
     */
    public static final String PARAM_INDEXED_PROPERTY_NAME = "indexedPropertyName";

    /**
     * An instance log
     */
    protected final Log mLogger = LogFactory.getLog(this.getClass());

    /**
     * A string that helps this class retrieve an indexed bean from the contained
     * instance (if there are two or more levels, the string should read like a path)
     */
    private String mIndexedPropertyName;

    /**
     * Overrides the behavior of {@link Configurable} to set the indexed property
     * from the configuration parameters.
     *
     * @param type
     * @param params
     * @param serviceRegistry
     * @throws MappingException if the indexed property name is missing or blank
     */
    public void configure(Type type, Properties params, ServiceRegistry serviceRegistry)
            throws MappingException {
        String propertyName = params.getProperty(PARAM_INDEXED_PROPERTY_NAME);
        if ((null == propertyName) || ("".equals(propertyName.trim()))) {
            throw new MappingException("Missing required configuration parameter: " + PARAM_INDEXED_PROPERTY_NAME);
        } else {
            mIndexedPropertyName = propertyName;
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("configure: using indexed property: " + propertyName);
            }
        }
    }

    /**
     * Generates an ID and returns it in the format of <PARENT_CONTENT_ID>.<CHILD_ID> where
     * the <CHILD_ID> number equals the current {@link List#size() size} of the child
     * property plus one, or one more than the highest index already in use when that is
     * larger.  This method will also add the new (untracked) persistent object to
     * the indexed property as it is retrieved from the parent.
     *
     * @param session
     * @param object
     * @return An ID in the format <PARENT_CONTENT_ID>.<CHILD_ID>
     * @throws HibernateException
     */
    public Serializable generate(SharedSessionContractImplementor session, Object object)
            throws HibernateException {
        ContentPropertyModel parent = (ContentPropertyModel) object;
        Content c = parent.getContent();
        String childId = null;
        int count;

        if (null != c) {
            try {
                List children = (List)PropertyUtils.getProperty(c, mIndexedPropertyName);
                count = children.size();
                count++;
                // a removed child leaves a gap: go past the highest index already in use
                String prefix = c.getId() + ".";
                for (Iterator it = children.iterator(); it.hasNext();) {
                    Serializable existing = session.getContextEntityIdentifier(it.next());
                    if (existing != null && existing.toString().startsWith(prefix)) {
                        try {
                            int n = Integer.parseInt(existing.toString().substring(prefix.length()));
                            if (n >= count) {
                                count = n + 1;
                            }
                        } catch (NumberFormatException e) {
                            mLogger.debug("generate: ignoring non-numeric index in id: " + existing);
                        }
                    }
                }
                childId = prefix + count;
                children.add(object);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(
                        "Could not retrieve property: " + mIndexedPropertyName + ", from object: " + c.toString() +
                                ", message: " + e.getMessage(), e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(
                        "Could not retrieve property: " + mIndexedPropertyName + ", from object: " + c.toString() +
                                ", message: " + e.getMessage(), e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(
                        "Could not retrieve property: " + mIndexedPropertyName + ", from object: " + c.toString() +
                                ", message: " + e.getMessage(), e);
            }
        } else {
            throw new NullPointerException(
                    "Content property cannot be null as it is used to generate the model identifier.");
        }

        return childId;
    }

    public String getIndexedPropertyName() {
        return mIndexedPropertyName;
    }

    public void setIndexedPropertyName(String propertyName) {
        mIndexedPropertyName = propertyName;
    }

}
