/*
 * Hibernate identifier generator that ignores both the session and the entity being saved, and
 * returns a fresh string from UniqueIDGenerator.newStringID36 on every insert.
 */
package com.melvaza.livesite.hibernate.id;

import com.melvaza.livesite.common.util.UniqueIDGenerator;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.IdentifierGenerator;

public class LiveSiteIdGenerator implements IdentifierGenerator {

    protected final Log mLogger = LogFactory.getLog(getClass());

    public Serializable generate(SessionImplementor session, Object object)
            throws HibernateException {
        return UniqueIDGenerator.newStringID36();
    }

}
