/*
 * Maps an enum property to one VARCHAR column. nullSafeGet turns the stored name back into a
 * constant of the class given to the constructor, and nullSafeSet writes the constant's name or
 * SQL NULL. Enum constants are immutable single instances, so the copy, cache and merge methods
 * hand back the same object they receive.
 */
package com.melvaza.livesite.hibernate.usertype;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate user type that stores a Java enum in a VARCHAR column by the constant's name.
 * Subclasses name the enum class in their no-argument constructor.
 */
public class EnumUserType<E extends Enum<E>> implements UserType {

    private static final int[] SQL_TYPES = {Types.VARCHAR};

    private final Class<E> mClazz;

    protected EnumUserType(Class<E> c) {
        mClazz = c;
    }

    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    public Class returnedClass() {
        return mClazz;
    }

    public Object nullSafeGet(ResultSet resultSet, String[] names, SharedSessionContractImplementor session, Object owner)
            throws SQLException {
        String name = resultSet.getString(names[0]);
        // A string that names no constant of mClazz makes Enum.valueOf throw
        // IllegalArgumentException. The match is exact and case-sensitive, so "red" does not read
        // as RED.
        return (resultSet.wasNull() || null == name) ? null : Enum.valueOf(mClazz, name);
    }

    public void nullSafeSet(PreparedStatement preparedStatement, Object value, int index,
            SharedSessionContractImplementor session) throws SQLException {
        if (null == value) {
            preparedStatement.setNull(index, Types.VARCHAR);
        } else {
            preparedStatement.setString(index, ((Enum) value).name());
        }
    }

    public Object deepCopy(Object value) {
        return value;
    }

    public boolean isMutable() {
        return false;
    }

    public Object assemble(Serializable cached, Object owner) {
        return cached;
    }

    public Serializable disassemble(Object value) {
        return (Serializable) value;
    }

    public Object replace(Object original, Object target, Object owner) {
        return original;
    }

    public int hashCode(Object x) {
        return x.hashCode();
    }

    public boolean equals(Object x, Object y) {
        // Identity is enough because each enum constant exists only once. Two nulls count as
        // equal.
        return x == y;
    }
}
