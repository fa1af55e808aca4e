/*
 * Interface for edit-field elements that report their kind (line, password or hidden) and their
 * columns attribute value.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.AttributeValue;

public interface EditFieldElem
{
	public static final int LINE_FIELD = 1;
	public static final int PASSWORD_FIELD = 2;
	public static final int HIDDEN_FIELD = 3;

	public int getEditFieldType();

	public AttributeValue getColumns();
}
