package com.m7.wide.mldoc.generator;

import com.m7.wide.mldoc.Document;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

/**
 * This class represents a generator that creates enumeration variables
 * for bean properties. For example, it may create an enumeration variable
 * to desplay all the rows in query result, each row is identified by its
 * unique ID. A simple implementatin of an EnumVarGenerator could insert
 * an HTML UL element along with an HTML enumeration variable inside the UL
 * element. The derived classes of EnumVarGenerator decide how the enumeration
 * variable will look like.
 */
public abstract class EnumVarGenerator implements DocContentGenerator {

	/**
	 * Only the document and display name are fixed here; enumeration, iteration variable and
	 * fields stay null, and the insertion offset 0, until their setters are called.
	 */
	protected EnumVarGenerator(Document document, String displayName) {
		mDocument = document;
		mDisplayName = displayName;
	}

	protected Document getDocument() { return mDocument; }

	public String getDisplayName() { return mDisplayName; }

	protected int getInsertionOffset() { return mInsertionOffset; }
	public void setInsertionOffset(int insertionOffset) {
		mInsertionOffset = insertionOffset;
	}

	/**
	 * Returns the bean property for which the enumeration is created, not
	 * including the bean name. For example, if the enumeration is created for
	 * the 'order' bean, the returned property is on the level of the bean's
	 * properties such as 'order.id', 'order.amount'.
	 */
	protected ValueReference getEnumeration() { return mEnumeration; }
	/**
	 * Stored as passed; a null value is not rejected.
	 */
	public void setEnumeration(ValueReference enumeration) {
		mEnumeration = enumeration;
	}
	
	protected Variable getIterationVariable() { return mIterationVariable; }
	public void setIterationVariable(Variable iterationVariable) {
		mIterationVariable = iterationVariable;
	}

	protected ValueReference[] getFields() { return mFields; }
	/**
	 * The array is kept as passed, not copied, so later changes by the caller show through
	 * getFields.
	 */
	public void setFields(ValueReference[] fields) { mFields = fields; }

	private Document mDocument;
	private String mDisplayName;
	private int mInsertionOffset;
	private ValueReference mEnumeration;
	private Variable mIterationVariable;
	private ValueReference[] mFields;
}
