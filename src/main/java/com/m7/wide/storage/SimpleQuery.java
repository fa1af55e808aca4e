/*
 * Describes one condition made of an attribute, an operator and a value. The operator is given
 * either directly or as text that IPersistenceStore.Operator.translate turns into an operator.
 */
package com.m7.wide.storage;

public class SimpleQuery {

	private final Object mValue;
	private final IPersistenceStore.Operator mOperator;
	private final IPersistenceStore.Attribute mAttribute;

	public SimpleQuery(IPersistenceStore.Attribute attribute, String operator, Object value) {
		mAttribute = attribute;
		mOperator = IPersistenceStore.Operator.translate(operator);
		mValue = value;
	}

	public SimpleQuery(IPersistenceStore.Attribute attribute, IPersistenceStore.Operator operator, Object value) {
		mAttribute = attribute;
		mOperator = operator;
		mValue = value;
	}

	public Object getValue() {
		return mValue;
	}

	public IPersistenceStore.Operator getOperator() {
		return mOperator;
	}

	public IPersistenceStore.Attribute getAttribute() {
		return mAttribute;
	}

	@Override
	public boolean equals(Object obj) {
		if (null != obj && obj instanceof SimpleQuery) {
			SimpleQuery sq = (SimpleQuery) obj;
			// Values match when both are the same reference, including both null, or when they are
			// equal by equals; the operator and the attribute must be the very same instances.
			return (mValue == sq.getValue()
					|| (mValue != null && mValue.equals(sq.getValue())))
					&& mOperator == sq.getOperator()
					&& mAttribute == sq.getAttribute();
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		int valueHash = 0;
		int operatorHash = 0;
		if (mValue != null) {
			valueHash = mValue.hashCode();
		}
		if (mOperator != null) {
			operatorHash = mOperator.hashCode();
		}
		// Sums the three parts and treats a null value or operator as 0; for example, value hash
		// 10, operator hash 3 and an attribute at position 2 give 15. Equal queries share the
		// operator, the attribute and an equal value, so they get equal sums.
		return valueHash + operatorHash + mAttribute.getPosition();
	}

	@Override
	public String toString() {
		return "Attr: " + (mAttribute == null ? "null" : mAttribute.getName()) + " operator: "
				+ mOperator + " value: " + mValue;
	}
}
