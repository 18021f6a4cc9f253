package com.melvaza.livesite.spring.beans.factory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * Provides mechanism for retrieval of beans by either id, namespaces or combination of both.  The
 * order in which id and namespaces are searched for beans is configurable via the
 * {@link #setSearchType(String)} property, which may be one of the following:
 * <p>
 * <ul>
 *   <li>{@link #NAMESPACES_ID}: search the class namespaces first, if no object found, then search by id</li>
 *   <li>{@link #ID_NAMESPACES}: search by id first, if no object found, then search the class namespaces</li>
 *   <li>{@link #NAMESPACES_ONLY}: search the class namespaces only</li>
 * </ul>
 * Any other value set for the {@link #setSearchType(String)}
 * property will throw an {@link IllegalArgumentException}.
 */
public class ExtensibleBeanReferenceFactory
    implements BeanFactoryAware
{
    /** Commons logging instance. */
    protected final Log mLogger = LogFactory.getLog( getClass() );

    /** Constant to indicate that the bean id and namespaces properties should be checked, in that order. */
    public static final String ID_NAMESPACES = "id,namespaces";

    /** Constant to indicate that the namespaces and id properties should be checked, in that order. */
    public static final String NAMESPACES_ID = "namespaces,id";

    /** Constant to indicate that the namespaces property should only be checked. */
    public static final String NAMESPACES_ONLY = "namespaces";

    /** Paths of class namespaces to search. */
    private List mNamespaces;

    /** Order of bean search, valid values are: {@link #ID_NAMESPACES}, {@link #NAMESPACES_ID} and {@link #NAMESPACES_ONLY}. */
    private String mSearchType;

    /** Bean factory that instantiates the searched beans. */
    private BeanFactory mBeanFactory;

    /**
     * Starts with an empty list so that setNamespaces(null) has a list to clear.
     */
    protected ExtensibleBeanReferenceFactory()
    {
        mNamespaces = new ArrayList();
    }

    /**
     * @param searchType the order in which id and namespaces are searched for beans;
     *                   must be one of {@link #ID_NAMESPACES}, {@link #NAMESPACES_ID} or {@link #NAMESPACES_ONLY}.
     */
    public static ExtensibleBeanReferenceFactory getFactory( List namespaces, String searchType )
    {
        ExtensibleBeanReferenceFactory factory = null;

        factory = new ExtensibleBeanReferenceFactory();
        factory.setNamespaces( namespaces );
        // Rejects a null or unknown search type, so a factory from getFactory always has a valid
        // one.
        factory.setSearchType( searchType );


        return factory;
    }

    /**
     * Searches by id and namespaces in the order given by the search type. First match found, if any, is returned.
     *
     * @param beanId either the base bean id or last element value of a namespace, in addition to the
     *               bean id;
     *               e.g.: ampBeanId * OR * lastElementOfNs-ampBeanId
     * @return the matching Object or null if no object is found.
     */
    public Object getInstance( String beanId )
    {
        Object bean = null;

        // look up by namespaces first
        if ( mSearchType.equalsIgnoreCase( NAMESPACES_ID ) )
        {
            bean = getBeanByNamespaces( beanId );

            if ( bean == null )
            {
                bean = getBeanById( beanId );

                if ( mLogger.isDebugEnabled() )
                    mLogger.debug( "getBeanById: retrieved bean by id: " + beanId );
            }
        } // lookup by id first
        else if ( mSearchType.equalsIgnoreCase( ID_NAMESPACES ) )
        {
            bean = getBeanById( beanId );

            if ( bean == null )
            {
                bean = getBeanByNamespaces( beanId );
            } else
            {
                if ( mLogger.isDebugEnabled() )
                    mLogger.debug( "getBeanById: retrieved bean by id: " + beanId );
            }
        } // default to namespaces only
        else
        {
            // Reached only for NAMESPACES_ONLY, because setSearchType rejects every other value.
            bean = getBeanByNamespaces( beanId );
        }


        return bean;
    }

    /**
     * Gets a bean by id reference supplied by beanId property.
     *
     * @param id the bean id to search.
     * @return the matching Object or null if no object is found.
     */
    protected Object getBeanById( String id )
    {
        Object bean = null;

        // Checking first means an unknown id yields null instead of an exception from getBean.
        // mBeanFactory must already be set.
        if ( mBeanFactory.containsBean( id ) )
        {
            bean = mBeanFactory.getBean( id );
        }

        return bean;
    }

    /**
     * Gets a bean using each of the defined namespaces, in order, suffixed with the pass beanId,
     * the first match returned.
     *
     * @param beanId either the base bean id or last element value of a namespace, in addition to
     *               the bean id.
     * @return the matching Object or null if no object is found.
     */
    protected Object getBeanByNamespaces( String beanId )
    {
        Object bean = null;

        for ( Iterator i = mNamespaces.iterator(); i.hasNext(); )
        {
            String ns = ( String ) i.next();
            // Example: namespace "a.b" with beanId "x" looks up "a.b.x".
            String id = ns + "." + beanId;
            bean = getBeanById( id );

            if ( null != bean )
            {
                if ( mLogger.isDebugEnabled() )
                    mLogger.debug( "getBeanByNamespaces: found bean id: " + beanId + " in namespace: " + ns );

                // The first namespace in list order that resolves wins; later ones are not
                // checked.
                break;
            }
        }

        return bean;
    }

    //-- Accessor Methods --

    public List getNamespaces()
    {
        return mNamespaces;
    }

    public void setNamespaces( List namespaces )
    {
        if ( namespaces != null )
        {
            // The list is kept by reference, so later changes by the caller affect lookups.
            mNamespaces = namespaces;
        } else
        {
            // A null argument clears the current list in place, including a list a caller passed
            // in earlier.
            mNamespaces.clear();
        }
    }

    public String getSearchType()
    {
        return mSearchType;
    }

    public void setSearchType( String searchType )
    {
        // A null searchType throws NullPointerException here, not IllegalArgumentException.
        if ( !searchType.equalsIgnoreCase( NAMESPACES_ID ) &&
             !searchType.equalsIgnoreCase( ID_NAMESPACES ) &&
             !searchType.equalsIgnoreCase( NAMESPACES_ONLY ) )
        {
            throw new IllegalArgumentException( "Invalid search type: " + searchType + ", must be one of { " +
                                                NAMESPACES_ID + ", " +
                                                ID_NAMESPACES +
                                                ", " + NAMESPACES_ONLY + " }" );
        }

        // Stored as given, with its case preserved; lookups compare it ignoring case.
        mSearchType = searchType;
    }

    public BeanFactory getBeanFactory()
    {
        return mBeanFactory;
    }

    public void setBeanFactory( BeanFactory factory )
    {
        mBeanFactory = factory;
    }
}
