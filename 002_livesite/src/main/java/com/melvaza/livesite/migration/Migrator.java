package com.melvaza.livesite.migration;

import org.dom4j.Element;

/**
 * The Migrator is responsible for encapsulating the logic required to migrate an 
 * <code>org.dom4j.Element</code> object from one particular version to another. 
 * Implementations are registered with the {@link AdaptiveMigrationFactory}, keyed
 * by the version they migrate from.
 */
public interface Migrator
{
    /**
     * Returns the version this Migrator is capable of migrating from, Elements handled
     * by this Migrator will be expected to have a Version attribute set to this String.
     *
     * @return the {@link String} version expected to be on the object passed to the migrate method.
     */
    String getFromVersion();

    /**
     * Returns the version this Migrator will migrate the object to, the Version attribute of the
     * Element will be automatically set to this value by the AdaptiveMigrationFactory after the
     * migration method is called.
     *
     * @return the {@link String} version the Element will be migrated to.
     */
    String getToVersion();

    /**
     * Migrate the <code>org.dom4j.Element</code> from the version returned by
     * {@link #getFromVersion()} to its equivalent in the version returned by
     * {@link #getToVersion()}.
     * 
     * @param element   The element to migrate.
     * @return          the migrated element, the Version attribute does not need
     *                  to be updated as this is done by the AdaptiveMigrationFactory.
     */
    Element migrate( Element element );
}
