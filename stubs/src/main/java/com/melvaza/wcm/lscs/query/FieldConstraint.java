/* Stand-in for the content query service client (query constraints), written from the project's callers. */
package com.melvaza.wcm.lscs.query;

import java.util.Map;

/** Compares one attribute of a record with a value. */
public class FieldConstraint extends Constraint {

    private final String mField;
    private final Operator mOperator;
    private final String mValue;

    public FieldConstraint(String field, Operator operator, String value) {
        mField = field;
        mOperator = operator == null ? Operator.DEFAULT : operator;
        mValue = value == null ? "" : value;
    }

    @Override
    public boolean matches(Map<String, String> attributes, String content) {
        return mOperator.test(attributes.get(mField), mValue);
    }

    @Override
    public String toString() {
        return quote(mField) + mOperator.getSymbol() + quote(mValue);
    }
}
