package com.m7.wide.mldoc.generator;

import com.m7.wide.mldoc.Document;
import com.m7.wide.webapp.ValueReference;

/**
 * @note All ValueReference parameters belong to the layer
 * right above the layer that this generator is targeting at.
 *
 */
public abstract class FieldsGenerator implements DocContentGenerator {

	/**
	 * Fields stay null until setFields is called; the array is kept as passed, not copied.
	 */
	protected FieldsGenerator(Document document, String displayName) {
		mDocument = document;
		mDisplayName = displayName;
	}

	protected Document getDocument() { return mDocument; }

	protected ValueReference[] getFields() { return mFields; }
	public void setFields(ValueReference[] fields) { mFields = fields; }

	public String getDisplayName() { return mDisplayName; }

	private Document mDocument;
	private String mDisplayName;
	private ValueReference[] mFields;
}
