/*
 * Hibernate identifier generator that ignores both the session and the entity and returns a fresh
 * string from UniqueIDGenerator.newStringID36() for every insert, so the id never encodes a parent
 * id or a position.
 */
package com.melvaza.livesite.hibernate.id;

import com.melvaza.livesite.common.util.UniqueIDGenerator;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * Generates a unique, non-hierarchical string identifier
 * for a data object.
 */
public class LiveSiteIdGenerator implements IdentifierGenerator {

    protected final Log mLogger = LogFactory.getLog(this.getClass());

	public Serializable generate(SharedSessionContractImplementor session, Object object)
        throws HibernateException {
		
		return UniqueIDGenerator.newStringID36();
	}
}
